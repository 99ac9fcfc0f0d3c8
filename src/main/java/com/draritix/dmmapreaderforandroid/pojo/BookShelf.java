/*
 * Maps a shelved book to the afinal table book_shelf, keyed by the string bookId. getFullDir
 * returns Const.baseDir and not the fullDir field. The full image and text paths are built by
 * prefixing that directory to the stored relative values.
 */
package com.draritix.dmmapreaderforandroid.pojo;

import com.draritix.dmmapreaderforandroid.utils.Const;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

@Table( name="book_shelf" )
public class BookShelf {

	@Id( column="bookId" )
	private String bookId;
	
	@Property( column="bookName" )
	private String bookName;
	
	@Property( column="img_url" )
	private String imgUrl;
	
	@Property( column="intro" )
	private String intro;
	
	@Property( column="txt_adress" )
	private String txtAdress;
	
	@Property( column="author" )
	private String author;
	
	/**
	 * Transient keeps this field out of the book_shelf table.
	 */
	@Transient
	private String fullDir; 

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getTxtAdress() {
		return txtAdress;
	}

	public void setTxtAdress(String txtAdress) {
		this.txtAdress = txtAdress;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getFullDir() {
		return Const.baseDir;
	}

	public void setFullDir(String fullDir) {
		this.fullDir = fullDir;
	}
	
	/**
	 * Plain concatenation with no separator added, so baseDir must end with one or imgUrl must
	 * start with one. A null imgUrl yields the directory followed by "null".
	 */
	public String getFullImgUrl() {
		return getFullDir() + getImgUrl();
	}
	
	public String getFullTxtUrl() {
		return getFullDir() + getTxtAdress();
	}
}
