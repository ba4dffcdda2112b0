/*
 * Robolectric tests pinning CommonUtils behaviour: picker label round trips, the record filter,
 * input format checks and reminder repeat times. Each case is an input and its expected output, so
 * a failure points at the exact rule that changed.
 */
package com.lorsalix.mamamia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void pickerLabelsParseBackToTheirValues() {
        // Each value must survive a format-then-parse round trip.
        assertEquals(2016, CommonUtils.parseYear(CommonUtils.formatYear(2016)));
        assertEquals(31, CommonUtils.parseDay(CommonUtils.formatDay(31)));
        assertEquals(9, CommonUtils.parseHour(CommonUtils.formatHour(9)));
        assertEquals(5, CommonUtils.parseMinute(CommonUtils.formatMinute(5)));
        // Month indexes run from 0 to 11 and weekdays from 1 to 7, matching the loop bounds.
        for (int month = 0; month < 12; month++) {
            assertEquals(month, CommonUtils.parseMonthIndex(CommonUtils.getMonthName(month)));
        }
        // a plain month number counts from 1
        assertEquals(7, CommonUtils.parseMonthIndex("8"));
        for (int weekday = 1; weekday <= 7; weekday++) {
            assertEquals(weekday, CommonUtils.parseWeekdayIndex(CommonUtils.getWeekdayName(weekday)));
        }
        assertEquals(0, CommonUtils.parseAmPm(CommonUtils.getAmPmText(0)));
        assertEquals(1, CommonUtils.parseAmPm(CommonUtils.getAmPmText(1)));
        // the blank rows around the AM/PM column
        assertEquals(-1, CommonUtils.parseAmPm(""));
        // Months here are 0-based, so 1 is February: 29 days in the leap year 2024 and 28 in 2023.
        assertEquals(29, CommonUtils.getDaysInMonth(2024, 1));
        assertEquals(28, CommonUtils.getDaysInMonth(2023, 1));
    }

    @Test
    public void shouldShowRecordFollowsBabyTypeAndTagFilter() {
        // A diaper record of baby b1 carrying tag 7; the last two arguments are the start and end
        // times.
        CommonUtils.Record record = new CommonUtils.Record("b1", "r1", CommonUtils.RecordType.RECORD_DIAPER, 0, 0);
        record.tag = "7";
        List<CommonUtils.RecordType> types = Collections.singletonList(CommonUtils.RecordType.RECORD_DIAPER);
        // An empty tag map means no tag filter for any type.
        Map<CommonUtils.RecordType, ArrayList<String>> tags = new TreeMap<>();

        assertTrue(CommonUtils.shouldShowRecord(types, tags, "b1", record));
        // Another baby, or a type not in the list, hides the record.
        assertFalse(CommonUtils.shouldShowRecord(types, tags, "b2", record));
        assertFalse(CommonUtils.shouldShowRecord(
                Collections.singletonList(CommonUtils.RecordType.RECORD_MOOD), tags, "b1", record));

        // Once diaper has a tag list, only records whose tag is in it are shown: 7 passes and 4
        // does not.
        tags.put(CommonUtils.RecordType.RECORD_DIAPER, new ArrayList<>(Arrays.asList("3", "7")));
        assertTrue(CommonUtils.shouldShowRecord(types, tags, "b1", record));
        record.tag = "4";
        assertFalse(CommonUtils.shouldShowRecord(types, tags, "b1", record));
    }

    @Test
    public void inputChecks() {
        // Eleven digits starting with 1 pass; ten digits, a leading 2 or a letter fail.
        assertTrue(CommonUtils.isMobileNumber("13800138000"));
        assertFalse(CommonUtils.isMobileNumber("1380013800"));
        assertFalse(CommonUtils.isMobileNumber("23800138000"));
        assertFalse(CommonUtils.isMobileNumber("1380013800a"));

        // Passwords of 6 to 16 characters pass, both ends included.
        assertFalse(CommonUtils.isPasswordLength("12345"));
        assertTrue(CommonUtils.isPasswordLength("123456"));
        assertTrue(CommonUtils.isPasswordLength("1234567890123456"));
        assertFalse(CommonUtils.isPasswordLength("12345678901234567"));

        // Exactly six digits, with a leading zero allowed.
        assertTrue(CommonUtils.isSixDigitNumber("012345"));
        assertFalse(CommonUtils.isSixDigitNumber("12345"));
        assertFalse(CommonUtils.isSixDigitNumber("12345a"));
    }

    @Test
    public void nextTriggerTimeFollowsTheRepeatRule() {
        // Uses the real clock, so the checks rely on bounds or on values relative to now.
        long now = System.currentTimeMillis();
        CommonUtils.Reminder reminder = new CommonUtils.Reminder();
        // Reminder time set half an hour in the past.
        reminder.time = now - 30 * 60 * 1000L;

        reminder.repeat = new CommonUtils.RepeatRule(CommonUtils.RepeatType.NEVER.getCode());
        // A rule that never repeats has no next time and gives -1.
        assertEquals(-1, reminder.nextTriggerTime());

        reminder.repeat = new CommonUtils.RepeatRule(CommonUtils.RepeatType.EVERY_DAY.getCode());
        long next = reminder.nextTriggerTime();
        // A daily reminder lands at or after now and at most 25 hours after its set time.
        assertTrue(next >= now && next - reminder.time <= 25 * 3600 * 1000L);

        // a positive rule is an interval in hours
        reminder.repeat = new CommonUtils.RepeatRule(2);
        assertEquals(CommonUtils.RepeatType.EVERY_CUSTOM_TIME_HOUR, reminder.repeat.getType());
        // Time plus 2 hours is 90 minutes from now, already in the future, so one interval after
        // the set time is the answer.
        assertEquals(reminder.time + 2 * 3600 * 1000L, reminder.nextTriggerTime());

        // A time still in the future is itself the next trigger.
        reminder.time = now + 1000;
        assertEquals(now + 1000, reminder.nextTriggerTime());
    }
}
