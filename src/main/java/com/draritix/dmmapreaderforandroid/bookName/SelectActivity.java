/*
 * Shows a random book when the phone is shaken. The activity listens to the accelerometer only
 * between onResume and onPause or onStop. A reading above the threshold vibrates the phone and
 * plays a frame animation, and once the animation's total length has passed, a random row is
 * picked from the local database and the result slides into view. The "from" extra picks the mode.
 * Mode 1 draws shelf records and opening the pick runs MyAsyncTask, while mode 2 draws store
 * records and opens the detail screen with the book id; the same value sets the back button's
 * image and target.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.pojo.BookCity;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.service.MyAsyncTask;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;
import com.draritix.dmmapreaderforandroid.utils.Tools;

import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class SelectActivity extends FinalActivity implements SensorEventListener {
	
	/**
	 * Compared with each axis's raw acceleration in m/s²; gravity alone gives about 9.8, so a
	 * phone held still stays under 14 on every axis.
	 */
	private static final float SHAKE_THRESHOLD = 14f;
	
	@ViewInject( id = R.id.result )
	private LinearLayout result;
	private Handler handler;
	private BookShelf bookShelf;
	
	@ViewInject( click = "btnClick", id = R.id.turnBtn )
	private Button turnButton;
	
	@ViewInject( id = R.id.yaoqian )
	private ImageView yaoqian;
	@ViewInject( id = R.id.bookPic )
	private ImageView bookPic;
	@ViewInject( id = R.id.bookName )
	private TextView bookName;
	
	@ViewInject( id=R.id.book, click="btnClick")
	private LinearLayout book;
	
	
	private SensorManager mSensorManager;
	private Vibrator vibrator;
	/**
	 * Book id of the last store pick, passed to the detail screen; stays 0 until a mode 2 pick has
	 * run.
	 */
	private int buyId;
	private FinalDb db;
	private FinalBitmap fb;
	/**
	 * 1 is shelf mode and 2 is store mode; any other value leaves the button image unset, picks
	 * nothing, and treats taps as store mode.
	 */
	private int from;
	/** Set from a shake until its result is shown, so the further readings of that shake pick nothing. */
	private boolean picking;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(SelectActivity.this);
	
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bookselect);
		
		handler = new Handler();
		fb = FinalBitmap.create(this);
		db = FinalDb.create(this, Const.DB_NAME_CITY);
		
		Bundle bundle = getIntent().getExtras();
		// getInt gives 0 when the key is absent, which falls to the default branches below.
		from = bundle.getInt("from");
		switch (from) {
		case 1:
			turnButton.setBackgroundResource(R.drawable.shujia);
			break;
		case 2:
			turnButton.setBackgroundResource(R.drawable.shucheng);
			break;

		default:
			break;
		}
		// 获取传感器管理服务
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //震动
        vibrator = (Vibrator)getSystemService( VIBRATOR_SERVICE );
	}
	
	/**
	 * Bound through the ViewInject click attribute on both turnBtn and book. In mode 1 a book tap
	 * hands bookShelf, the last shelf pick, to Const before running MyAsyncTask; the other paths
	 * start a screen and finish this one.
	 */
	public void btnClick( View v ) {
		Intent intent = null;
		switch ( v.getId() ) {
		case R.id.turnBtn:
			switch ( from ) {
			case 1:
				intent = new Intent( this, BookshelfActivity.class );
				break;
			case 2:
			default:
				intent = new Intent( this, BookstoresActivity.class );
				break;
			}
			startActivity( intent );
			finish();
			break;
		case R.id.book:
			switch ( from ) {
			case 1:
				Const.setCurrBook( bookShelf );
				new MyAsyncTask(this).execute(0);
				break;
			case 2:
			default:
				intent = new Intent( this, BookDetailActivity.class );
				intent.putExtra( "id", buyId );
				startActivity( intent );
				finish();
				break;
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//注册
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        																SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onStop() {
		//取消
        mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		//取消
       mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		//获取传感器类型
        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        float[] values = event.values;
        if(sensorType == Sensor.TYPE_ACCELEROMETER){
            // One axis over the threshold is enough. While picking is set, the rest of the
            // readings from the same shake are ignored, so the animation is not restarted.
            if (!picking && (Math.abs(values[0]) > SHAKE_THRESHOLD
                    || Math.abs(values[1]) > SHAKE_THRESHOLD
                    || Math.abs(values[2]) > SHAKE_THRESHOLD)) {
            	try {
            		vibrator.vibrate( 500 );
            		//动画开始
            			result.setVisibility(View.GONE);
        				yaoqian.setVisibility( View.VISIBLE );
                    	yaoqian.setBackgroundResource(R.anim.yaoqian);
                    	final AnimationDrawable animator = (AnimationDrawable) yaoqian.getBackground();
                    	// stop() before start() makes the freshly set animation run from its first
                    	// frame.
                    	animator.stop();
                    	animator.start();
                    	
                    	// The frame durations are summed, e.g. 10 frames of 100 ms give 1000 ms,
                    	// so the result appears as the animation ends.
                    	int duration = 0;
                    	for ( int i = 0; i < animator.getNumberOfFrames(); i++ ) {
                    		duration += animator.getDuration( i );
						}
                    	picking = true;
                    	// The flag is set just before posting and cleared first thing in the
                    	// runnable, so only one pick is pending at a time.
                    	handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								picking = false;
								yaoqian.clearAnimation();
								yaoqian.setBackgroundDrawable( null );
								yaoqian.setVisibility( View.GONE );
								
								// Slides the result panel down from 800 px above its place over
								// 1000 ms.
								TranslateAnimation translateAnim = new TranslateAnimation(0, 0, -800, 0);
								translateAnim.setDuration( 1000 );
								result.setVisibility( View.VISIBLE );
								
								//随机选择结果
								Random random = new Random();
								switch ( from ) {
								case 1:
									// Every row is loaded on each pick; nextInt(size) gives a
									// uniform index, e.g. size 3 gives 0, 1 or 2.
									List<BookShelf> list = db.findAll( BookShelf.class );
									// An empty shelf has nothing to pick; nextInt needs a positive bound.
									if ( list.isEmpty() ) {
										result.setVisibility( View.GONE );
										return;
									}
									int index = random.nextInt( list.size() );
									bookShelf = list.get( index );
									// A shelf image is read from a local file path; the store case
									// loads its URL through FinalBitmap instead.
									bookPic.setImageBitmap( Tools.getLocalBitmap( bookShelf.getFullImgUrl() ) );
									bookName.setText( bookShelf.getBookName() );
									break;
								case 2:
									List<BookCity> books = db.findAll( BookCity.class );
									index = random.nextInt( books.size() );
									BookCity bookCity = books.get( index );
									buyId = bookCity.getBookId();
									fb.display( bookPic, bookCity.getImgUrl() );
									bookName.setText( bookCity.getBookName() );
									break;
								default:
									break;
								}
								
								result.startAnimation( translateAnim );
							}
						}, duration );
            	} catch ( Exception e ) {
				}
            }
        }
	}
	
}
