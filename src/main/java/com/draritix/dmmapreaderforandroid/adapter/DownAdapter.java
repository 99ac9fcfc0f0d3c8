/*
 * Shows the shelf's books three covers per row and supports a delete mode that toggles book ids in
 * a selection list. selList belongs to the caller and is edited in place, so the activity sees
 * each pick as it happens, and the adapter redraws after every toggle. Outside delete mode, a tap
 * stores the book as current in Const and starts MyAsyncTask with argument 0.
 */
package com.draritix.dmmapreaderforandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.BookshelfActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.service.MyAsyncTask;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.Tools;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 书架, 每行最多三本书的封面
 */
public class DownAdapter extends BaseAdapter {
	/**
	 * The number of cover slots per row comes from the length of this array.
	 */
	private static final int[] imgIds = { R.id.shelf_img0, R.id.shelf_img1, R.id.shelf_img2 };
	private static final int PICKED_COLOR = 0xFFC0392B;

	private Context context;
	private List<String> selList;
	private List<BookShelf> books;

	public DownAdapter(Context context, List<String> selList) {
		this.context = context;
		this.selList = selList;
		// Read once at construction, so books added later need a new adapter.
		books = FinalDb.create(context, Const.DB_NAME_CITY).findAll(BookShelf.class);
	}

	@Override
	public int getCount() {
		// Ceiling division: 7 books give (7 + 2) / 3 = 3 rows with one cover in the last row, and
		// zero books give 0 rows.
		return (books.size() + imgIds.length - 1) / imgIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.book_item, parent, false);
		}
		for (int i = 0; i < imgIds.length; i++) {
			ImageView img = (ImageView) convertView.findViewById(imgIds[i]);
			// Global book index for this slot; for example, row 2, slot 1 is book 7.
			int index = position * imgIds.length + i;
			// Slots past the last book are made INVISIBLE rather than GONE, so they keep their
			// space and the covers stay aligned. Their listener is cleared so a recycled row
			// cannot open a stale book.
			if (index >= books.size()) {
				img.setVisibility(View.INVISIBLE);
				img.setOnClickListener(null);
				continue;
			}
			final BookShelf book = books.get(index);
			img.setVisibility(View.VISIBLE);
			// The cover is loaded from the book's full image path through Tools.getLocalBitmap on
			// every bind.
			img.setImageBitmap(Tools.getLocalBitmap(book.getFullImgUrl()));
			// Picked books get PICKED_COLOR behind the cover, and unpicked ones get 0, which is
			// transparent.
			img.setBackgroundColor(selList.contains(book.getBookId()) ? PICKED_COLOR : 0);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast requires the adapter's context to be a BookshelfActivity.
					if (((BookshelfActivity) context).isDel()) {
						// 删除模式: 选中或取消
						if (!selList.remove(book.getBookId())) {
							selList.add(book.getBookId());
						}
						// Redraws so the picked background shows or disappears.
						notifyDataSetChanged();
					} else {
						Const.setCurrBook(book);
						new MyAsyncTask(context).execute(0);
					}
				}
			});
		}
		return convertView;
	}
}
