/*
 * Paginates a book's plain-text file by wrapping each line to the usable screen width with
 * Paint.breakText and counting display lines. copy builds the chapter and section menu and stores
 * the first layout once per book. totalPage maps a byte offset to a page for a given font size,
 * and turn maps a page back to the byte offset of its first line. All three read the current
 * book's file from Const and compute lines per page from the screen size, margins and
 * MainActivity.adHeight in the same way, so their offsets and pages agree only while that shared
 * arithmetic stays identical.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import com.draritix.dmmapreaderforandroid.bookName.MainActivity;
import com.draritix.dmmapreaderforandroid.pojo.BookMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class CopyFiles {

	private Context context;
	/**
	 * Default screen size, used whenever a constructor without width and height is chosen.
	 */
	private int screenWidth = 450;
	private int screenHeight = 800;
	private String filePath;
	
	public CopyFiles(){
		
	}
	public CopyFiles(Context context){
		this.context = context;
	}
	public CopyFiles(Context context,int w,int h){
		this.context = context;
		this.screenWidth = w;
		this.screenHeight = h;
		filePath = Const.getCurrBook().getFullTxtUrl();
	}
	
	/**
	 * Line height is ceil(descent - top) plus 2 px. Because top is negative, the difference spans
	 * from the highest glyph top down to the descenders. Adding marginRow to it gives the row
	 * pitch.
	 */
	public int getFontHeight(float fontSize){
		Paint paint = new Paint();
		paint.setTextSize(fontSize); // 设置字体大小 
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}
	
	/**
	 * 
	 * @param fontSize  字体大小
	 * @param curLength 当前字节数
	 * @return int[2] [0]:总页数,[1]:根据字节数算出的页数
	 */
	public int[] totalPage(int fontSize,long curLength){
		int width = 0; 
		int height = 0; 
		int curPage = 0;
		int totalPage = 0; 
		int totalLine = 0;
		int linesEachPage = 0; 
		long totalLength = 0L;
		// The usable width leaves marginWidth on each side. The usable height subtracts
		// marginHeight once and then the ad height.
		width = screenWidth - 2 * Const.marginWidth;
		height = screenHeight - Const.marginHeight-MainActivity.adHeight;
		// Integer division drops any partial line. For example, 720 px of height with a 45 px
		// pitch gives 16 lines per page.
		linesEachPage = height / (getFontHeight(fontSize) + Const.marginRow); 
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		mPaint.setTextAlign(Paint.Align.LEFT); 
		mPaint.setTextSize(fontSize); // 字体大小 
		try { 
		InputStream in   = new FileInputStream(new File(Const.getCurrBook().getFullTxtUrl())); 
		InputStreamReader  isr = new InputStreamReader(in); 
		BufferedReader  br = new BufferedReader(isr); 
		String paragraph = null; 
		
		while((paragraph = br.readLine())!= null){ 
			
			// A blank or whitespace-only source line still takes up one display line.
			if(paragraph.trim().length() == 0){ 
				totalLine += 1;
			}else{
				while(paragraph.length() > 0){// 按行宽拆分段落
					totalLine+=1;
					// breakText measures forward and returns how many characters fit in the width;
					// the inner loop then consumes that many characters per display line.
					int nSize = mPaint.breakText(paragraph, true, width, null);
					// The page is fixed the first time the running byte count passes curLength.
					// Example: reached on line 17 with 16 lines per page gives ceil(17/16) = 2.
					if(curPage==0){
						// Counting UTF-8 bytes of each wrapped piece keeps this running total on
						// the same scale as the offsets produced by copy and turn.
						totalLength+=paragraph.substring(0, nSize).getBytes("UTF-8").length;
						if(totalLength>curLength){
							double lineFloat = totalLine * 1.0;
							curPage = (int) Math.ceil(lineFloat/linesEachPage);
						}
					}
					paragraph = paragraph.substring(nSize); 
				} 
			} 
			// Each source line adds 2 bytes for its line break, but only until the page has been
			// found.
			if(curPage==0){
				totalLength+=2;
			}
		}
		double lineFloat = totalLine * 1.0;
		
		// For example, 100 lines at 16 per page gives ceil(6.25) = 7. An offset that was never
		// passed leaves curPage at 0, and it is then set to the last page.
		totalPage = (int) Math.ceil(lineFloat/linesEachPage);
		if(curPage==0||curPage>totalPage){
			curPage=totalPage;
		}
		br.close(); 
		isr.close(); 
		in.close(); 
		} 
		catch(IOException e){ 
			// When the file cannot be opened, both values stay 0 and {0, 0} is returned.
			e.printStackTrace(); 
		} 
		
		return new int[]{totalPage,curPage};
	}
	
	/**
	 * 翻页
	 * @param fontSize 字体大小
	 * @param curPage 目标页
	 * @return length:页首的字节偏移
	 */
	public int  turn(int fontSize,int curPage){
		// Counts wrapped lines from the top until (curPage - 1) pages are filled and returns the
		// bytes consumed. For example, page 3 at 16 lines per page stops after 32 lines, and page
		// 1 returns 0 immediately.
		int width = 0; 
		int height = 0; 
		int totalLine = 0;
		int linesEachPage = 0; 
		int totalLength = 0;
		width = screenWidth - 2 * Const.marginWidth;
		height = screenHeight - Const.marginHeight-MainActivity.adHeight;
		linesEachPage = height / (getFontHeight(fontSize) + Const.marginRow); 
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		mPaint.setTextAlign(Paint.Align.LEFT); 
		mPaint.setTextSize(fontSize); // 字体大小 
		try { 
		InputStream in   = new FileInputStream(new File(Const.getCurrBook().getFullTxtUrl())); 
		InputStreamReader  isr = new InputStreamReader(in); 
		BufferedReader  br = new BufferedReader(isr); 
		String paragraph = null; 
		int curLine = (curPage-1)*linesEachPage;
		while((paragraph = br.readLine())!= null){ 
			if(totalLine<curLine){
				if(paragraph.trim().length() == 0){ 
					totalLine+=1;
					totalLength += 2;
				}else{
					while(paragraph.length() > 0){// 按行宽拆分段落
						totalLine+=1;
						int nSize = mPaint.breakText(paragraph, true, width, null);
						totalLength+=paragraph.substring(0, nSize).getBytes("UTF-8").length;
						paragraph = paragraph.substring(nSize); 
						// Stopping inside a paragraph lets the returned offset point into the
						// middle of a source line.
						if(totalLine>=curLine){
							break;
						}
					} 
					// The 2 line-break bytes are added only when the whole paragraph was used; a
					// paragraph split at the page boundary gets none.
					if(paragraph.length() == 0){
						totalLength += 2;
					}
				} 
			}else {
				break;
			}
		}
		br.close(); 
		isr.close(); 
		in.close(); 

		} 
		catch(IOException e){ 
			e.printStackTrace(); 
		} 
		return totalLength;
	}
	/** 
	 * 根据章、节标题生成目录，并保存排版信息
	 */ 
	public void copy(){ 
		// If menu rows already exist for this book, it was laid out earlier, so the method returns
		// without touching either the menu or the saved settings.
		List<List<BookMenu>> menus = DBHelper.getBookMenu();
		if(menus!=null&&menus.size()!=0){
			return;
		}
		try {
			int width = 0; 
			int height = 0; 
			int totalLine = 0;
			int totalLength = 0;
			int linesEachPage = 0; 
			// The first layout always uses the default font size and color, and the page count
			// saved in the settings belongs to that size.
			int fontSize = Const.fontSize;
			width = screenWidth - 2 * Const.marginWidth;
			height = screenHeight - Const.marginHeight-MainActivity.adHeight;
			linesEachPage = height / (getFontHeight(fontSize) + Const.marginRow); 
			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			mPaint.setTextAlign(Paint.Align.LEFT); 
			mPaint.setTextSize(fontSize); // 字体大小 
			int tmpLength=0;
			int idx=1;
			int pid=0;
			InputStream in = new FileInputStream(new File(Const.getCurrBook().getFullTxtUrl()));
			InputStreamReader isr = new InputStreamReader(in); 
			BufferedReader br = new BufferedReader(isr); 
			String paragraph = null; 
			// One array is reused for every insert; its values are bound when addBookMenu runs, so
			// overwriting them afterwards does not change rows already stored.
			Object[] params = new Object[5];
			while((paragraph = br.readLine())!= null){ 
				if(paragraph.trim().length() == 0){ 
					totalLine += 1;
				}else{
					String line = paragraph; 
					while(line.length() > 0){// 按行宽拆分段落
						totalLine+=1;
						int nSize = mPaint.breakText(line, true, width, null); 
						line = line.substring(nSize); 
					} 
				} 
				// A trimmed line shorter than 30 characters is a chapter heading when it has one
				// fixed lead character, then one to five characters other than the section
				// pattern's marker, then the chapter marker and more text. Section headings swap
				// the two markers, and the chapter test runs first.
				if(paragraph.trim().matches("\u7b2c[^\u8282]{1,5}\u7ae0.+")&&paragraph.trim().length()<30){
					// pid keeps the latest chapter's number so that following sections attach to
					// it; idx numbers chapters and sections together, starting at 1.
					pid=idx;
					params[0]=idx;
					params[1]=0;
					params[2]=paragraph.trim();
					// This line has not been added to totalLength yet, so the value is the byte
					// offset where the heading starts.
					params[3]=totalLength;
					params[4]=Const.getCurrBookId();
					DBHelper.addBookMenu(params);
					idx++;
				}else if(paragraph.trim().matches("\u7b2c[^\u7ae0]{1,5}\u8282.+")&&paragraph.trim().length()<30){
					params[0]=idx;
					params[1]=pid;
					params[2]=paragraph.trim();
					// For example, a chapter heading at offset 100 with 20 bytes leaves
					// totalLength at 122 and tmpLength at 20, so the section gets 122 - 20 - 2 =
					// 100.
					params[3]=pid+1==idx?totalLength-tmpLength-2:totalLength;//章后的第一节从上一行开始
					params[4]=Const.getCurrBookId();
					DBHelper.addBookMenu(params);
					idx++;
				}
				// tmpLength keeps this line's byte count for the next iteration's section offset;
				// the 2 added afterwards follow the same line-break rule as totalPage and turn.
				tmpLength = paragraph.getBytes("UTF-8").length;
				totalLength+=tmpLength;
				totalLength+=2;
			}
			
			double lineFloat = totalLine * 1.0;
			
			int totalPage = (int) Math.ceil(lineFloat/linesEachPage);
			Config.setBookTxtTheme(fontSize, Const.fontColor, totalLength, totalPage, 1, 0, context);
			Log.i("===============","totalLine"+totalLine+"totalPage"+totalPage+"totalLength"+totalLength+"pageLine"+linesEachPage);
			br.close();
			isr.close(); 
			in.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 

}
