/*
 * Persists a book's text size, color, layout length, page count and reading position, a per-book
 * first-menu flag, an app-wide flag and resumable download progress through Android
 * SharedPreferences. The setters write different subsets of the six per-book reading keys, and
 * getBookTxtTheme reads all six back with defaults, so a key that was never written still yields a
 * usable value. Every write calls commit, which finishes writing before it returns. checkBookMenu
 * and getDownloadPosition both read and may also write in the same call.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Reading state for each book goes in a preferences file named after the current book id, so a
 * book must be set in Const before any per-book method runs. The help-pages flag goes in the
 * app-wide file Const.CONFIG_XML, and download progress in one fixed file shared by all books.
 */
public class Config {
	/**
	 * Keys inside the per-book file; getBookTxtTheme reads the six from txtSize to
	 * currentPosition, and each setter below writes only its own subset of them.
	 */
	public static final String XML_CFG_TXT_SIZE_KEY = "txtSize";
	public static final String XML_CFG_TXT_COLOR_KEY = "txtColor";
	public static final String XML_CFG_TXT_LENGTH_KEY = "txtLength";
	public static final String XML_CFG_TOTAL_PAGE_KEY = "totalPage";
	public static final String XML_CFG_CURRENT_PAGE_KEY = "currentPage";
	public static final String XML_CFG_CURRENT_POSITION_KEY = "currentPosition";
	/**
	 * This constant maps to the stored key totaldownlength; it and the version key live only in
	 * the download file, never in a per-book file.
	 */
	public static final String XML_CFG_POSITION_KEY = "totaldownlength";
	public static final String XML_CFG_VERSION_KEY = "version";
	public static final String XML_CFG_ADV_KEY = "adv";
	public static final String XML_CFG_FIRSTMENU_KEY = "firstMenu";
	public static final String XML_CFG_FILENAME_KEY = "filename";
	/**
	 * Used as a preferences file name rather than a key, so download state gets a file of its own
	 * that does not depend on the current book.
	 */
	public static final String XML_CFG_APK_DOWNLOAD_KEY = "apkDownload";
	
	/**
	 * Per-book reads and writes follow whichever book Const holds at the moment of the call, so
	 * switching books redirects all of them.
	 */
	public static String getConfigKeyName(){
		return Const.getCurrBookId();
	}
	
	/**
	 * Writes all six reading fields in one commit; CopyFiles.copy calls it after laying out a book
	 * for the first time, passing page 1 and position 0.
	 */
	public static void setBookTxtTheme(int size,int color,int length,int totalPage,int currentPage,int currentPosition,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putInt(XML_CFG_TXT_SIZE_KEY, size);
		editor.putInt(XML_CFG_TXT_COLOR_KEY, color);
		editor.putInt(XML_CFG_TXT_LENGTH_KEY, length);
		editor.putInt(XML_CFG_TOTAL_PAGE_KEY, totalPage);
		editor.putInt(XML_CFG_CURRENT_PAGE_KEY,currentPage);
		editor.putInt(XML_CFG_CURRENT_POSITION_KEY,currentPosition);
		editor.commit();
	}
	
	/**
	 * A new text size changes the page count, so both are saved together; the current page and
	 * position are left as they were.
	 */
	public static void setBySize(int size,int totalPage,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putInt(XML_CFG_TXT_SIZE_KEY, size);
		editor.putInt(XML_CFG_TOTAL_PAGE_KEY, totalPage);
		editor.commit();
	}
	
	public static void setByColor(int color,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putInt(XML_CFG_TXT_COLOR_KEY, color);
		editor.commit();
	}
	public static void setBySizeAndColor(int size,int color,int totalPage,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putInt(XML_CFG_TXT_SIZE_KEY, size);
		editor.putInt(XML_CFG_TXT_COLOR_KEY, color);
		editor.putInt(XML_CFG_TOTAL_PAGE_KEY, totalPage);
		editor.commit();
	}
	
	
	/**
	 * Only page and position change, so the size, color and page count stay valid for the layout
	 * they were saved with.
	 */
	public static void setCurrent(int currentPage,int currentPosition,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putInt(XML_CFG_CURRENT_PAGE_KEY, currentPage);
		editor.putInt(XML_CFG_CURRENT_POSITION_KEY, currentPosition);
		editor.commit();
	}
	
	//[0]:size,[1]:color,[2]:length,[3]:totalPage,[4] currentPage [5] currentPos
	public static int[] getBookTxtTheme(Context contex){
		// Missing keys fall back to size 24, opaque black, length 0, one total page, page 1 and
		// position 0. For example, a book never laid out reads as {24, 0xFF000000, 0, 1, 1, 0}.
		int[] ret = new int[6];
		SharedPreferences shpref = contex.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		ret[0] = shpref.getInt(XML_CFG_TXT_SIZE_KEY, 24);
		ret[1] = shpref.getInt(XML_CFG_TXT_COLOR_KEY, 0xFF000000);
		ret[2] = shpref.getInt(XML_CFG_TXT_LENGTH_KEY, 0);
		ret[3] = shpref.getInt(XML_CFG_TOTAL_PAGE_KEY, 1);
		ret[4] = shpref.getInt(XML_CFG_CURRENT_PAGE_KEY, 1);
		ret[5] = shpref.getInt(XML_CFG_CURRENT_POSITION_KEY, 0);
		return ret;
	}
	
	public static void setFilename(String filename,Context context){
		SharedPreferences shpref = context.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putString(XML_CFG_FILENAME_KEY, filename);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when no filename has been stored for the current book.
	 */
	public static String getFilename(Context contex){
		SharedPreferences shpref = contex.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		return shpref.getString(XML_CFG_FILENAME_KEY, "");
	}
	
	/**
	 * Defaults to 1 when unset, the same default getBookTxtTheme uses for the page count.
	 */
	public static int getBookTotalPage(Context contex){
		SharedPreferences shpref = contex.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		return shpref.getInt(XML_CFG_TOTAL_PAGE_KEY, 1);
	}
	
	public static boolean checkAdv(Context contex){
		// Reads the app-wide file, so the answer is the same for every book; it is false until
		// setAdv has run.
		SharedPreferences shpref = contex.getSharedPreferences(Const.CONFIG_XML, Context.MODE_PRIVATE);
		return shpref.getBoolean(Config.XML_CFG_ADV_KEY, false);
	}
	
	/**
	 * Only sets the flag to true; nothing in this class clears it. It belongs to the app, not to a
	 * book, so no current book is needed.
	 */
	public static void setAdv(Context contex){
		SharedPreferences shpref = contex.getSharedPreferences(Const.CONFIG_XML, Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
		editor.putBoolean(Config.XML_CFG_ADV_KEY, true);
		editor.commit();
	}
	
	public static boolean checkBookMenu(Context contex){
		// Returns false only on the first call for a book and sets the flag in that same call. For
		// example, the first call for a book returns false and every later call returns true.
		SharedPreferences shpref = contex.getSharedPreferences(Config.getConfigKeyName(), Context.MODE_PRIVATE);
		boolean ret = shpref.getBoolean(Config.XML_CFG_FIRSTMENU_KEY, false);
		if(!ret){
			Editor editor = shpref.edit();
			editor.putBoolean(Config.XML_CFG_FIRSTMENU_KEY, true);
			editor.commit();
		}
		return ret;
	}
	
	public static void addDownloadPosition(Context contex,long position,int version){
		// Writes one slot, so progress is kept for only one version at a time.
		SharedPreferences shpref = contex.getSharedPreferences(Config.XML_CFG_APK_DOWNLOAD_KEY, Context.MODE_PRIVATE);
		Editor editor = shpref.edit();
    	editor.putLong(Config.XML_CFG_POSITION_KEY, position);
    	editor.putInt(Config.XML_CFG_VERSION_KEY, version);
    	editor.commit();
	}
	
	public static long getDownloadPosition(Context contex,int version){
		long ret = 0;
		// Resumes only when the saved version matches the requested one; otherwise both values are
		// reset to 0 and 0 is returned. For example, saved version 5 at 40000 bytes with version 6
		// requested returns 0 and clears the slot.
		SharedPreferences shpref = contex.getSharedPreferences(Config.XML_CFG_APK_DOWNLOAD_KEY, Context.MODE_PRIVATE);
		int savedVersion = shpref.getInt(Config.XML_CFG_VERSION_KEY, 0);
		if(savedVersion==version){
			ret = shpref.getLong(Config.XML_CFG_POSITION_KEY, 0);
		}else{
			Editor editor = shpref.edit();
			editor.putLong(Config.XML_CFG_POSITION_KEY, 0);
			editor.putInt(Config.XML_CFG_VERSION_KEY, 0);
			editor.commit();
		}
		return ret;
	}

}
