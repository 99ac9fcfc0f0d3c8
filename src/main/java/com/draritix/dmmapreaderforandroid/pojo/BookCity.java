/*
 * A store catalogue entry mapped to the book_city table through afinal's FinalDb annotations. It
 * has read-only getters, and the cover getter prefixes the server address.
 */
package com.draritix.dmmapreaderforandroid.pojo;

import com.draritix.dmmapreaderforandroid.utils.Const;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 书城目录 book_city 的一行, type 为价格分类 1~4
 */
@Table( name="book_city" )
public class BookCity {

	@Id( column="bookId" )
	private int bookId;

	@Property( column="bookName" )
	private String bookName;

	/**
	 * 封面在书城服务器上的路径
	 */
	@Property( column="img_url" )
	private String imgUrl;

	@Property( column="type" )
	private int type;

	public int getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	/**
	 * 封面的完整地址
	 */
	public String getImgUrl() {
		// Concatenates Const.SERVER with the stored relative path on each call; the field itself
		// is left unchanged.
		return Const.SERVER + imgUrl;
	}

	public int getType() {
		return type;
	}
}
