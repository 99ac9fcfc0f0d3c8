/*
 * A plain holder for one table-of-contents entry with getters and setters.
 */
package com.draritix.dmmapreaderforandroid.pojo;

/**
 * 目录的一行: 章 (pid 为 0) 或节 (pid 为所属章的 id), position 为正文中的字节偏移
 */
public class BookMenu {
	private int id;
	private int pid;
	private int position;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Returning the title lets list widgets that call toString show the entry directly.
		return title;
	}
}
