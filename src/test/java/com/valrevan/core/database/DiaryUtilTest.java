/*
 * Plain JUnit checks of DiaryUtil's day arithmetic in the default zone and of its two builders,
 * which wrap the JSON of a check-in and of a diary entry. One test changes the zone, and
 * restoreZone puts it back after each test.
 */
package com.valrevan.core.database;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class DiaryUtilTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void daysAreLocalCalendarDays() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Month 2 is March, since Calendar months start at 0.
		long noon = new GregorianCalendar(2021, 2, 13, 12, 0).getTimeInMillis();
		// clocks go forward on 14 March: noon to noon is 23 hours
		long next = DiaryUtil.getTomorrowInMillionSecond(noon);
		// Stepping is by calendar day, so across the clock change the next noon comes 23 hours
		// later, and taking yesterday from it gives the original noon back.
		assertEquals(noon + 23 * 3600000L, next);
		assertEquals(noon, (long) DiaryUtil.getYesterdayInMillionSecond(next));
		// A time of day is cut back to that day's local midnight.
		assertEquals(new GregorianCalendar(2021, 2, 14).getTimeInMillis(),
				(long) DiaryUtil.getDateInMillionSecond(new GregorianCalendar(2021, 2, 14, 15, 42).getTimeInMillis()));
		assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				(long) DiaryUtil.getTodayInMillionSecond());
	}

	@Test
	public void checkInBuilderWrapsTheItemAndPadsWeight() throws Exception {
		JSONObject item = new JSONObject();
		// The builder writes into the object it was given, under the keys weight and angelFund.
		DiaryUtil.DailyCheckInBuilder b = DiaryUtil.getDailyCheckInBuilder(item);
		assertNull(b.getWeight());
		assertNull(b.getSavedCal());
		b.addWeight("65");
		b.addSavedCal("385");
		assertEquals("65", item.get("weight"));
		assertEquals("385", item.get("angelFund"));
		// Reading pads "65" to "65.0" but leaves "7" and "65.5" as written.
		assertEquals("65.0", b.getWeight());
		b.addWeight("7");
		assertEquals("7", b.getWeight());
		b.addWeight("65.5");
		assertEquals("65.5", b.getWeight());
		assertEquals("385", b.getSavedCal());
	}

	@Test
	public void diaryBuilderReadsStoredKeysAndEncodesUtf8Json() throws Exception {
		assertEquals("e30=", DiaryUtil.getDiaryBuilder().getEncryptedJson());
		JSONObject stored = new JSONObject("{\"UUID\":\"u1\",\"Unit\":\"碗\",\"TotalCalorie\":\"280\","
				+ "\"Name\":\"牛肉麵\",\"Brand\":\"b\",\"PhotoURI\":\"p\",\"Amount\":\"1\"}");
		// The getters read the stored keys UUID, Unit, TotalCalorie, Name, Brand, PhotoURI and
		// Amount.
		DiaryUtil.DiaryBuilder b = DiaryUtil.getDiaryBuilder(stored);
		assertEquals("u1", b.getItemUUID());
		assertEquals("碗", b.getUnit());
		assertEquals("280", b.getTotalCalorie());
		assertEquals("牛肉麵", b.getName());
		assertEquals("b", b.getBrand());
		assertEquals("p", b.getPhotoURI());
		assertEquals("1", b.getAmount());
		DiaryUtil.DiaryBuilder fresh = DiaryUtil.getDiaryBuilder();
		assertNull(fresh.getName());
		fresh.addItemUUID("u1"); fresh.addUnit("碗"); fresh.addTotalCalorie("280"); fresh.addName("牛肉麵");
		fresh.addBrand("b"); fresh.addPhotoURI("p"); fresh.addAmount("1");
		// The encoding is Base64 of the JSON in UTF-8; decoding it gives back exactly the seven
		// keys, with the Chinese text intact.
		JSONObject decoded = new JSONObject(new String(Base64.decodeBase64(fresh.getEncryptedJson()), "UTF-8"));
		assertEquals(7, decoded.length());
		for (String key : new String[] {"UUID", "Unit", "TotalCalorie", "Name", "Brand", "PhotoURI", "Amount"})
			assertEquals(stored.get(key), decoded.get(key));
	}
}
