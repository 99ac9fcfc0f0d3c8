/*
 * Dialog for picking the reading font size with a seek bar and the text color with one of five
 * radio buttons. The constructors inflate the layout, wire OK and Cancel to the caller's
 * listeners, and fill the id-to-color map. The caller calls initValue with the current settings,
 * which also stores them as the baseline. Later, usually in the OK listener, the caller reads
 * getFontSize and getColor, and isChange and its parts compare these against that baseline. Both
 * listeners must be set before a button can be pressed, since the click handlers call them
 * directly.
 */
package com.draritix.dmmapreaderforandroid.customUi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.listener.MySeekBarListener;
import com.draritix.dmmapreaderforandroid.utils.Const;

public class ThemeDialog extends Dialog {

	private CancelOnClickListener mCancelListener;
	private OkOnClickListener mOkListener;
	private RadioGroup mColorGroup;
	private SeekBar mSeekBar;
	private Button mFontBut;
	private Button mOk;
	private Button mCancel;
	private int preSize;
	private int preColor;
	/**
	 * Maps each radio button id to an opaque ARGB color; the capacity of 5 matches the five
	 * entries added in initColor.
	 */
	SparseArray<Integer> colorMap = new SparseArray<Integer>( 5 );
	
	public interface OkOnClickListener {
		public void onClick( Dialog dialog, View view );
	}
	
	public interface CancelOnClickListener {
		public void onClick( Dialog dialog, View view );
	}
	
	public ThemeDialog(Context context) {
		super(context);
		initThemeDialog();
		initEvent();
		initColor();
	}

	public ThemeDialog(Context context, int theme) {
		super(context, theme);
		initThemeDialog();
		initEvent();
		initColor();
	}
	
	public int getPreSize() {
		return preSize;
	}

	public void setmOkListener( OkOnClickListener mOkListener ) {
		this.mOkListener = mOkListener;
	}

	public void setmCancelListener( CancelOnClickListener mCancelListener ) {
		this.mCancelListener = mCancelListener;
	}

	private void initColor() {
		colorMap.put( R.id.c0, 0xFF080808 );
		colorMap.put( R.id.c1, 0xFFA55918 );
		colorMap.put( R.id.c2, 0xFF105108 );
		colorMap.put( R.id.c3, 0xFF631010 );
		colorMap.put( R.id.c4, 0xFF103C63 );
	}
	
	private void initThemeDialog() {
		setContentView( R.layout.dialog_spinner );
		setTitle( R.string.setTitle );
		mFontBut = (Button)findViewById( R.id.show_font_size );
		mSeekBar = (SeekBar)findViewById( R.id.seekBar );
		MySeekBarListener myLis = new MySeekBarListener( mFontBut );
		mSeekBar.setOnSeekBarChangeListener( myLis );
		mColorGroup = (RadioGroup)findViewById( R.id.color_select );
		mOk = (Button)findViewById( R.id.button1 );
		mCancel = (Button)findViewById( R.id.button2 );
	}
	
	public void initValue (int preSize, int color) {
		mFontBut.setText( String.valueOf( preSize ) );
		// Progress 0 stands for size 25, e.g. size 30 sets progress 5. getFontSize and
		// MySeekBarListener add the same offset back.
		mSeekBar.setProgress( preSize - Const.FONT_RELATIVE_SEEKBAR );
		int i = 0;
		// Finds the index of the first entry whose color equals the given one; that entry's key is
		// the radio id to check.
		for ( int len = colorMap.size(); i < len && color != colorMap.valueAt( i ); i++ );
		mColorGroup.check( colorMap.keyAt( i ) );
		this.preSize = preSize;
		this.preColor = color;
	}
	
	private void initEvent() {
		mOk.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				mOkListener.onClick( ThemeDialog.this, v );
			}
		});
		mCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				mCancelListener.onClick( ThemeDialog.this, v );
			}
		});
	}
	
	private int checkIdConvertColor( int checkId ) {
		// An id missing from the map, such as -1 when nothing is checked, gives black.
		return colorMap.get( checkId, Color.BLACK );
	}
	
	//***********************Dialog 方法*******************//
	public int getFontSize() {
		return mSeekBar.getProgress() + Const.FONT_RELATIVE_SEEKBAR;

	}
	
	public int getColor() {
		return checkIdConvertColor( mColorGroup.getCheckedRadioButtonId() );
	}
	
	/**
	 * Compares against the size stored by initValue, so it is only meaningful after that call.
	 */
	public boolean isFontChange() {
		return ( getFontSize() != preSize );
	}
	
	public boolean isColorChange() {
		return ( getColor() != preColor );
	}
	
	public boolean isChange() {
		return ( isFontChange() || isColorChange() );
	}
}
