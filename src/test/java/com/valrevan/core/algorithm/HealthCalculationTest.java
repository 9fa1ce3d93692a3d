/*
 * Checks the body-measure formulas against hand-worked figures: BMI, BMR and REE by sex and unit,
 * the lifestyle factor, the calorie change a weight goal needs, plan target weight, body-fat bands
 * and unit conversion. Asserts with a delta of 0 rely on the code rounding to two decimals, and E
 * covers results that are not rounded.
 */
package com.valrevan.core.algorithm;

import static com.valrevan.core.algorithm.WeightStatus.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HealthCalculationTest {

	private static final double E = 1e-6;

	@Test
	public void bmiInBothUnitSystemsAndItsBands() {
		// 70 / 1.75² = 22.857, kept to two decimals as 22.86.
		assertEquals(22.86, BMI.caculate(WeightUnit.Kilogram, 70, HeightUnit.Centimeter, 175), 0);
		// 100 lb = 45.359237 kg, 5 ft = 152.4 cm: 45.359237 / 1.524² = 19.5297
		assertEquals(19.53, BMI.caculate(WeightUnit.Pound, 100, HeightUnit.Foot, 5), 0);
		// Band edges: under 18.5 is Thin, 18.5 up to under 22.9 is Health, and 22.9 and up is
		// Heavy; NaN falls in no band and gives null.
		assertEquals(Thin, BMI.isHealth(18.49));
		assertEquals(Health, BMI.isHealth(18.5));
		assertEquals(Health, BMI.isHealth(22.89));
		assertEquals(Heavy, BMI.isHealth(22.9));
		assertNull(BMI.isHealth(Double.NaN));
	}

	@Test
	public void bmrAndReeBySexStoredAsInt() {
		Sex male = Sex.valueOf(1), female = Sex.valueOf(0);
		// Male, 70 kg, 175 cm, age 30: BMR is 66 + 13.7×70 + 5×175 - 6.8×30 = 1696, and REE is 700
		// + 1093.75 - 150 + 5 = 1648.75.
		assertEquals(1696, BMR.caculate(male, 30, WeightUnit.Kilogram, 70, HeightUnit.Centimeter, 175), E);
		assertEquals(1648.75, REE.caculate(male, 30, WeightUnit.Kilogram, 70, HeightUnit.Centimeter, 175), E);
		// 576 + 288 - 141 + 655; 600 + 1000 - 150 - 161
		assertEquals(1378, BMR.caculate(female, 30, WeightUnit.Kilogram, 60, HeightUnit.Centimeter, 160), E);
		assertEquals(1289, REE.caculate(female, 30, WeightUnit.Kilogram, 60, HeightUnit.Centimeter, 160), E);
		// 100 lb, 5 ft: 621.4215469 + 762 - 204 + 66; 453.59237 + 952.5 - 150 + 5
		assertEquals(1245.4215469, BMR.caculate(male, 30, WeightUnit.Pound, 100, HeightUnit.Foot, 5), E);
		assertEquals(1261.09237, REE.caculate(male, 30, WeightUnit.Pound, 100, HeightUnit.Foot, 5), E);
		assertNull(Sex.valueOf(2));
		// A null sex, which Sex.valueOf(2) returns, yields 0 from both formulas rather than an
		// exception.
		assertEquals(0, BMR.caculate(null, 30, WeightUnit.Kilogram, 70, HeightUnit.Centimeter, 175), 0);
		assertEquals(0, REE.caculate(null, 30, WeightUnit.Kilogram, 70, HeightUnit.Centimeter, 175), 0);
	}

	@Test
	public void dailyRequiredByLifestyle() {
		// Lifestyle indexes 0 to 4 scale by 1.2, 1.375, 1.55, 1.725 and 1.9; the out-of-range
		// indexes 5 and -1 both get 1.375.
		double[] expected = {1200, 1375, 1550, 1725, 1900};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], DailyRequiredCalorie.caculate(1000, i), E);
		assertEquals(1375, DailyRequiredCalorie.caculate(1000, 5), E);
		assertEquals(1375, DailyRequiredCalorie.caculate(1000, -1), E);
		assertEquals(2628.8, DailyRequiredCalorie.caculate(1696, 2), E);
	}

	@Test
	public void dailySuggestedLossGainAndEdges() {
		// 5 kg × 7700 = 38500 over 100 days is 385 a day, subtracted when the first weight is the
		// lower one and added when it is the higher one; equal weights or 0 days leave 2000
		// unchanged.
		assertEquals(1615, DailySuggestedCalorie.caculate(2000, WeightUnit.Kilogram, 75, 80, 100), 0);
		assertEquals(2385, DailySuggestedCalorie.caculate(2000, WeightUnit.Kilogram, 80, 75, 100), 0);
		assertEquals(2000, DailySuggestedCalorie.caculate(2000, WeightUnit.Kilogram, 80, 80, 100), 0);
		assertEquals(2000, DailySuggestedCalorie.caculate(2000, WeightUnit.Kilogram, 75, 80, 0), 0);
		// 10 lb = 4.5359237 kg; × 7700 / 10 days = 3492.66
		assertEquals(-1492.66, DailySuggestedCalorie.caculate(2000, WeightUnit.Pound, 100, 110, 10), 0);
		// The total is the same whichever weight is larger, and the daily share is rounded: 38500
		// / 3 = 12833.33.
		assertEquals(38500, DailySuggestedCalorie.getTotalReuqiredAngelCal(WeightUnit.Kilogram, 75, 80), 0);
		assertEquals(38500, DailySuggestedCalorie.getTotalReuqiredAngelCal(WeightUnit.Kilogram, 80, 75), 0);
		assertEquals(385, DailySuggestedCalorie.getDailyRequiredAngelCal(WeightUnit.Kilogram, 80, 75, 100), 0);
		assertEquals(12833.33, DailySuggestedCalorie.getDailyRequiredAngelCal(WeightUnit.Kilogram, 75, 80, 3), 0);
	}

	@Test
	public void planTargetWeightRoundsHalfUp() {
		// The arguments are weight, days and weekly change: 7 days is one week, so the result is
		// 80 - 10 = 70, and 0 days changes nothing.
		assertEquals(70.0, PlanCreationSample.caculateTargetWeight(80, 7, 10), 0);
		assertEquals(80.0, PlanCreationSample.caculateTargetWeight(80, 0, 10), 0);
		// 2/7 = 0.29; × 5 = 1.45; 79.9 - 1.45 = 78.45, half up to 78.5
		assertEquals(78.5, PlanCreationSample.caculateTargetWeight(79.9, 2, 5), 0);
	}

	@Test
	public void planSuggestionUsesFirstDayBmrAndReeFloor() {
		// BMR(70 kg) 1696 × 1.55 = 2628.8; 68 → 65 kg over 100 days takes 231 off: 2397.8
		assertEquals(2398, PlanCreationSample.caculateDailySuggestedCalorieForHealth(
				Sex.Male, 30, 175, 68, 2, 70, 65, 100), 0);
		try {
			// 60 → 55 kg over 38 days takes 1013.16 off: 1616, below the REE at 70 kg (1648.75),
			// not the one at 60 kg (1548.75)
			PlanCreationSample.caculateDailySuggestedCalorieForHealth(Sex.Male, 30, 175, 60, 2, 70, 55, 38);
			// Reached only if the suggestion below the REE is accepted instead of thrown.
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void bodyFatBandsByAgeAndSex() {
		// Age 30 gets lower bands than age 31 for both sexes, and a null sex gets the female
		// bands.
		check(Sex.Male, 30, 13, 14, 20, 21);
		check(Sex.Male, 31, 16, 17, 23, 24);
		check(Sex.Female, 30, 16, 17, 24, 25);
		check(Sex.Female, 31, 19, 20, 27, 28);
		check(null, 30, 16, 17, 24, 25);
	}

	/**
	 * The four values sit just outside and just inside each edge of the healthy range.
	 */
	private static void check(Sex s, int age, int thin, int low, int high, int heavy) {
		assertEquals(Thin, BodyFatRate.isHealth(s, age, thin));
		assertEquals(Health, BodyFatRate.isHealth(s, age, low));
		assertEquals(Health, BodyFatRate.isHealth(s, age, high));
		assertEquals(Heavy, BodyFatRate.isHealth(s, age, heavy));
	}

	@Test
	public void unitConversions() {
		// 5.75 × 30.48 = 175.26, and converting back gives 5.75 again.
		assertEquals(175.26, HeightUnit.Foot2Centimeter(5.75), 0);
		assertEquals(5.75, HeightUnit.Centimeter2Foot(175.26), 0);
		// 180 / 2.54 = 70.866 → 70.87; / 12 = 5.9058 → 5.91
		assertEquals(5.91, HeightUnit.Centimeter2Foot(180), 0);
		assertEquals(22.0462262, WeightUnit.Kilogram2Ponnd(10), 0);
		assertEquals(45.359237, WeightUnit.Pound2Kilogram(100), 0);
	}

	@Test
	public void divWithoutScaleKeepsTheFraction() {
		// MakePlan shows its weekly rate as Arith.div(progress, 10.0)
		assertEquals(0.5, Arith.div(5, 10.0), 0);
		assertEquals(1 / 3d, Arith.div(1, 3), 1e-9);
	}
}
