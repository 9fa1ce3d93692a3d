package com.valrevan.diary;

import com.valrevan.core.database.AWS_SDBConst;

/**
 * First tab of DiaryExerciseHome: the exercise categories. Samba_Tags item Exercise holds one
 * attribute per group, its values being the tags. A tapped tag opens DiaryExerciseSearchResult
 * with it.
 */
public class DiaryExerciseCategoriesTab extends DiaryMealCategoriesTab {
	public static final String Intent_Key_Tag = "diary_exercise_category_tag";

	public DiaryExerciseCategoriesTab() {
		super(AWS_SDBConst.Item_SambaTags_Exercise, Intent_Key_Tag, DiaryExerciseSearchResult.class);
	}
}
