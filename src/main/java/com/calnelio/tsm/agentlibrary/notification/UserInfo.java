/*
 * Holds the five values shown with a notification: title, text, logo bitmap, instance AID and SO
 * ID. They are plain mutable fields with a getter and setter each. The copy constructor copies
 * each reference, so the copy shares the same Bitmap and String objects as its source. isEmpty is
 * true only while all five fields are still null, which is the state right after the no-argument
 * constructor.
 */
package com.calnelio.tsm.agentlibrary.notification;

import android.graphics.Bitmap;

/** Contains the user information */
public class UserInfo
{
	private String text	= null;
	private String title	= null;
	private Bitmap logo	= null;
	private String instanceAID	= null;
	private String soID	= null;

	public UserInfo()
	{
	}
	
	/**
	 * Copy constructor
	 * @param aUserInfo
	 */
	public UserInfo(UserInfo aUserInfo)
	{
		// A null argument throws NullPointerException here. Later setters on either object don't
		// affect the other, but both point at the same Bitmap instance.
		this.title = aUserInfo.title;
		this.text = aUserInfo.text;
		this.logo = aUserInfo.logo;
		this.instanceAID = aUserInfo.instanceAID;
		this.soID = aUserInfo.soID;
	}

	/** Gets the instance AID of the secure element
	 * @return hexa AID
	 */
	public String getInstanceAID()
	{
		return instanceAID;
	}

	/** Gets the logo to be displayed to the user
	 * @return the logo
	 */
	public Bitmap getLogo()
	{
		return logo;
	}

	/** Gets the ID of the secure element
	 * @return String SO ID
	 */
	public String getSoID()
	{
		return soID;
	}

	/** Gets the text to be displayed to the user
	 * @return String notification text to be displayed to the user
	 */
	public String getText()
	{
		return text;
	}

	/** Gets the title of the notification
	 * @return String notification title
	 */
	public String getTitle()
	{
		return title;
	}

	/** This method checks if object is empty or not
	 * @return - true if empty, false if not empty
	 */
	public boolean isEmpty()
	{
		// An empty string counts as set, so an object whose text is "" is not empty.
		return (text == null) && (title == null) && (instanceAID == null) && (soID == null) && (logo == null);
	}

	/** Sets the instance AID of the secure element
	 * @param aInstanceAID hexa AID of the SE
	 */
	public void setInstanceAID(String aInstanceAID)
	{
		instanceAID = aInstanceAID;
	}

	/** Sets the logo to be displayed to the user
	 * @param aLogo bitmap to be displayed to the user
	 */
	public void setLogo(Bitmap aLogo)
	{
		logo = aLogo;
	}

	/** Sets the ID of the secure element
	 * @param aSoID SO ID
	 */
	public void setSoID(String aSoID)
	{
		soID = aSoID;
	}

	/** Sets the text to be displayed to the user
	 * @param aText text to be displayed to the user
	 */
	public void setText(String aText)
	{
		text = aText;
	}

	/** Sets the title of the notification
	 * @param aTitle  notification title
	 */
	public void setTitle(String aTitle)
	{
		title = aTitle;
	}
}
