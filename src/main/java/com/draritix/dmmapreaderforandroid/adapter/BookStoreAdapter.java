/*
 * Lists the store's books of one price type as rows with a name and a cover, and tapping a row
 * opens the detail screen for that book. The constructor loads every BookCity row from the city
 * database once and keeps only those whose type matches. The list therefore never changes after
 * construction.
 */
package com.draritix.dmmapreaderforandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.BookDetailActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookCity;
import com.draritix.dmmapreaderforandroid.utils.Const;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;

/**
 * 书城中一个价格分类的书
 */
public class BookStoreAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Filled only in the constructor, and getView indexes it directly by position.
	 */
	private List<BookCity> books = new ArrayList<BookCity>();
	private FinalBitmap fb;

	public BookStoreAdapter(Context context, int type) {
		this.context = context;
		fb = FinalBitmap.create(context);
		for (BookCity book : FinalDb.create(context, Const.DB_NAME_CITY).findAll(BookCity.class)) {
			if (book.getType() == type) {
				books.add(book);
			}
		}
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the book id, not the row position.
		return books.get(position).getBookId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is passed in; a recycled row has its text, image
			// and listener overwritten below.
			convertView = LayoutInflater.from(context).inflate(R.layout.book_store_item, parent, false);
		}
		final BookCity book = books.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(book.getBookName());
		fb.display((ImageView) convertView.findViewById(R.id.img), book.getImgUrl());
		// A new listener is set on every bind so that a recycled row opens the book it shows now,
		// not the one it held before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BookDetailActivity.class);
				// The detail screen receives the book id under the extra key "id".
				intent.putExtra("id", book.getBookId());
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
