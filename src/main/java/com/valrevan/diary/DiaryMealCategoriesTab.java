/*
 * Loads one item of the Samba_Tags domain in the background and shows its attributes as an
 * expandable list. Each attribute name becomes a group with that name's values as children, and
 * every group is expanded. The no-argument constructor sets the screen up for food; the protected
 * one lets a subclass pick the item, extra key and search screen. groupData and childData are
 * filled only in onPostExecute.
 */
package com.valrevan.diary;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.amazonaws.services.simpledb.model.Attribute;
import com.valrevan.R;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.core.database.AWS_SDBConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * First tab of DiaryMealHome: the food categories. Samba_Tags item Food holds one attribute per
 * group, its values being the tags. A tapped tag opens DiaryMealSearchResult with it.
 * DiaryExerciseCategoriesTab does the same for exercises.
 */
public class DiaryMealCategoriesTab extends ExpandableListActivity {
	private static final String LOG_TAG = DiaryMealCategoriesTab.class.getSimpleName();
	public static final String Intent_Key_Tag = "diary_meal_hot_foods_tag";
	private static final String KEY = "name";

	/**
	 * Set by the constructor: the item to read, the extra key the tapped tag travels under, and
	 * the activity opened with it.
	 */
	private final String tagsItem;
	private final String tagKey;
	private final Class<?> searchResult;

	public DiaryMealCategoriesTab() {
		this(AWS_SDBConst.Item_SambaTags_Food, Intent_Key_Tag, DiaryMealSearchResult.class);
	}

	protected DiaryMealCategoriesTab(String tagsItem, String tagKey, Class<?> searchResult) {
		this.tagsItem = tagsItem;
		this.tagKey = tagKey;
		this.searchResult = searchResult;
	}

	/**
	 * Parallel lists: entry i of childData holds the children of group i. Every map keeps its text
	 * under KEY, which the adapter binds to text1.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TagFetchingTask().execute();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Intent intent = new Intent(this, searchResult);
		// childPosition indexes the group's tags in the order they came back.
		intent.putExtra(tagKey, childData.get(groupPosition).get(childPosition).get(KEY));
		startActivity(intent);
		return true;
	}

	private class TagFetchingTask extends AsyncTask<Void, Void, List<Attribute>> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DiaryMealCategoriesTab.this,
					getString(R.string.please_wait), getString(R.string.getting_data), true);
		}

		@Override
		protected List<Attribute> doInBackground(Void... params) {
			try {
				// On a SimpleDB error the dialog is shown and null is returned, which
				// onPostExecute treats as nothing to show.
				return SimpleDB.getAttributesToList(AWS_SDBConst.Domain_SambaTags, tagsItem);
			} catch (SimpleDBException e) {
				Log.e(LOG_TAG, "SimpleDBException", e);
				e.showErrorDialog(DiaryMealCategoriesTab.this);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Attribute> tags) {
			// Dismissed before the null check, so the dialog closes on failure too.
			progressDialog.dismiss();
			if (tags == null)
				return;
			// Groups keep the order in which their first tag comes back.
			Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
			// Attributes (Fruit, apple), (Meat, beef), (Fruit, pear) give group Fruit with apple
			// and pear, then Meat with beef. A repeated value becomes a repeated child.
			for (Attribute attr : tags) {
				if (!groups.containsKey(attr.getName()))
					groups.put(attr.getName(), new ArrayList<Map<String, String>>());
				Map<String, String> tag = new HashMap<String, String>();
				tag.put(KEY, attr.getValue());
				groups.get(attr.getName()).add(tag);
			}
			for (String name : groups.keySet()) {
				Map<String, String> group = new HashMap<String, String>();
				group.put(KEY, name);
				groupData.add(group);
				childData.add(groups.get(name));
			}
			setListAdapter(new SimpleExpandableListAdapter(DiaryMealCategoriesTab.this,
					groupData, android.R.layout.simple_expandable_list_item_1,
					new String[] { KEY }, new int[] { android.R.id.text1 },
					childData, android.R.layout.simple_list_item_1,
					new String[] { KEY }, new int[] { android.R.id.text1 }));
			// Every group opens at once, so the tags show without a tap.
			for (int i = 0; i < groupData.size(); i++)
				getExpandableListView().expandGroup(i);
		}
	}
}
