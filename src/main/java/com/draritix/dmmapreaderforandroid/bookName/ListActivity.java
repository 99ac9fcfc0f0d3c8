/*
 * Builds a two-level table of contents from DBHelper.getBookMenu, where each inner list is one
 * chapter: element 0 is the chapter entry and the rest are its sections. All groups are expanded
 * up front, and tapping a chapter or section opens reading at that entry's position. The
 * "fromBookIntro" extra decides whether a new reading screen starts or the entry goes back to the
 * caller as a result.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.pojo.BookMenu;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 目录: 章及其下的节, 选中后从该处阅读
 */
public class ListActivity extends Activity {
	/**
	 * Kept so that clicks can be mapped back to entries; the child index is offset by one because
	 * element 0 is the chapter.
	 */
	private List<List<BookMenu>> menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		menus = DBHelper.getBookMenu();
		List<Map<String, String>> chapters = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> sections = new ArrayList<List<Map<String, String>>>();
		for (List<BookMenu> chapter : menus) {
			// Each chapter list must hold at least its chapter entry, since get(0) fails on an
			// empty list.
			chapters.add(Collections.singletonMap(DBHelper.KEY_TITLE, chapter.get(0).getTitle()));
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			// Sections skip element 0.
			for (BookMenu section : chapter.subList(1, chapter.size())) {
				rows.add(Collections.singletonMap(DBHelper.KEY_TITLE, section.getTitle()));
			}
			sections.add(rows);
		}
		// The same key and TextView id serve both levels, so every row shows only the title.
		String[] from = { DBHelper.KEY_TITLE };
		int[] to = { android.R.id.text1 };
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listview);
		listView.setAdapter(new SimpleExpandableListAdapter(this, chapters,
				android.R.layout.simple_expandable_list_item_1, from, to, sections,
				android.R.layout.simple_list_item_1, from, to));
		// Expanding every group makes the sections visible without tapping.
		for (int i = 0; i < menus.size(); i++) {
			listView.expandGroup(i);
		}
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				open(menus.get(groupPosition).get(0));
				// Returning true consumes the click, so tapping a chapter opens it instead of
				// collapsing the group.
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Child position 0 maps to element 1.
				open(menus.get(groupPosition).get(childPosition + 1));
				return true;
			}
		});
	}

	/**
	 * 从书籍简介进来时打开阅读界面, 从阅读界面进来时返回结果
	 */
	private void open(BookMenu menu) {
		Intent intent = new Intent(this, MainActivity.class);
		// Both paths carry the entry's byte position under "position", with "isSummary" set.
		intent.putExtra("isSummary", true);
		intent.putExtra("position", menu.getPosition());
		if (getIntent().getBooleanExtra("fromBookIntro", false)) {
			startActivity(intent);
		} else {
			// Result code 1, with the intent carrying the position back to the caller.
			setResult(1, intent);
		}
		// Finishes in both cases.
		finish();
	}
}
