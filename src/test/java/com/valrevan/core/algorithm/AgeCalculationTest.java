/*
 * Checks that age in whole years changes exactly on the birthday, both from a year, month and day
 * and from epoch millis read in the default zone; one test changes that zone and restoreZone puts
 * it back after each test.
 */
package com.valrevan.core.algorithm;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeCalculationTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The date dayOffset days from today, 40 years back; 40 is a multiple of 4, so Feb 29 stays. */
	private static Calendar fortyYearsBack(int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, dayOffset);
		// The calendar is built in the default zone at call time, so a test must set the zone
		// before it calls this.
		return new GregorianCalendar(c.get(Calendar.YEAR) - 40, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void ageTurnsOnTheBirthday() {
		for (int offset = -1; offset <= 1; offset++) {
			Calendar b = fortyYearsBack(offset);
			// Offsets -1 and 0 put the birthday at yesterday or today, so the age is 40; offset 1
			// puts it at tomorrow, so the age is 39.
			assertEquals(offset > 0 ? 39 : 40, AgeCalculation.calculateAgeYears(
					b.get(Calendar.YEAR), b.get(Calendar.MONTH), b.get(Calendar.DAY_OF_MONTH)));
		}
	}

	@Test
	public void birthDateMillisAreReadInTheLocalZone() {
		// 00:30 in Taipei is still the previous day in UTC
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		Calendar b = fortyYearsBack(1);
		b.set(Calendar.MINUTE, 30);
		assertEquals(39, AgeCalculation.calculateAgeYears(b.getTimeInMillis()));
	}
}
