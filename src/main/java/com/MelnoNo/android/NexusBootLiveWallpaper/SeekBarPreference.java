/*
 * Keeps an int preference that is picked on a seek bar shown in a dialog. The bar opens at the
 * stored value, or at 30 if none is stored, and the new value is saved only when the dialog is
 * confirmed.
 */
package com.MelnoNo.android.NexusBootLiveWallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

//an int (default 30) set with a SeekBar in a dialog
public class SeekBarPreference extends DialogPreference {
	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setProgress(getPersistedInt(30));
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Cancelling keeps the old value, and values run from 0 to the bar's default maximum
			// of 100.
			persistInt(mSeekBar.getProgress());
		}
	}
}
