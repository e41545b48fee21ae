/*
 * Holds one phone-book contact: name, nickname, id, number, a sort key, a pinyin spelling and an
 * optional photo, set through the full constructor or the setters. Two contacts count as equal
 * when their id strings match, so sets and maps keyed on these objects collapse entries that share
 * an id. The object is Serializable, but the photo is transient and is not carried across.
 */
package com.valrotec.contacts;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 手机联系人通讯录联系人Model
 */
public class KaguPhones implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String displayName;
	// 显示昵称
	private String nickName;
	private String id;
	private String phoneNum;
	private String sort_key;
	private String pinYin;
	/**
	 * Transient because it is skipped by serialization, so after an object is read back from a
	 * stream this is null until it is set again.
	 */
	private transient Bitmap headPhoto;
	
	public KaguPhones(){}
	
	public KaguPhones(String displayName,String id,String phoneNum,String sort_key,String pinYin,Bitmap headPhoto){
		this.displayName = displayName;
		this.id = id;
		this.phoneNum = phoneNum;
		this.sort_key = sort_key;
		this.pinYin = pinYin;
		this.headPhoto = headPhoto;
	}
	
	/**
	 * Compares only the id, so the other fields play no part; two entries for the same contact
	 * with different numbers count as the same.
	 */
	@Override
	public boolean equals(Object obj) {
		KaguPhones tempPhones = (KaguPhones)obj;
		return this.id.equals(tempPhones.getId());
	}

	/**
	 * Matches equals by hashing only the id, and gives 0 for a null id so hashing does not fail on
	 * a contact that has no id yet.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String getDisplayName() {
		return displayName;
	}

	public Bitmap getHeadPhoto() {
		return headPhoto;
	}

	public String getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPinYin() {
		return pinYin;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setHeadPhoto(Bitmap headPhoto) {
		this.headPhoto = headPhoto;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}
	
}
