/*
 * Collects app-wide constants (server URLs, database and preferences names, page margins, default
 * font size and color) and holds the current book, whose id names the per-book preferences file
 * and filters database rows.
 */
package com.draritix.dmmapreaderforandroid.utils;

import com.draritix.dmmapreaderforandroid.pojo.BookShelf;

public class Const {
	/**
	 * The bookstore.server system property overrides the built-in default, and both URLs below are
	 * built from this value once, when the class loads.
	 */
	public static final String SERVER = System.getProperty("bookstore.server", "http://203.0.113.1:8090");//书城服务器
	
	public static final String URL_BOOK_DETAIL = SERVER + "/frt/getStoreBookInfo.do?";//按书籍id查看书籍详细信息
	
	
	public static final String DB_NAME_CITY = "draritix_city.db";
	
	public static final String CHECK_APK_VERSION = SERVER + "/frt/apk/latest.do";//检查更新版本
	
	
	public static String baseDir;
	
	public static final String CONFIG_XML = "config";
	
	
	public static final int fontSize = 30;
	public static final int fontColor = 0xFF080808;
	
	public static final int marginWidth = 15; // 左右与边缘的距离  
	public static final int marginHeight = 30; // 上下与边缘的距离  
	
	public static final int marginRow = 10; // 文本的行间距
	
	public static final int APP_FONT = 2;//选择字体
	public static final int DISAPPEAR = 3;//消失
	public static final int APP_EXIT = 1;//关闭
	
	public static final int FONT_RELATIVE_SEEKBAR = 25; // 与字体相关的记录拖动位置比例
	/**
	 * Starts out null; setCurrBook must run before getCurrBookId, which calls getBookId on it.
	 */
	private static BookShelf currBook;
	public static String getCurrBookId(){
		return currBook.getBookId();
	}
	
	public static BookShelf getCurrBook(){
		return currBook;
	}
	public static void setCurrBook(BookShelf currBook){
		Const.currBook = currBook;
	}
}
