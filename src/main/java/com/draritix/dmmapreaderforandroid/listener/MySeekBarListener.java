package com.draritix.dmmapreaderforandroid.listener;

import android.widget.Button;
import android.widget.SeekBar;

/**
 * Shows the chosen font size on the button while the bar moves.
 */
public class MySeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	private Button but;
	
	public MySeekBarListener( Button but ) {
		this.but = but;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Uses the same offset of 25 as ThemeDialog, e.g. progress 5 shows 30.
		but.setText( new StringBuilder( String.valueOf( progress + 25 ) ).toString() );
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
