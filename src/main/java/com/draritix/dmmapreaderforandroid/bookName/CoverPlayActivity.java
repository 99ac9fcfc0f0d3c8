package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

public class CoverPlayActivity extends Activity {

	private ImageView guang = null;
	private ImageView title = null;

	private ImageView titleBg = null;

	/**
	 * 0 while the slide-in runs and 1 once the glow fade has started; the listener uses it to
	 * choose its next step.
	 */
	private int mCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startcartoon);
		setupViews();
	}

	 private void setupViews(){
		guang = (ImageView)findViewById(R.id.guang);
		title = (ImageView)findViewById(R.id.title);
		titleBg = (ImageView)findViewById(R.id.titleBg);

	}

	protected void onStart() {
		super.onStart(); 

		guang.invalidate();
		// onStart resets the counter and hides the views, so coming back to this screen replays
		// the whole sequence.
		mCount = 0;

		guang.setVisibility(View.GONE); 
		titleBg.setVisibility(View.GONE);
		title.setVisibility(View.GONE);

		// Moves from 500 px right of the title's place to its place over 1200 ms, and fillAfter
		// keeps it at the end position.
		TranslateAnimation animation=new TranslateAnimation(500,0,0,0);
		animation.setDuration(1200);
		animation.setFillAfter(true);


		title.setVisibility(View.VISIBLE);
		title.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				if(mCount == 0){
					mCount++;
					titleBg.setVisibility(View.VISIBLE);
					guang.setVisibility(View.VISIBLE); 
					title.setVisibility(View.VISIBLE);	 
					// Fades the glow in from 10% to full opacity over 1000 ms.
					AlphaAnimation anim = new AlphaAnimation(0.1f,1.0f);
					anim.setDuration(1000);
					guang.startAnimation(anim); 

					// Reusing this listener makes the end of the fade come back here with mCount
					// at 1, which takes the else branch.
					anim.setAnimationListener(this);
				}
				else{
					// The copyright page follows 800 ms later, without holding up the main thread.
					title.postDelayed(new Runnable() {
						public void run() {
							startActivity( new Intent(CoverPlayActivity.this , CopyrightActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

							finish();
						}
					}, 800);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			} 
		});

	}

}
