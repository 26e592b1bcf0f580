package com.alroza.flipplanet.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * A sound clip of the tool box: its sound file and its icon, shaped like ImageObject. Unknown JSON
 * fields are skipped on read, so stored records with extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundClip {

	/**
	 * Possible values for origin, which is otherwise a free string that starts empty.
	 */
	public static String MY_CREATED = "MY_CREATED";
	public static String STOCK = "STOCK";

	public String creatorName = "";
	public Calendar createTime = Calendar.getInstance();
	public Calendar postTime = null;
	public String imageFileID = "", soundFileID = "";
	public long price = 0;
	public int rankPriority = 0;
	public int queryScore = 0;
	public String ID = "";
	public String name = "";
	public boolean published = false;
	public String origin = "";
	public LinkedHashMap<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	//path stuff
	public String iconPath = "";
	public String soundPath = "";
	public String externalStorageDirectory = "";

}
