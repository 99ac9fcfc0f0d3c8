/*
 * Lists saved bookmarks with a name and a description line. Tapping one returns its mark point to
 * the caller with result code 1, and each row's delete button removes that mark. refresh reloads
 * from DBHelper and replaces both marks and the adapter, so row positions always index the current
 * list.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

import java.util.List;
import java.util.Map;

/**
 * 书签列表: 点击从书签处阅读, 删除按钮删除书签
 */
public class MarkListActivity extends Activity {
	/**
	 * Key for the derived description put into each loaded mark map.
	 */
	private static final String KEY_DESC = "desc";

	private ListView listView;
	private List<Map<String, Object>> marks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marks_list);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("isMark", true);
				// The cast requires the mark point to be stored as an Integer.
				intent.putExtra("m_end", (Integer) marks.get(position).get(DBHelper.KEY_MARKPOINT));
				setResult(1, intent);
				finish();
			}
		});
		refresh();
	}

	private void refresh() {
		marks = DBHelper.getMarks();
		for (Map<String, Object> mark : marks) {
			// Description: the mark text, two spaces, then the page number in the form 第N页.
			mark.put(KEY_DESC, mark.get(DBHelper.KEY_MARKCONT) + "  第" + mark.get(DBHelper.KEY_MARKPAGE) + "页");
		}
		listView.setAdapter(new SimpleAdapter(this, marks, R.layout.mark_of_list,
				new String[] { DBHelper.KEY_MARKNAME, KEY_DESC }, new int[] { R.id.markname, R.id.markcont }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The row id is read at bind time, so the button deletes the mark shown now even
				// in a recycled view.
				final int id = (Integer) marks.get(position).get(DBHelper.KEY_ROWID);
				view.findViewById(R.id.markdel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DBHelper.deleteMark(id);
						// After deletion, the whole list is reloaded with a new adapter.
						refresh();
					}
				});
				return view;
			}
		});
	}
}
