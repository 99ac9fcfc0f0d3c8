/*
 * Writes the font size for the seek bar's current position onto the given button; the touch
 * callbacks do nothing.
 */
package com.draritix.dmmapreaderforandroid.listener;

import android.widget.Button;
import android.widget.SeekBar;

import com.draritix.dmmapreaderforandroid.utils.Const;

public class MySeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * The button whose label shows the size; the listener only sets its text.
	 */
	private Button but;
	
	public MySeekBarListener( Button but ) {
		this.but = but;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Uses the same offset as ThemeDialog, e.g. progress 5 shows 30.
		but.setText( String.valueOf( progress + Const.FONT_RELATIVE_SEEKBAR ) );
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
