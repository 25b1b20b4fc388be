/*
 * Checks how CalendarEvent turns server JSON into stored events and what it derives from them:
 * instants, local dates, per-day map entries, the device calendar insert intent, display and share
 * strings, ordering and the saved set of my events. Setup fixes the organization time zone setting
 * to New York, and zone-less ISO times are read in that zone. All dates fall in early March 2024,
 * before that zone's daylight-saving change, so the offset is five hours throughout. The json
 * helper builds the minimal server object, and tests add or overwrite keys on it.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {

    /**
     * Zone-less times are read in this zone: 09:00 here is 14:00 UTC.
     */
    private static final DateTimeZone ORG = DateTimeZone.forID("America/New_York");
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Parsing depends on this setting, so it is set before any fromJSON call.
        SettingsManager.setString(Setting.LoginOrgTimezone, ORG.getID());
    }

    /** Server JSON with ISO times in the org zone; the calendar comes from the database or is created there. */
    @Test
    public void eventFromJsonIsSavedAndReadBack() throws Exception {
        Cal cal = new Cal();
        cal.setId(7);
        DatabaseUtil.create(cal);
        // The color column is written with raw SQL after creation; the saved event then reports
        // 255 as its calendar color.
        PLApplication.getHelper().getDao(Cal.class).updateRaw("UPDATE Cal SET color = ? WHERE _id = ?", "255", "7");

        CalendarEvent event = CalendarEvent.fromJSON(json("e1", "2024-03-01T09:00:00", "2024-03-01T10:30:00", false, "Assembly").put("calendarID", 7).put("rrule", "FREQ=WEEKLY"));
        DatabaseUtil.createOrUpdate(event);
        CalendarEvent read = DatabaseUtil.queryForId(CalendarEvent.class, "e1");

        // Compared as millis, so only the instant must match, not the zone object.
        assertEquals(new DateTime(2024, 3, 1, 9, 0, ORG).getMillis(), read.getStart().getMillis());
        assertEquals(new DateTime(2024, 3, 1, 10, 30, ORG).getMillis(), read.getEnd().getMillis());
        assertEquals("Assembly", read.getSummary());
        assertEquals("FREQ=WEEKLY", read.getRrule());
        assertEquals(255, read.getCalendarColor());

        // The event is only parsed, never saved. Calendar 9 did not exist, and the parse creates
        // it in the database.
        CalendarEvent.fromJSON(json("e2", "2024-03-01T09:00:00", "2024-03-01T10:00:00", false, "x").put("calendarID", 9));
        assertNotNull(DatabaseUtil.queryForId(Cal.class, 9));
    }

    /** All-day events are UTC dates ending on their last day; the fallback form too, from org-zone midnights. */
    @Test
    public void allDayAndFallbackTimes() throws Exception {
        CalendarEvent iso = CalendarEvent.fromJSON(json("a", "2024-03-01", "2024-03-04", true, "Break"));
        assertEquals(new LocalDate(2024, 3, 1), iso.getLocalStartDate());
        // The ISO end date is exclusive: March 1 to March 4 is reported as ending on March 3.
        assertEquals(new LocalDate(2024, 3, 3), iso.getLocalEndDate());

        // Fallback form with an explicit offset: midnight to the next midnight is a one-day event,
        // so both local dates are March 1.
        CalendarEvent fallback = CalendarEvent.fromJSON(json("b", "2024-03-01 00:00:00 -0500", "2024-03-02 00:00:00 -0500", true, "Day"));
        assertEquals(new LocalDate(2024, 3, 1), fallback.getLocalStartDate());
        assertEquals(new LocalDate(2024, 3, 1), fallback.getLocalEndDate());

        CalendarEvent timed = CalendarEvent.fromJSON(json("c", "2024-03-01 09:00:00 -0500", "2024-03-01 10:00:00 -0500", false, "T"));
        // 09:00 -0500 is 14:00 UTC. With Joda's equals, getStart must match both the instant and
        // the UTC zone.
        assertEquals(new DateTime(2024, 3, 1, 14, 0, DateTimeZone.UTC), timed.getStart());
    }

    /** A multi-day event is listed on each of its days, once, with copies carrying their day. */
    @Test
    public void populateEventMapCoversEachDay() throws Exception {
        CalendarEvent event = CalendarEvent.fromJSON(json("m", "2024-03-01", "2024-03-04", true, "Break"));
        Map<LocalDate, List<CalendarEvent>> map = new HashMap<>();
        event.populateEventMap(map);
        // The second call adds nothing. March 1 to 3 gives three keys with one entry each.
        event.populateEventMap(map);

        assertEquals(3, map.size());
        assertEquals(1, map.get(new LocalDate(2024, 3, 2)).size());
        // The first day's entry has no displayDate set, while a later day holds a copy whose
        // displayDate is that day.
        assertNull(map.get(new LocalDate(2024, 3, 1)).get(0).displayDate);
        assertEquals(new LocalDate(2024, 3, 3), map.get(new LocalDate(2024, 3, 3)).get(0).getDisplayDate());
    }

    /** The insert intent: UTC instants for timed events, device-zone midnights (exclusive end) for all-day ones. */
    @Test
    public void addToDeviceIntent() throws Exception {
        // A timed event's begin is its instant, the zone extra is the org zone ID, and no rrule
        // extra is sent when none was given.
        Intent timed = CalendarEvent.fromJSON(json("t", "2024-03-01T09:00:00", "2024-03-01T10:00:00", false, "Assembly").put("location", "Gym")).getAddToDeviceIntent();
        assertEquals(Intent.ACTION_INSERT, timed.getAction());
        assertEquals(Events.CONTENT_URI, timed.getData());
        assertEquals(new DateTime(2024, 3, 1, 9, 0, ORG).getMillis(), timed.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Assembly", timed.getStringExtra(Events.TITLE));
        assertEquals("Gym", timed.getStringExtra(Events.EVENT_LOCATION));
        assertEquals(ORG.getID(), timed.getStringExtra(Events.EVENT_TIMEZONE));
        assertFalse(timed.hasExtra(Events.RRULE));

        Intent allDay = CalendarEvent.fromJSON(json("d", "2024-03-01", "2024-03-04", true, "Break")).getAddToDeviceIntent();
        // All-day bounds are start-of-day millis in the default zone, not the org zone.
        assertEquals(new LocalDate(2024, 3, 1).toDateTimeAtStartOfDay().getMillis(), allDay.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is the exclusive March 4, one day past the last day the event reports.
        assertEquals(new LocalDate(2024, 3, 4).toDateTimeAtStartOfDay().getMillis(), allDay.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    /** Date and time lines for same-day, zero-length, multi-day and all-day events, and the share text. */
    @Test
    public void streamStrings() throws Exception {
        CalendarEvent sameDay = CalendarEvent.fromJSON(json("s", "2024-03-01T09:00:00", "2024-03-01T10:30:00", false, "Assembly"));
        sameDay.setNotes("Bring chairs");
        // Share text: summary, the date and time line, a blank line, then the notes.
        assertEquals("Assembly\nFriday, March 1, 2024 9:00 AM – 10:30 AM\n\nBring chairs", sameDay.getNotesShareString(context));
        // With "null" as the second argument the notes part is empty.
        assertEquals("Assembly\nFriday, March 1, 2024 9:00 AM – 10:30 AM\n\n", sameDay.getNotesShareString(context, "null"));

        DateTime nine = new DateTime(2024, 3, 1, 9, 0, ORG);
        // Equal start and end give a single time, not a range.
        assertEquals("9:00 AM", CalendarEvent.getStreamTimeString(context, nine, nine, false));

        DateTime later = new DateTime(2024, 3, 2, 17, 0, ORG);
        // Across days, each end is a full date and time joined by " - ", and the two ends are
        // joined by an en dash.
        assertEquals("Friday, March 1, 2024 - 9:00 AM – Saturday, March 2, 2024 - 5:00 PM", CalendarEvent.getStreamDateString(context, nine, later, false));
        assertEquals("Friday, March 1, 2024 – Saturday, March 2, 2024", CalendarEvent.getStreamTimeString(context, nine, later, false));

        CalendarEvent day = CalendarEvent.fromJSON(json("o", "2024-03-01", "2024-03-02", true, "Day"));
        // Exclusive end again: March 1 to 2 prints as one date followed by "All day".
        assertEquals("Day\nFriday, March 1, 2024 All day\n\n", day.getNotesShareString(context));
        CalendarEvent days = CalendarEvent.fromJSON(json("p", "2024-03-01", "2024-03-04", true, "Break"));
        assertEquals("Break\nFriday, March 1, 2024 – Sunday, March 3, 2024 All day\n\n", days.getNotesShareString(context));
    }

    /** Events sort by start then summary, filter by summary, and my events are kept in settings. */
    @Test
    public void orderFilterAndMyEvents() throws Exception {
        CalendarEvent late = CalendarEvent.fromJSON(json("1", "2024-03-01T11:00:00", "2024-03-01T12:00:00", false, "A"));
        CalendarEvent b = CalendarEvent.fromJSON(json("2", "2024-03-01T09:00:00", "2024-03-01T10:00:00", false, "B"));
        CalendarEvent a = CalendarEvent.fromJSON(json("3", "2024-03-01T09:00:00", "2024-03-01T10:00:00", false, "A"));
        List<CalendarEvent> events = new ArrayList<>(Arrays.asList(late, b, a));
        // Sorted by start, then summary: a and b share 09:00, so summary A comes first, and late
        // sorts last at 11:00 despite its summary A.
        Collections.sort(events);
        assertEquals(Arrays.asList(a, b, late), events);
        assertEquals("B", b.getFilterString());

        // The set is saved in settings, and getMyEvents reads back an equal set.
        CalendarEvent.setMyEvents(new HashSet<>(Arrays.asList("1", "3")));
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), CalendarEvent.getMyEvents());
    }

    private static JSONObject json(String id, String start, String end, boolean allDay, String summary) throws Exception {
        // calendarID is 1 unless a test calls put on the same key, which replaces the value.
        return new JSONObject().put("eventInstanceID", id).put("calendarID", 1).put("startDateTime", start)
                .put("endDateTime", end).put("allDay", allDay).put("summary", summary);
    }
}
