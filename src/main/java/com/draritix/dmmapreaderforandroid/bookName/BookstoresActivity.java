/*
 * Lists the book store by category. Radio buttons choose a type from 1 to 4, and each choice
 * replaces the list's adapter with a new BookStoreAdapter for that type. Two buttons open
 * SelectActivity, tagged as coming from the store, or the bookshelf.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.adapter.BookStoreAdapter;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 书城
 */
public class BookstoresActivity extends FinalActivity implements RadioGroup.OnCheckedChangeListener{
    @ViewInject(id=R.id.listview)
    private ListView listview;
    private BookStoreAdapter adapter;
    @ViewInject(id=R.id.cat)
    private RadioGroup radioGroup;
    @ViewInject(id=R.id.yaoqian_btn,click="onClick")
    private ProgressBar yaoqian_btn;
    @ViewInject(id=R.id.bookshelf_btn,click="onClick")
    private Button bookshelf_btn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_store);
        radioGroup.setOnCheckedChangeListener(this);
        // Type 4 is the same type the fourth radio button selects, so the store opens on that
        // category.
        flushType(4);

    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.yaoqian_btn:
                Intent selectIntent = new Intent(BookstoresActivity.this,SelectActivity.class);
                // from=2 tells SelectActivity it was opened from the store; the bookshelf sends 1.
                selectIntent.putExtra("from",2);
                startActivity(selectIntent);
                break;
            case R.id.bookshelf_btn:
                Intent shelfIntent = new Intent(BookstoresActivity.this,BookshelfActivity.class);
                startActivity(shelfIntent);
                break;
        }
    }
    private void flushType(int type){
        // A new adapter is built on every change rather than the old one being updated.
        adapter = new BookStoreAdapter(this,type);
        listview.setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the radio buttons in order to types 1 to 4; any other id leaves the list unchanged.
        switch(checkedId){
            case R.id.radio_button0:
                flushType(1);
                break;
            case R.id.radio_button1:
                flushType(2);
                break;
            case R.id.radio_button2:
                flushType(3);
                break;
            case R.id.radio_button3:
                flushType(4);
                break;
        }
    }
}
