/*
 * Provides day arithmetic on epoch milliseconds using the default Calendar, in the default time
 * zone, and two wrappers that store string fields in a JSONObject under fixed keys. The wrappers
 * are built only through the static factory methods, whose constructors are package-private. A
 * JSONObject passed to a factory is wrapped, not copied, so setters change the caller's object.
 * Getters return null when a key is absent, because the JSONException from get is swallowed.
 */
package com.valrevan.core.database;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryUtil {
	
	public static DailyCheckInBuilder getDailyCheckInBuilder() {
		return new DailyCheckInBuilder();
	}
	
	public static DailyCheckInBuilder getDailyCheckInBuilder(JSONObject item) {
		return new DailyCheckInBuilder(item);
	}
	
	public static DiaryBuilder getDiaryBuilder() {
		return new DiaryBuilder();
	}
	
	public static DiaryBuilder getDiaryBuilder(JSONObject diaryItem) {
		return new DiaryBuilder(diaryItem);
	}
	
	/**
	 * Calendar.add moves one calendar day and keeps the time of day, rolling over months and
	 * years, e.g. Jan 31 14:00 becomes Feb 1 14:00. Across a daylight-saving change the difference
	 * is not exactly 86400000 ms.
	 */
	public static Long getTomorrowInMillionSecond(long today) {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today);
		c.add(Calendar.DATE, 1);
		return c.getTimeInMillis();
	}
	
	public static Long getYesterdayInMillionSecond(long today) {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today);
		c.add(Calendar.DATE, -1);
		return c.getTimeInMillis();
	}
	
	/**
	 * clear() wipes every field, including hour, minute, second and millisecond, so only the date
	 * is set again; e.g. Mar 5 15:42 local gives Mar 5 00:00 local.
	 */
	public static Long getTodayInMillionSecond() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
	
		c.clear();
	    c.set(Calendar.YEAR, mYear);
	    c.set(Calendar.MONTH, mMonth);
	    c.set(Calendar.DAY_OF_MONTH, mDay);
	    return c.getTimeInMillis();
	}
	
	/**
	 * The value is read as milliseconds since the epoch. Returns local midnight of that day.
	 */
	public static Long getDateInMillionSecond(long dateInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateInMillis);
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		c.clear();
	    c.set(Calendar.YEAR, mYear);
	    c.set(Calendar.MONTH, mMonth);
	    c.set(Calendar.DAY_OF_MONTH, mDay);
	    return c.getTimeInMillis();
	}
	
	public static class DailyCheckInBuilder {
		
		/**
		 * Saved calories are stored under the angelFund key, so addSavedCal and getSavedCal use
		 * this field, not a calorie-named one.
		 */
		public static final String Field_AngelFund = "angelFund";
		public static final String Field_Weight = "weight";
		
		DailyCheckInBuilder() {
			checkInItem = new JSONObject();
		}
		
		DailyCheckInBuilder(JSONObject checkIn) {
			this.checkInItem = checkIn;
		}
		
		private JSONObject checkInItem;
		
		public void setCheckInItem(JSONObject item) {
			checkInItem = item;
		}
		
		/**
		 * put with a constant key does not throw in practice; with org.json, a null weight removes
		 * the key instead of storing null.
		 */
		public void addWeight(String weight) {
			try {
				checkInItem.put(Field_Weight, weight);
			} catch (JSONException e) {
			}
		}
		
		/**
		 * A value that is present but not a String throws ClassCastException, which is not caught
		 * here. Examples: "65" becomes "65.0", "65.5" stays as is, and the single character "5"
		 * stays "5" because of the length check.
		 */
		public String getWeight() {
			String weight = null;
			try {
				weight = (String) checkInItem.get(Field_Weight);
				if (!weight.contains(".") && weight.length() > 1) {
					weight = weight + ".0";
				}
			} catch (JSONException e) {
			}
			return weight;
		}
		public void addSavedCal(String savedCal) {
			try {
				checkInItem.put(Field_AngelFund, savedCal);
			} catch (JSONException e) {
			} 
		}
		
		public String getSavedCal() {
			String angelFund = null;
			try {
				angelFund = (String) checkInItem.get(Field_AngelFund);
			} catch (JSONException e) {
			} 
			return angelFund;
		}
		
		public JSONObject getCheckInItem() {
			return checkInItem;
		}
		
	}
	
	public static class DiaryBuilder {
		
		public static final String Field_UUID = "UUID";
		public static final String Field_Unit = "Unit";
		public static final String Field_TotalCalorie = "TotalCalorie";
		public static final String Field_Name = "Name";
		public static final String Field_Brand = "Brand";
		public static final String Field_PhotoURI = "PhotoURI";
		public static final String Field_Amount = "Amount";
		
		DiaryBuilder() {
			diaryItems = new JSONObject();
		}
		
		DiaryBuilder(JSONObject diaryItem) {
			this.diaryItems = diaryItem;
		}
		
		private JSONObject diaryItems;
		
		public void addUnit(String unit) {
			try {
				diaryItems.put(Field_Unit, unit);
			} catch (JSONException e) {
			}
		}
		
		public String getUnit() {
			String unit = null;
			try {
				unit = (String) diaryItems.get(Field_Unit);
			} catch (JSONException e) {
			}
			return unit;
		}
		
		public void addItemUUID(String UUID) {
			try {
				diaryItems.put(Field_UUID, UUID);
			} catch (JSONException e) {
			}
		}
		
		public String getItemUUID() {
			String UUID = null;
			try {
				UUID = (String) diaryItems.get(Field_UUID);
			} catch (JSONException e) {
			}
			return UUID;
		}
		
		public void addBrand(String brand) {
			try {
				diaryItems.put(Field_Brand, brand);
			} catch (JSONException e) {
			}
		}
		
		public String getBrand() {
			String brand = null;
			try {
				brand = (String) diaryItems.get(Field_Brand);
			} catch (JSONException e) {
			}
			return brand;
		}
		
		public void addName(String name) {
			try {
				diaryItems.put(Field_Name, name);
			} catch (JSONException e) {
			}
		}
		
		public String getName() {
			String name = null;
			try {
				name = (String) diaryItems.get(Field_Name);
			} catch (JSONException e) {
			}
			return name;
		}
		
		public void addPhotoURI(String photoURI) {
			try {
				diaryItems.put(Field_PhotoURI, photoURI);
			} catch (JSONException e) {
			}
		}
		
		public String getPhotoURI() {
			String photoURI = null;
			try {
				photoURI = (String) diaryItems.get(Field_PhotoURI);
			} catch (JSONException e) {
			}
			return photoURI;
		}
		
		public void addTotalCalorie(String totalCalorie) {
			try {
				diaryItems.put(Field_TotalCalorie, totalCalorie);
			} catch (JSONException e) {
			}
		}
		
		public String getTotalCalorie() {
			String totalCalorie = null;
			try {
				totalCalorie = (String) diaryItems.get(Field_TotalCalorie);
			} catch (JSONException e) {
			}
			return totalCalorie;
		}
		
		public void addAmount(String amount) {
			try {
				diaryItems.put(Field_Amount, amount);
			} catch (JSONException e) {
			}
		}
		
		public String getAmount() {
			String amount = null;
			try {
				amount = (String) diaryItems.get(Field_Amount);
			} catch (JSONException e) {
			}
			return amount;
		}
		
		public JSONObject getDiaryItems() {
			return diaryItems;
		}
		
		/**
		 * Despite the method name, the result is only Base64 of the JSON text's UTF-8 bytes, so
		 * decoding Base64 and reading it as UTF-8 restores the JSON.
		 */
		public String getEncryptedJson() throws UnsupportedEncodingException {
			return new String(Base64.encodeBase64(diaryItems.toString().getBytes("UTF-8")),"UTF-8");
		}
	}
	
}
