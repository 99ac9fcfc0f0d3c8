/*
 * Shows the title, intro, author and cover of the book held by Const.getCurrBook(), after
 * registering itself with SysApplication. The begin button opens MainActivity with isFirst when
 * Config.checkBookMenu is true, and otherwise opens ListActivity with fromBookIntro. The back
 * button returns to BookshelfActivity. Both buttons finish this activity after starting the next
 * one.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.utils.Config;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

/**
 * 书籍简介
 *
 */
public class BookIntroActivity extends Activity {
	Button beginButton;
	//返回书柜
	Button backBookShelf;
	
	//书籍介绍
	TextView name;
	TextView intro;
	TextView author;
	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		beginButton = (Button) findViewById(R.id.intro_button_begin);
		beginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=null;
				if (Config.checkBookMenu(BookIntroActivity.this)) {
					intent = new Intent(BookIntroActivity.this,
							MainActivity.class);
					intent.putExtra("isFirst", true);
				} else {
					intent = new Intent(BookIntroActivity.this, ListActivity.class);
					intent.putExtra("fromBookIntro", true);
				}
				startActivity(intent);
				finish();
			}
		});
		backBookShelf = (Button) findViewById(R.id.back_book_shelf);
		backBookShelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookIntroActivity.this,
						BookshelfActivity.class);
				
				// If a BookshelfActivity is already in the task, the activities above it are
				// closed instead of a new copy being pushed on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		name=(TextView) findViewById(R.id.intro_bookName);
		name.setText(Const.getCurrBook().getBookName());
		intro=(TextView) findViewById(R.id.intro_intro);
		// Lets a long introduction scroll inside the TextView.
		intro.setMovementMethod(ScrollingMovementMethod.getInstance());
		intro.setText(Const.getCurrBook().getIntro());
		author=(TextView) findViewById(R.id.intro_author);
		author.setText(Const.getCurrBook().getAuthor());
		
		imageView=(ImageView) findViewById(R.id.cover);
		// The cover is decoded from a local file path; if the file can't be decoded,
		// BitmapFactory.decodeFile returns null and the image view is left empty.
		imageView.setImageBitmap(BitmapFactory.decodeFile(Const.getCurrBook().getFullImgUrl()));
	}
}
