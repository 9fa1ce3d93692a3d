/*
 * Holds the SimpleDB domain, item and attribute names, and a few attribute values, that the
 * database code uses. Queries, results and intent extras stay consistent only while all code
 * refers to these constants instead of literals.
 */
package com.valrevan.core.database;

/**
 * AWS SimpleDB specific Domain, Item, and Attribute names/values
 */
public class AWS_SDBConst {
	
	/**
	 * The User domain is the one queried by IMSI when looking up a user's IDs.
	 */
	public final static String Domain_User = "User";
	public final static String Domain_SambaFood = "Samba_Food";
	public final static String Domain_SambaFood_User = "Samba_Food_User";
	public final static String Domain_SambaExercise = "Samba_Exercise";
	public final static String Domain_SambaExercise_User = "Samba_Exercise_User";
	public final static String Domain_SambaDiary = "Samba_Diary";
	public final static String	Domain_SambaPlans = "Samba_Plans";
	public final static String Domain_SambaPlanDetail = "Samba_PlanDetail";
	public final static String Domain_SambaTags = "Samba_Tags";
	public final static String Domain_SambaMyFavorite = "Samba_My_Favorite";
	public final static String Domain_App2UserEvents = "App2UserEvents";
	
	/**
	 * These are attribute values rather than names: the Source attribute of food and exercise
	 * entries holds one of them, and both kinds use the same two strings.
	 */
	public final static String AttrValue_SambaFood_Source_User = "user";
	public final static String AttrValue_SambaFood_Source_Samba = "samba";

	public final static String AttrValue_SambaExercise_Source_User = "user";
	public final static String AttrValue_SambaExercise_Source_Samba = "samba";
	
	/**
	 * Equal to the extra key AWSIntentService uses for the user UUID, so that key and this item
	 * name must change together.
	 */
	public final static String Item_UserUUID = "userUUID";
	public final static String Item_SambaTags_Exercise = "Exercise";
	public final static String Item_SambaTags_Food = "Food";
	public final static String Item_Samba = "samba";
	public final static String Item_FB = "FB";
	/**
	 * Each suffix starts with an underscore and is not a full item name by itself.
	 */
	public final static String Item_Suffix_PlanInfo = "_PlanInfo";
	public final static String Item_Suffix_WeightHistory = "_WeightHistory";
	public final static String Item_Suffix_Diaries ="_Diaries";

	public final static String Attr_Created_Date = "Created_Date";
	public final static String Attr_Execution_Days = "Execution_Days";
	public final static String Attr_Email = "Email";
	public final static String Attr_Name = "Name";
	public final static String Attr_Age = "Age";
	public final static String Attr_BirthdayInMillion = "BirthdayInMillion";
	public final static String Attr_Weight = "Weight";
	public final static String Attr_Target_Weight = "Target_Weight";
	public final static String Attr_FirstDay_Weight = "FirstDay_Weight";
	public final static String Attr_Height = "Height";
	public final static String Attr_Birthday = "Birthday";
	public final static String Attr_Lifestyle = "Lifestyle";
	public final static String Attr_Sex = "Sex";
	public final static String Attr_ModifiedTime = "ModifiedTime";
	/**
	 * The AWSIntentService news-board broadcast uses these names both to read the result map and
	 * as its extra keys.
	 */
	public final static String Attr_App2UserEvents_VersionCode = "VersionCode";
	public final static String Attr_App2UserEvents_CreateDate = "CreateDate";
	public final static String Attr_App2UserEvents_CurrentMessage = "CurrentMessage";
	public final static String Attr_App2UserEvents_MarketPkgSearch = "MarketPkgSearch";
	public final static String Attr_CurrentPlan = "CurrentPlan";
	/**
	 * Unlike the other attribute names this one is lower case; SimpleDB attribute names are
	 * case-sensitive, so the exact spelling matters.
	 */
	public final static String Attr_Plan_Type = "plan_type";
	
	/**
	 * FB_ID, Samba_ID and IMSI match the extra keys and the query attribute in AWSIntentService's
	 * user lookup.
	 */
	public final static String Attr_FB_ID = "FB_ID";
	public final static String Attr_Samba_ID = "Samba_ID";
	public final static String Attr_First_name = "First_name";
	public final static String Attr_Last_name = "Last_name";
	public final static String Attr_Link = "Link";
	public final static String Attr_IMSI = "IMSI";
	
	/**
	 * One attribute name per meal slot, plus Blog and Exercise, in the Samba_Diary domain.
	 */
	public final static String Attr_SambaDiary_Afternoontea = "Afternoontea";
	public final static String Attr_SambaDiary_Blog = "Blog";
	public final static String Attr_SambaDiary_Breakfast = "Breakfast";
	public final static String Attr_SambaDiary_Dinner = "Dinner";
	public final static String Attr_SambaDiary_Exercise = "Exercise";
	public final static String Attr_SambaDiary_Lunch = "Lunch";
	public final static String Attr_SambaDiary_Nightsnack = "Nightsnack";
	public final static String Attr_SambaDiary_Snack = "Snack";
	
	/**
	 * These share their strings with the tag item names and the diary Exercise attribute; SimpleDB
	 * attribute names only need to be unique within an item, so the reuse does not clash.
	 */
	public final static String Attr_SambaMyFavorite_Exercise = "Exercise";
	public final static String Attr_SambaMyFavorite_Food = "Food";
	
	/**
	 * The exercise and food attribute sets use identical strings and differ only in which domain
	 * they are read from.
	 */
	public final static String Attr_SambaExercise_Name = "Name";
	public final static String Attr_SambaExercise_AmountUnitCalorie = "AmountUnitCalorie";
	public final static String Attr_SambaExercise_Unit = "Unit";
	public final static String Attr_SambaExercise_Rating = "Rating";
	public final static String Attr_SambaExercise_Brand = "Brand";
	public final static String Attr_SambaExercise_Tags = "Tags";
	public final static String Attr_SambaExercise_PhotoURI = "PhotoURI";
	public final static String Attr_SambaExercise_Amount= "Amount";
	public final static String Attr_SambaExercise_Source= "Source";
	public final static String Attr_SambaExercise_UserUUID= "UserUUID";
	
	public final static String Attr_SambaFood_Name = "Name";
	public final static String Attr_SambaFood_AmountUnitCalorie = "AmountUnitCalorie";
	public final static String Attr_SambaFood_Unit = "Unit";
	public final static String Attr_SambaFood_Rating = "Rating";
	public final static String Attr_SambaFood_Brand = "Brand";
	public final static String Attr_SambaFood_Tags = "Tags";
	public final static String Attr_SambaFood_PhotoURI = "PhotoURI";
	public final static String Attr_SambaFood_Amount= "Amount";
	public final static String Attr_SambaFood_Source= "Source";
	public final static String Attr_SambaFood_UserUUID= "UserUUID";
}
