/*
 * Holds one contact's account, display name, signature and avatar, and precomputes a pinyin
 * initials string and an index letter used for alphabetical sorting. The constructor prefers the
 * name, signature and avatar of a matching account already in the current user's friend list (read
 * from the UserBean singleton) over the values passed in. compareTo places entries indexed "#"
 * after all lettered ones and otherwise orders by pinyin, ignoring case.
 */
package com.bravetor.kiden.bean;

import android.content.Context;

import com.bravetor.kiden.utils.Cn2Spell;

import java.io.Serializable;

public class FriendBean implements Comparable<FriendBean>,Serializable{

	private static final long serialVersionUID = 10001L;
	
	private String account;
	
	private String name;
	private String headImg;
	private String firstLetter;
	private String pinyin;
	private String sign;

	public FriendBean(Context context, String account,String name,String sign,String headImg) {
		super();
		this.setAccount(account);
		this.name = name;
		this.headImg = headImg;
		this.sign = sign; 
		// The loop does not stop at the first match, so the last entry with the same account wins.
		// Calling getUser here creates the UserBean singleton if none exists yet.
		for(FriendBean friendTest:UserBean.getUser(context).getFriendList()){
			if(friendTest.getAccount().equals(account)){
				this.name = friendTest.getName();
				this.sign = friendTest.sign; 
				this.headImg = friendTest.getHeadImg();
			}
		}
		// When the final name is null, pinyin and firstLetter both stay null, and compareTo then
		// has nothing to compare.
		if (this.name != null) {
			pinyin = Cn2Spell.getPinYinHeadChar(this.name);
			// Only a leading Latin letter becomes the index, upper-cased: pinyin "zs" gives "Z",
			// while "3ab" or an empty string gives "#".
			firstLetter = pinyin.matches("(?i)[a-z].*") ? pinyin.substring(0, 1).toUpperCase() : "#";
		}
	}

	public String getName() {
		return name;
	}
	
	
	public String getPinyin() {
		return pinyin;
	}
	
	public String getFirstLetter() {
		return firstLetter;
	}

	@Override
	public int compareTo(FriendBean another) {
		// Example: "#" against "A" returns 1, so "#" sorts last; "Z" against "#" returns -1; two
		// lettered or two "#" entries fall through to pinyin.
		if("#".equals(firstLetter)&&!"#".equals(another.getFirstLetter()))
			return 1;
		else if(!"#".equals(firstLetter)&&"#".equals(another.getFirstLetter()))
			return -1;
		return pinyin.compareToIgnoreCase(another.getPinyin());
	}

	/**
	 * @return the headImg
	 */
	public String getHeadImg() {
		return headImg;
	}

	/**
	 * @param headImg the headImg to set
	 */
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @return the sign
	 */
	public String getSign() {
		return sign;
	}

	/**
	 * @param sign the sign to set
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}

	@Override
	public String toString() {
		return "FriendBean [name=" + name + ", headImg=" + headImg + ", account=" + account + ", sign=" + sign + "]";
	}

	
}
