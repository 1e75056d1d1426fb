/*
 * Serializable holder for one entry in contact lists, either a title row built from a single
 * letter or a contact or member row with number, name, pinyin and search display fields. The
 * constructors each fill a different subset, leaving the rest at Java defaults or the initial
 * values given here.
 */
package com.talrivel.call.ui.contact;

import java.io.Serializable;
import java.util.Map;

// an item to be displayed in a list or grid
public final class ContactItem implements Serializable{
	private static final long serialVersionUID = 1L;
    public static final int ITEM_TYPE_TITLE = 1;
    public static final int TYPE_MEMBER=4;
    
    public int userType;
    public int isCS;
    public String userId;
    public String phoneNumber;
    public String name;
    public String namePy;
    public char letters;
    public String lastNamePy;
    public String lastNameToNumber;
    public String nameToNumber;
    public String fll;
    public String raw_contact_id;

    /**
     * Defaults to 8 unless a caller assigns it.
     */
    public int index=8;
    
    public int memberFlag;
    
    public int itemType;
	public int numberType;

	public ContactItem(){}
	
	/**
	 * Title rows carry only the letter; name and number stay null.
	 */
	public ContactItem(char letters) {
		itemType = ContactItem.ITEM_TYPE_TITLE;
		this.letters = letters;
	}
	
	/**
	 * Fills number and types only; name stays null unless the four-argument form is used.
	 */
	public ContactItem(String phoneNumber, int userType, int numberType) {
		this.phoneNumber = phoneNumber;
		this.userType = userType;
		this.numberType = numberType;
	}
	public ContactItem(String phoneNumber, int userType, int numberType,String name) {
		this.phoneNumber = phoneNumber;
		this.userType = userType;
		this.numberType = numberType;
		this.name=name;
	}
	
	public ContactItem(String name, int userType, String userId, int itemType, char letters,String firstLetters,byte[] userImage) {
		super();
		this.name = name;
		this.userType = userType;
		this.userId = userId;
		this.itemType = itemType;
		this.letters = letters;
		this.fll=firstLetters;
		this.userImage = userImage;
	}
	
	public ContactItem(String name, int userType, String userId, int itemType, char letters,String firstLetters) {
		super();
		this.name = name;
		this.userType = userType;
		this.userId = userId;
		this.itemType = itemType;
		this.letters = letters;
		this.fll=firstLetters;
	}

	public ContactItem(String userId, String name, String phoneNumber,String fll) {
		super();
		this.userId = userId;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.fll=fll;
	}

    /**
     * Defaults to 10 unless a caller assigns it.
     */
    public int matchIndex=10;
    public byte[] userImage;
    public String input;
    public String textName;
    public String textLastName;
    public String belongArea;
    public String textNumber;
    public Map<String, String> lastNames;
    public Map<String, String> names;
	
	public void setLetters(char letters) {
		this.letters = letters;
	}
	
	/**
	 * Returns the phone number, so string-based views show the number, or "null" for title rows.
	 */
	public String toString() {
		return phoneNumber;
	}
    
}
