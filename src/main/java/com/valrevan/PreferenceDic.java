package com.valrevan;

/**
 * Names the SharedPreferences files (the PREFS_Category values) and the keys stored in them, so
 * every reader and writer of a value uses the same string. Shown use puts FBID, the new-version
 * notice, news and policy keys in UserInfo and the BG_Image keys in EntryPoint; WeightPlan has no
 * keys of its own here.
 */
public interface PreferenceDic {

	// -----------------------------------------------------------------------------------------------------
	public static final String PREFS_Category_User = "UserInfo";
	// -----------------------------------------------------------------------------------------------------
	public static final String PREFS_Key_User_UUID = "useruuid";
	/**
	 * Read by FinelyMeReceiver and broadcast to requesting apps.
	 */
	public static final String PREFS_Key_User_FBID = "fbid";
	public static final String PREFS_Key_User_FB_Response = "fbresponse";
	/**
	 * Int holding -1 or the versionCode written by NewVersionNotice.
	 */
	public static final String PREFS_Key_User_newversion_notice = "newversionnotice";
	/**
	 * Holds the CreateDate of the last news opened in NewsBoard.
	 */
	public static final String PREFS_Key_User_news_key = "newsboard.key";
	public static final String PREFS_Key_WeightPlan_DeadLine = "plan.deadline";
	public static final String PREFS_Key_WeightPlan_isUpdating = "is_re_created";
	public static final String PREFS_Key_WeightPlan_isCreated = "is_created";
	public static final String PREFS_Key_User_FavoriteFood_Count = "favfoodcount";
	public static final String PREFS_Key_User_FavoriteExercise_Count = "favexercisecount";
	/**
	 * Boolean set to true by ServicePolicy once the user agrees.
	 */
	public static final String PREFS_Key_User_agree_service_policy = "agreepolicy";
	
	public static final String PREFS_Key_FinelyMe_Notice = "finely.me notice";
	
	
	// -----------------------------------------------------------------------------------------------------
	public static final String PREFS_Category_Food_Tags = "foodTags";
	// -----------------------------------------------------------------------------------------------------
	public static final String PREFS_Key_Food_Group = "foodGroup";
	public static final String PREFS_Key_Food_Children = "foodChildren";
	
	public static final String PREFS_Category_EncourageMsg = "EncourageMsg";
	public static final String PREFS_Key_EncourageMsg_LS_num = "LS_Num";
	public static final String PREFS_Key_EncourageMsg_SelfDefine_Desc = "Self_Eng_Desc";
	public static final String PREFS_Key_EncourageMsg_SelfDefine_num = "Self_Eng_Num";
	
	public static final String PREFS_Category_WeightPlan = "WeightPlan";
	
	/**
	 * File HomeBGImageConfirm writes the home background choice to.
	 */
	public static final String PREFS_Category_EntryPoint = "EntryPoint";	
	public static final String PREFS_Key_BG_Image_isFromGallary = "isfromgallary";
	/**
	 * Also the intent extra name that carries the file path into HomeBGImageConfirm.
	 */
	public static final String PREFS_Key_BG_Image_filepath = "bgimagepath";
	public static final String PREFS_Key_BG_Image_id = "bgimageid";
	/**
	 * Float angle in degrees, a multiple of 90 from -270 to 270.
	 */
	public static final String PREFS_Key_BG_Image_rotate = "bgimagerotate";
}
