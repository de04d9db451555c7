/*
 * Checks the timetable engine's rules through its singletons directly, without the screens. A date
 * range splits into one CalendarBucket per month, with months counted from zero as in Calendar. A
 * bucket is stale until a recent state without an error is recorded, and it goes stale again after
 * an error, after expiry or after clearData. A bucket's range covers its whole month, while the
 * startup range is widened to whole weeks. Calendar picks carry over when the calendar list is
 * updated. The singletons hold state for the whole process, so clearEngine undoes each test's
 * changes, and startOfWeek is captured before any test changes it.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketExtensionsKt;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil;
import com.pelnobex.campusm.util.timetable.bucket.CalendarState;
import com.pelnobex.campusm.util.timetable.bucket.CalendarStateError;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.main.CalendarCache;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtil;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/** The rules the timetable engine rests on: month buckets and their staleness, ranges, the calendars picked. */
@RunWith(RobolectricTestRunner.class)
public class TimetableRulesTest {
	/**
	 * JUnit builds a new instance for each test, so this holds the value from before that test
	 * ran.
	 */
	private final int startOfWeek = TTCalendarUtil.INSTANCE.getStartOfWeek();

	@After
	public void clearEngine() {
		TTCalendarUtil.INSTANCE.setStartOfWeek(startOfWeek);
		// Drops the EVT events and then all bucket state and calendar picks, so nothing from one
		// test reaches the next.
		TTDataSelector.INSTANCE.clearData(Launcher.app(), Collections.singletonList("EVT"));
		TTStateManager.INSTANCE.clearData(Launcher.app());
	}

	private static Calendar at(String dateTime) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
		return calendar;
	}

	private static String text(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
	}

	@Test
	public void monthsAreBucketsWhichGoStaleByTimeErrorsOrAClear() throws Exception {
		// From 20 December 2023 to 3 February 2024 the range touches month 11 of 2023 and months 0
		// and 1 of 2024: three buckets, in that order.
		assertEquals(Arrays.asList(new CalendarBucket(2023, 11), new CalendarBucket(2024, 0), new CalendarBucket(2024, 1)),
				new ArrayList<>(CalendarBucketUtil.INSTANCE.getBucketsInRange(at("2023-12-20 10:00:00"), at("2024-02-03 10:00:00"))));
		// A start after the end gives no buckets rather than an error.
		assertTrue(CalendarBucketUtil.INSTANCE.getBucketsInRange(at("2024-02-03 10:00:00"), at("2024-01-03 10:00:00")).isEmpty());

		CalendarBucket bucket = new CalendarBucket(2030, 5);
		assertTrue("never fetched", CalendarBucketExtensionsKt.isStale(bucket));
		long now = System.currentTimeMillis();
		// Each case records a state and then marks the bucket not stale; in the failed and expired
		// cases isStale still reports true, so the recorded error or age outweighs the mark.
		TTStateManager.INSTANCE.updateState(bucket, "EVT", new CalendarState(null, now, false));
		TTStateManager.INSTANCE.markBucketNotStale(bucket);
		assertFalse("fetched now", CalendarBucketExtensionsKt.isStale(bucket));

		TTStateManager.INSTANCE.updateState(bucket, "EVT", new CalendarState(new CalendarStateError(now, "down"), now, false));
		TTStateManager.INSTANCE.markBucketNotStale(bucket);
		assertTrue("failed", CalendarBucketExtensionsKt.isStale(bucket));

		// The fetch time is set one second past the default update frequency, so the state counts
		// as expired.
		long frequency = TTStateManager.INSTANCE.getUpdateFrequency(null);
		TTStateManager.INSTANCE.updateState(bucket, "EVT", new CalendarState(null, now - frequency - 1000, false));
		TTStateManager.INSTANCE.markBucketNotStale(bucket);
		assertTrue("expired", CalendarBucketExtensionsKt.isStale(bucket));

		TTStateManager.INSTANCE.updateState(bucket, "EVT", new CalendarState(null, now, false));
		TTStateManager.INSTANCE.markBucketNotStale(bucket);
		// clearData drops both the state and the mark, so the bucket reads as never fetched.
		TTStateManager.INSTANCE.clearData(Launcher.app());
		assertTrue("cleared", CalendarBucketExtensionsKt.isStale(bucket));
	}

	@Test
	public void rangesRunFromMonthStartToMonthEndAndKeepEventsAtTheirEdges() throws Exception {
		// For every month of 2024 the range starts on the 1st at midnight and ends on the month's
		// last day at 23:59:59.
		for (int month = 0; month < 12; month++) {
			CalendarBucket bucket = new CalendarBucket(2024, month);
			Calendar start = CalendarBucketExtensionsKt.getRangeStart(bucket);
			Calendar end = CalendarBucketExtensionsKt.getRangeEnd(bucket);
			assertEquals(String.format("2024-%02d-01 00:00:00", month + 1), text(start));
			// substring(0, 8) keeps "2024-MM-", and the day count comes from getActualMaximum, so
			// months of 28 to 31 days are all checked.
			assertEquals(text(start).substring(0, 8) + start.getActualMaximum(Calendar.DAY_OF_MONTH) + " 23:59:59", text(end));
		}
		// 2024 is a leap year, so February's range ends on the 29th.
		assertEquals("2024-02-29 23:59:59", text(CalendarBucketExtensionsKt.getRangeEnd(new CalendarBucket(2024, 1))));

		TTCalendarUtil.INSTANCE.setStartOfWeek(Calendar.MONDAY);
		// With weeks starting on Monday, 31 January 2024 gives a range from Monday 27 November
		// 2023 (the week holding 1 December) to Sunday 3 March 2024 (the week holding 29
		// February): the previous, current and next month, widened to whole weeks.
		Pair<Calendar, Calendar> startup = TTCalendarUtilKt.getStartupRange(at("2024-01-31 12:00:00"));
		assertEquals("2023-11-27 00:00:00", text(startup.getFirst()));
		assertEquals("2024-03-03 23:59:59", text(startup.getSecond()));

		CalendarItem first = new CalendarItem();
		first.setCalendarName("EVT");
		first.setStart(at("2024-02-01 00:00:00").getTime());
		first.setEnd(at("2024-02-02 00:00:00").getTime());
		// The event starts at the first instant of February and ends a day later. It is stored
		// with a January-to-March range, and it is found in February's bucket but not in
		// January's, so an event at a month's edge belongs to the month it starts in.
		TTDataSelector.INSTANCE.addEventsForCalTypeAndRange(Collections.singletonList(first), "EVT",
				at("2024-01-01 00:00:00"), at("2024-03-31 23:59:59"));
		assertEquals(Collections.singletonList(first), new ArrayList<>(TTDataSelector.INSTANCE.getEventsInBucket(new CalendarBucket(2024, 1))));
		assertTrue(TTDataSelector.INSTANCE.getEventsInBucket(new CalendarBucket(2024, 0)).isEmpty());
	}

	@Test
	public void newCalendarsStartPickedAndThePicksSurviveAnUpdateOfTheCalendars() {
		cmApp app = Launcher.app();
		// Calendars seen for the first time start picked.
		TTStateManager.INSTANCE.updateState(Arrays.asList(new CalendarCache("EVT", "Campus events"), new CalendarCache("TOUR", "Campus tours")), app);
		assertEquals(Arrays.asList("EVT", "TOUR"), sorted(TTStateManager.INSTANCE.getSelectedCalTypes()));

		// UNKNOWN is not a known calendar, so it is dropped, and TOUR becomes unpicked.
		TTStateManager.INSTANCE.setSelectedCalTypes(Arrays.asList("EVT", "UNKNOWN"));
		assertEquals(Collections.singletonList("EVT"), TTStateManager.INSTANCE.getSelectedCalTypes());
		assertFalse(TTStateManager.INSTANCE.isCalTypeSelected("UNKNOWN"));

		// The update adds LEC, which starts picked as new; TOUR stays unpicked because its earlier
		// pick is kept.
		TTStateManager.INSTANCE.updateState(Arrays.asList(new CalendarCache("EVT", "Campus events"), new CalendarCache("TOUR", "Campus tours"),
				new CalendarCache("LEC", "Lectures")), app);
		assertEquals(Arrays.asList("EVT", "LEC"), sorted(TTStateManager.INSTANCE.getSelectedCalTypes()));
		assertEquals("Lectures", TTStateManager.INSTANCE.getCalendarDisplayName("LEC"));
	}

	@Test
	public void aCalendarWhoseNameChangesStaysPicked() {
		cmApp app = Launcher.app();
		TTStateManager.INSTANCE.updateState(Collections.singletonList(new CalendarCache("EVT", "Campus events")), app);
		// The same calType under a new name is still the same calendar, so it stays picked and
		// only its display name changes.
		TTStateManager.INSTANCE.updateState(Collections.singletonList(new CalendarCache("EVT", "Events on campus")), app);
		assertTrue(TTStateManager.INSTANCE.isCalTypeSelected("EVT"));
		assertEquals("Events on campus", TTStateManager.INSTANCE.getCalendarDisplayName("EVT"));
	}

	/**
	 * Sorts a copy, so the engine's own list is left alone and the checks do not depend on its
	 * order.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		Collections.sort(copy);
		return copy;
	}
}
