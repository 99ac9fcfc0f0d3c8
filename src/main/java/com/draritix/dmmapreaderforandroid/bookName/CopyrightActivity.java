package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

/**
 * 版权页, 点击进入书架
 */
public class CopyrightActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copyright);
		findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CopyrightActivity.this, BookshelfActivity.class));
				// Finishing here means Back from the shelf does not return to this screen.
				finish();
			}
		});
	}
}
