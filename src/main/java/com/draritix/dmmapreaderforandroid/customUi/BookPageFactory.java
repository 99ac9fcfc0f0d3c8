/*
 * Lays out and draws one page of a book file held entirely in memory, with text addressed by byte
 * offsets. m_mbBufBegin and m_mbBufEnd bound the current page. nextPage starts the new page at the
 * old end and fills it forward paragraph by paragraph. prePage walks back from the old start to
 * find a page's worth of lines, then lays it out forward again from there. m_lines holds the
 * current page; when it is empty, onDraw lays out again from m_mbBufBegin, which resetPage and
 * rotation rely on. curpage moves with the turns, while total is only set from outside.
 */
package com.draritix.dmmapreaderforandroid.customUi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.draritix.dmmapreaderforandroid.bookName.MainActivity;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.CopyFiles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * 分页并绘制一页正文. 排版与 CopyFiles 的计数相同: 文本宽度为屏宽减两侧边距, 高度为屏高减上下边距和广告高度,
 * 行高为 CopyFiles.getFontHeight 加行间距, 每段用 Paint.breakText 断行; 偏移为 UTF-8 字节数, 每个换行 2 字节.
 */
public class BookPageFactory {
	/**
	 * All text is decoded from the buffer as UTF-8.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private File book_file;
	/**
	 * The whole book; empty until openbook runs.
	 */
	private byte[] m_mbBuf = new byte[0];
	private int m_mbBufLen;
	/**
	 * Byte offset of the current page's first byte; m_mbBufEnd is one past its last.
	 */
	private int m_mbBufBegin;
	private int m_mbBufEnd;
	/**
	 * The current page's lines; empty means not yet laid out.
	 */
	private Vector<String> m_lines = new Vector<String>();

	private int mWidth;
	private int mHeight;
	private int mVisibleWidth;
	private int mVisibleHeight;
	private int mLineHeight;
	/**
	 * Lines per page, set by setFontSize.
	 */
	private int mLineCount;
	private int m_fontSize = Const.fontSize;
	private int m_textColor = Const.fontColor;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean m_isfirstPage;
	private boolean m_islastPage;
	private boolean rotate;
	/**
	 * One-based; changed by the page turns and setCurpage.
	 */
	private int curpage = 1;
	private int total = 1;

	private Bitmap m_book_bg;
	private Bitmap bar;
	private Bitmap charge;
	private Bitmap battery;
	private int mBatInfo;

	public BookPageFactory(int w, int h) {
		mPaint.setTextAlign(Paint.Align.LEFT);
		mInfoPaint.setTextSize(Const.marginHeight / 2);
		mInfoPaint.setColor(0xFF555555);
		setSize(w, h);
		setTextColor(m_textColor);
	}

	public void setSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		mVisibleWidth = w - 2 * Const.marginWidth;
		// The height left for text after the top margin and the ad area.
		mVisibleHeight = h - Const.marginHeight - MainActivity.adHeight;
		// Recomputes the line metrics for the new height.
		setFontSize(m_fontSize);
	}

	/**
	 * 屏幕旋转后, 下次绘制时从本页开头重新排版
	 */
	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public void setBook_file(File book_file) {
		this.book_file = book_file;
	}

	public void openbook() throws IOException {
		RandomAccessFile file = new RandomAccessFile(book_file, "r");
		try {
			// The entire file is read at once; readFully throws if the file ends early, and the
			// file is closed in either case.
			m_mbBuf = new byte[(int) file.length()];
			file.readFully(m_mbBuf);
		} finally {
			file.close();
		}
		m_mbBufLen = m_mbBuf.length;
	}

	/**
	 * 从 from 开始的一段 (含换行)
	 */
	private byte[] readParagraphForward(int from) {
		int i = from;
		while (i < m_mbBufLen && m_mbBuf[i] != '\n') {
			i++;
		}
		// i + 1 keeps the newline, and the slice stops at the buffer end when there is none. In
		// "ab\ncd", from 0 gives "ab\n" and from 3 gives "cd".
		return Arrays.copyOfRange(m_mbBuf, from, Math.min(i + 1, m_mbBufLen));
	}

	/**
	 * 在 to 之前结束的一段 (含换行)
	 */
	private byte[] readParagraphBack(int to) {
		// Skips the newline just before `to`, which ends the paragraph being returned, then scans
		// back to the previous newline and slices after it. In "ab\ncd\n" with to = 6, this
		// returns "cd\n"; to = 0 returns an empty array.
		int i = to - 1;
		if (i >= 0 && m_mbBuf[i] == '\n') {
			i--;
		}
		while (i >= 0 && m_mbBuf[i] != '\n') {
			i--;
		}
		return Arrays.copyOfRange(m_mbBuf, i + 1, to);
	}

	/**
	 * 把一段断成行; sizes 记下每行的字节数, 段末一行含换行的字节
	 */
	private Vector<String> breakParagraph(byte[] para, Vector<Integer> sizes) {
		String text = new String(para, UTF8);
		// The trailing CR/LF run is stripped for measuring, and its byte count (endBytes) is
		// credited to the last line, so the line sizes add up to para.length.
		String content = text.replaceAll("[\r\n]+$", "");
		int endBytes = para.length - content.getBytes(UTF8).length;
		Vector<String> lines = new Vector<String>();
		// A blank or whitespace-only paragraph becomes one empty line that consumes all its bytes.
		if (content.trim().length() == 0) {
			lines.add("");
			sizes.add(para.length);
			return lines;
		}
		while (content.length() > 0) {
			// breakText gives how many characters fit in the visible width, and each line's byte
			// size is measured by encoding it again.
			int nSize = mPaint.breakText(content, true, mVisibleWidth, null);
			String line = content.substring(0, nSize);
			content = content.substring(nSize);
			lines.add(line);
			// For "abcdef\n" with four characters fitting, the lines are "abcd" of 4 bytes and
			// "ef" of 2 + 1 = 3 bytes, 7 in total.
			sizes.add(line.getBytes(UTF8).length + (content.length() == 0 ? endBytes : 0));
		}
		return lines;
	}

	/**
	 * 从 m_mbBufEnd 排一页, m_mbBufEnd 移到页尾
	 */
	private Vector<String> pageDown() {
		Vector<String> lines = new Vector<String>();
		// Stops at mLineCount lines or the end of the book. Only the lines that fit are taken, so
		// a paragraph may be split and the next page starts in the middle of it.
		while (lines.size() < mLineCount && m_mbBufEnd < m_mbBufLen) {
			Vector<Integer> sizes = new Vector<Integer>();
			Vector<String> para = breakParagraph(readParagraphForward(m_mbBufEnd), sizes);
			for (int i = 0; i < para.size() && lines.size() < mLineCount; i++) {
				lines.add(para.get(i));
				m_mbBufEnd += sizes.get(i);
			}
		}
		return lines;
	}

	/**
	 * 从 m_mbBufBegin 往回退一页
	 */
	private void pageUp() {
		Vector<String> lines = new Vector<String>();
		Vector<Integer> sizes = new Vector<Integer>();
		// Whole paragraphs are prepended until there are enough lines or the start of the book is
		// reached, with begin moving to each paragraph's start.
		while (lines.size() < mLineCount && m_mbBufBegin > 0) {
			byte[] para = readParagraphBack(m_mbBufBegin);
			m_mbBufBegin -= para.length;
			Vector<Integer> paraSizes = new Vector<Integer>();
			lines.addAll(0, breakParagraph(para, paraSizes));
			sizes.addAll(0, paraSizes);
		}
		// Surplus lines are dropped from the top and begin is advanced past their bytes. With
		// mLineCount 20 and 23 lines gathered, 3 are dropped.
		while (lines.size() > mLineCount) {
			lines.remove(0);
			m_mbBufBegin += sizes.remove(0);
		}
	}

	public void prePage() {
		// At the start of the book, it pins begin, flags the first page and leaves the page as it
		// is.
		if (m_mbBufBegin <= 0) {
			m_mbBufBegin = 0;
			m_isfirstPage = true;
			return;
		}
		m_isfirstPage = false;
		pageUp();
		// The page is laid out forward from the new begin, the same way nextPage would lay it out.
		m_mbBufEnd = m_mbBufBegin;
		m_lines = pageDown();
		// 书的开头是第1页
		curpage = m_mbBufBegin == 0 ? 1 : curpage - 1;
	}

	public void nextPage() {
		// At the end of the book, it flags the last page and keeps the current one.
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		// 从未排版的位置排版 (如上一章/下一章) 不算翻页; 页码从1开始
		curpage = m_mbBufEnd > m_mbBufBegin ? curpage + 1 : Math.max(curpage, 1);
		// The new page begins where the old one ended.
		m_mbBufBegin = m_mbBufEnd;
		m_lines = pageDown();
	}

	/**
	 * 字号改变后, 从本页开头重新排版
	 */
	public void resetPage() {
		// Setting end back to begin and clearing the lines makes onDraw lay the page out again
		// from its start with the current metrics.
		m_mbBufEnd = m_mbBufBegin;
		m_lines.clear();
	}

	public void onDraw(Canvas c) {
		// The rotation flag is consumed once.
		if (rotate) {
			resetPage();
			rotate = false;
		}
		// Lazy layout: an empty line list, such as after resetPage, clearM_lines or on a new
		// factory, gets a page laid out from m_mbBufBegin.
		if (m_lines.size() == 0) {
			m_mbBufEnd = m_mbBufBegin;
			m_lines = pageDown();
		}
		if (m_book_bg != null) {
			c.drawBitmap(m_book_bg, 0, 0, null);
		} else {
			c.drawColor(0xFFF5ECD0);
		}
		int y = Const.marginHeight;
		for (String line : m_lines) {
			// The baseline is the line's top plus the font size, and each following line sits
			// mLineHeight lower.
			c.drawText(line, Const.marginWidth, y + m_fontSize, mPaint);
			y += mLineHeight;
		}
		// 顶部: 页码, 时间, 电量
		int infoY = Const.marginHeight * 2 / 3;
		// The info baseline is two-thirds of the top margin, and the page shows as
		// "current/total".
		c.drawText(curpage + "/" + total, Const.marginWidth, infoY, mInfoPaint);
		// The time is formatted on each draw and centred by its measured width.
		String time = new SimpleDateFormat("HH:mm").format(new Date());
		c.drawText(time, mWidth / 2 - mInfoPaint.measureText(time) / 2, infoY, mInfoPaint);
		if (bar != null) {
			// The bar is drawn at x = 5 with its bottom flush with the top margin.
			c.drawBitmap(bar, 5, Const.marginHeight - bar.getHeight(), null);
		}
		if (battery != null) {
			// The battery icon is right-aligned at the right margin and centred vertically in the
			// top margin.
			int left = mWidth - Const.marginWidth - battery.getWidth();
			int top = (Const.marginHeight - battery.getHeight()) / 2;
			c.drawBitmap(battery, left, top, null);
			if (charge != null) {
				// mBatInfo is a percentage: 60 on a 30 px icon stretches the charge bitmap over
				// the left 18 px.
				int level = battery.getWidth() * mBatInfo / 100;
				c.drawBitmap(charge, null, new Rect(left, top, left + level, top + battery.getHeight()), null);
			}
		}
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public int getBufBegin() {
		return m_mbBufBegin;
	}

	/**
	 * Offsets set here do not lay the page out again; onDraw only does so when m_lines is empty,
	 * so the change shows only after clearM_lines or resetPage.
	 */
	public void setBufBegin(int begin) {
		m_mbBufBegin = begin;
	}

	public void setBufEnd(int end) {
		m_mbBufEnd = end;
	}

	public int getM_mbBufLen() {
		return m_mbBufLen;
	}

	public int getCurpage() {
		return curpage;
	}

	public void setCurpage(int curpage) {
		this.curpage = curpage;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<String> getM_lines() {
		return m_lines;
	}

	public void clearM_lines() {
		m_lines.clear();
	}

	public int getFontSize() {
		return m_fontSize;
	}

	public void setFontSize(int size) {
		m_fontSize = size;
		mPaint.setTextSize(size);
		// The line height uses CopyFiles' font height plus row spacing, so page breaks match its
		// counts. The line count rounds down: visible height 700 with line height 33 gives 21
		// lines.
		mLineHeight = new CopyFiles().getFontHeight(size) + Const.marginRow;
		mLineCount = mVisibleHeight / mLineHeight;
	}

	public int getTextColor() {
		return m_textColor;
	}

	public void setTextColor(int color) {
		m_textColor = color;
		mPaint.setColor(color);
	}

	public void setBgBitmap(Bitmap bg) {
		m_book_bg = bg;
	}

	public void setBar(Bitmap bar) {
		this.bar = bar;
	}

	public void setCharge(Bitmap charge) {
		this.charge = charge;
	}

	public void setBattery(Bitmap battery) {
		this.battery = battery;
	}

	public void setmBatInfo(int mBatInfo) {
		this.mBatInfo = mBatInfo;
	}
}
