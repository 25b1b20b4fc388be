/*
 * Holds one calendar event as an ORMLite row, builds it from server JSON, and turns it into an
 * Android insert intent, share text and per-day map entries. Start and end are stored as epoch
 * millis and read back as UTC DateTimes. All-day events are then viewed in UTC and timed events in
 * the login org timezone, so the same stored instant gives the right local date for each kind.
 * updateFromJSON fills the fields and resolves or creates the linked Cal row. populateEventMap
 * spreads the event over each local day it covers, using withDisplayDate copies for the days after
 * the first.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable {

    /**
     * Primary key column _id, filled from the JSON eventInstanceID. equals and hashCode use only
     * this field, so it must be set before the event goes into a set, a map or a list lookup.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    /**
     * foreignAutoRefresh makes ORMLite load the whole Cal row when an event is read, so
     * getCalendarColor can use it directly.
     */
    @DatabaseField(foreign = true, columnName = "calendarID", foreignAutoRefresh = true)
    private Cal calendar;
    /**
     * Epoch millis. For all-day events parsed in UTC, updateFromJSON stores end one second before
     * the JSON end, so an event ending at midnight stays on its last day.
     */
    @DatabaseField
    private long start;
    @DatabaseField
    private long end;
    @DatabaseField
    private boolean allDay;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String description;
    @DatabaseField
    private String location;
    @DatabaseField
    private String eventUrl;
    @DatabaseField
    private String rrule;
    @DatabaseField
    private String accounts;
    @DatabaseField
    private String documents;
    @DatabaseField
    private String notes;

    /**
     * Not a database column. Null means the event is shown on its own local start date.
     */
    public LocalDate displayDate;

    @Override
    public int compareTo(CalendarEvent another) {

        // Orders by local start date-time, then by summary, with no use of id.
        return ComparisonChain.start().compare(getLocalStartDateTime(),
                another.getLocalStartDateTime()).compare(getSummary(),
                        another.getSummary()).result();

    }

    @Override
    public boolean equals(Object o) {

        // Events with the same id are equal even when displayDate differs, which lets
        // populateEventMap's contains check match withDisplayDate copies.
        return o instanceof CalendarEvent && id.equals(((CalendarEvent) o).id);

    }

    public String getAccounts() {

        return accounts;

    }

    public Intent getAddToDeviceIntent() {

        DateTime utcStart = getStart().withZone(DateTimeZone.UTC);
        DateTime utcEnd = getEnd().withZone(DateTimeZone.UTC);

        long startMillis = 0L;
        long endMillis = 0L;

        // All-day bounds are rebuilt as midnights. Example: stored day5 00:00 to day6 23:59:59
        // loses one second, truncates to day6, differs from day5 and becomes day7 00:00. A one-day
        // event ends up with begin equal to end.
        if (allDay) {

            DateTime start = utcStart.withTimeAtStartOfDay();
            DateTime end = utcEnd.minusSeconds(1).withTimeAtStartOfDay();

            if (!start.isEqual(end)) {

                end = end.plusDays(1);

            }

            // Keeps the midnight wall-clock fields but moves them into the device zone, so the
            // device calendar sees local midnights instead of UTC ones.
            start = start.withZoneRetainFields(DateTimeZone.getDefault());
            end = end.withZoneRetainFields(DateTimeZone.getDefault());
            startMillis = start.getMillis();
            endMillis = end.getMillis();

        } else {

            startMillis = utcStart.getMillis();
            endMillis = utcEnd.getMillis();

        }

        // The event timezone extra is the login org zone for both timed and all-day events.
        DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

        Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI);
        intent.putExtra(Events.ALL_DAY, allDay);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(Events.TITLE, getSummary());
        intent.putExtra(Events.DESCRIPTION, getDescription());
        intent.putExtra(Events.EVENT_LOCATION, getLocation());
        intent.putExtra(Events.EVENT_TIMEZONE, timeZone.getID());

        // RRULE is added only when PLUtil.validateString accepts it, so no recurrence extra is
        // sent otherwise.
        if (PLUtil.validateString(rrule)) {

            intent.putExtra(Events.RRULE, rrule);

        }

        return intent;

    }

    public Cal getCalendar() {

        return calendar;

    }

    public void setCalendar(Cal calendar) {

        this.calendar = calendar;

    }

    public int getCalendarColor() {

        return calendar.getColor();

    }

    public String getDescription() {

        return description;

    }

    public void setDescription(String description) {

        this.description = description;

    }

    public LocalDate getDisplayDate() {

        // Falls back to the local start date when no per-day copy date was set.
        return displayDate != null ? displayDate : getLocalStartDate();

    }

    public String getDocuments() {

        return documents;

    }

    public DateTime getEnd() {

        return new DateTime(end, DateTimeZone.UTC);

    }

    public String getEventUrl() {

        return eventUrl;

    }

    public void setEventUrl(String eventUrl) {

        this.eventUrl = eventUrl;

    }

    @Override
    public String getFilterString() {

        return summary;

    }

    public String getId() {

        return id;

    }

    public void setId(String id) {

        this.id = id;

    }

    public LocalDate getLocalEndDate() {

        return getLocalEndDateTime().toLocalDate();

    }

    public LocalDateTime getLocalEndDateTime() {

        // All-day ends use UTC to match how updateFromJSON parsed them, and timed ends use the org
        // zone.
        return getEnd().withZone(isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone()).toLocalDateTime();

    }

    public LocalDate getLocalStartDate() {

        return getLocalStartDateTime().toLocalDate();

    }

    public LocalDateTime getLocalStartDateTime() {

        return getStart().withZone(isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone()).toLocalDateTime();

    }

    public String getLocation() {

        return location;

    }

    public void setLocation(String location) {

        this.location = location;

    }

    public String getNotes() {

        return notes;

    }

    public void setNotes(String notes) {

        this.notes = notes;

    }

    public String getNotesShareString(Context context) {

        return getNotesShareString(context, notes);

    }

    /**
     * Produces the summary, then a date and time line, a blank line and the notes. Notes that
     * PLUtil.validateString rejects become an empty string.
     */
    public String getNotesShareString(Context context, String correctedNotes) {

    	String dateStr = getStreamDateString(context, getStart(), getEnd(), isAllDay());
    	String timeStr = getStreamTimeString(context, getStart(), getEnd(), isAllDay());
    	correctedNotes = !PLUtil.validateString(correctedNotes) ? "" : correctedNotes;

    	return String.format(Locale.US, 
    			"%1$s\n" + 
    			"%2$s %3$s\n\n" + 
    			"%4$s", getSummary(), dateStr, timeStr, correctedNotes);

    }

    public String getRrule() {

        return rrule;

    }

    public void setRrule(String rrule) {

        this.rrule = rrule;

    }

    public DateTime getStart() {

        return new DateTime(start, DateTimeZone.UTC);

    }

    public String getSummary() {

        return summary;

    }

    public void setSummary(String summary) {

        this.summary = summary;

    }

    @Override
    public int hashCode() {

        return id.hashCode();

    }

    public boolean isAllDay() {

        return allDay;

    }

    public void setAllDay(boolean allDay) {

        this.allDay = allDay;

    }

    public void populateEventMap(Map<LocalDate, List<CalendarEvent>> eventMap) {

        // The do-while adds at least the start date even if the end date is earlier. Example:
        // start day5 and end day7 give keys day5, day6 and day7.
        LocalDate startDate =  getLocalStartDate();
        LocalDate endDate = getLocalEndDate();

        LocalDate currentDate = startDate;

        do {

            if (!eventMap.containsKey(currentDate)) {

                eventMap.put(currentDate, new ArrayList<CalendarEvent>());

            }

            // The id-based contains check keeps repeated calls from adding the same event twice to
            // a day.
            if (!eventMap.get(currentDate).contains(this)) {

                // Later days get a copy carrying that day. The start day gets this instance with
                // displayDate cleared, which changes this object's state.
                if (!startDate.isEqual(currentDate)) {

                    eventMap.get(currentDate).add(this.withDisplayDate(currentDate));

                } else {

                    this.displayDate = null;
                    eventMap.get(currentDate).add(this);

                }

            }

            currentDate = currentDate.plusDays(1);

        } while (!currentDate.isAfter(endDate));

    }

    @Override
    public String toString() {

        return String.format("<CalendarEvent:%s>", id);

    }

    public void updateFromJSON(JSONObject json) {

        updateFromJSON(json, null);

    }

    public void updateFromJSON(JSONObject json, Cal calendar) {

        // optString returns an empty string for a missing key, and optInt returns 0.
        id = json.optString("eventInstanceID");

        // With no Cal given, the one stored for calendarID is used. If none is found, a Cal
        // holding only that id is created and persisted.
        if (calendar == null) {

            this.calendar = DatabaseUtil.queryForId(Cal.class, json.optInt("calendarID"));

            if (this.calendar == null) {

                this.calendar = new Cal();
                this.calendar.setId(json.optInt("calendarID"));
                DatabaseUtil.create(this.calendar);

            }

        } else {

            this.calendar = calendar;

        }

        allDay = json.optBoolean("allDay");

        DateTime startDate;
        DateTime endDate;

        DateTimeZone timezone = null;

        try {

            // All-day times are parsed as UTC and timed ones in the org zone.
            timezone = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
            startDate = DateUtil.parseDateTime(json.optString("startDateTime"), timezone);
            endDate = DateUtil.parseDateTime(json.optString("endDateTime"), timezone);

            if (allDay) {

                // Moves an exclusive midnight end back into the last day, as the start and end
                // readers expect.
                endDate = endDate.minusSeconds(1);

            }

        } catch (IllegalArgumentException e) {

            // Reached only when the first parse throws IllegalArgumentException. It retries with
            // an explicit offset pattern, and other exceptions propagate.
            startDate = DateUtil.parseDateTime(json.optString("startDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            endDate = DateUtil.parseDateTime(json.optString("endDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            // An all-day start not at UTC midnight is shifted to org-zone wall time and relabelled
            // as UTC, so its day matches the UTC reading used for all-day events. Only this path
            // also subtracts one second from the end.
            if (allDay && startDate.getHourOfDay() != 0) {

                startDate = startDate.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC);
                endDate = endDate.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC).minusSeconds(1);

            }

        }

        // notes is not read from JSON, so updating an existing event keeps its local notes.
        start = startDate.getMillis();
        end = endDate.getMillis();
        summary = json.optString("summary");
        description = json.optString("description");
        location = json.optString("location");
        rrule = json.optString("rrule");
        accounts = json.optString("accounts");
        documents = json.optString("documents");
        eventUrl = json.optString("eventUrl");

    }

    public CalendarEvent withDisplayDate(LocalDate displayDate) {

        // The copy shares the same Cal reference and differs only in displayDate.
        CalendarEvent event = new CalendarEvent();

        event.id = id;
        event.calendar = calendar;
        event.start = start;
        event.end = end;
        event.allDay = allDay;
        event.summary = summary;
        event.description = description;
        event.location = location;
        event.eventUrl = eventUrl;
        event.rrule = rrule;
        event.accounts = accounts;
        event.documents = documents;
        event.notes = notes;

        event.displayDate = displayDate;

        return event;

    }

    public static CalendarEvent fromJSON(JSONObject json) {

        return fromJSON(json, null);

    }

    public static CalendarEvent fromJSON(JSONObject json, Cal calendar) {

        CalendarEvent event = new CalendarEvent();
        event.updateFromJSON(json, calendar);

        return event;

    }

    /**
     * Set of strings kept in the MyEvents setting through SettingsManager.
     */
    public static Set<String> getMyEvents() {

        return SettingsManager.getStringSet(Setting.MyEvents);

    }

    public static void setMyEvents(Set<String> eventIds) {

        SettingsManager.setStringSet(Setting.MyEvents, eventIds);

    }
    
	public static String getStreamDateString(Context context, DateTime start, DateTime end, boolean allDay) {

		// The date format spells out the weekday and month. The date-time format adds an
		// hour:minute AM/PM part for multi-day timed ranges.
		String dateFormat = "EEEE, MMMM d, yyyy";
		String dateTimeFormat = dateFormat + " - h:mm a";
		DateTimeZone timeZone = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

		// One minute is taken off the end so an event ending exactly at midnight counts as a
		// single day. Example: 22:00 to the next 00:00 tests 23:59 and prints one date.
		if (DateUtil.isSameDate(start, end.minusMinutes(1), timeZone)) {

			return DateUtil.formatDateTime(start, dateFormat, timeZone);

		} else {

			if (allDay) {

				DateTimeFormatter dtf = DateTimeFormat.forPattern(dateFormat).withZone(timeZone);
				return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), 
						DateUtil.formatDateTime(end, dtf));

			} else {

				DateTimeFormatter dtf = DateTimeFormat.forPattern(dateTimeFormat).withZone(timeZone);
				return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), 
						DateUtil.formatDateTime(end, dtf));

			}

		}

	}
	
	public static String getStreamTimeString(Context context, DateTime start, DateTime end, boolean allDay) {

		String timeFormat = "h:mm a";
		String dateFormat = "EEEE, MMMM d, yyyy";
		DateTimeZone timeZone = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

		// Uses the same single-day test as getStreamDateString, so the date and time lines agree.
		if (DateUtil.isSameDate(start, end.minusMinutes(1), timeZone)) {

			if (allDay) {

				return context.getString(R.string.all_day);

			} else {

				DateTimeFormatter dtf = DateTimeFormat.forPattern(timeFormat).withZone(timeZone);
				// A timed event with zero length prints one time instead of a range.
				if (start.getMillis() == end.getMillis()) {

					return DateUtil.formatDateTime(start, dtf);

				} else {

					return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), 
							DateUtil.formatDateTime(end, dtf));

				}

			}

		} else {

			// Multi-day all-day events show the all-day label, and multi-day timed events show a
			// date range here.
			if (allDay) {

				return context.getString(R.string.all_day);

			} else {

				DateTimeFormatter dtf = DateTimeFormat.forPattern(dateFormat).withZone(timeZone);
				return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), 
						DateUtil.formatDateTime(end, dtf));

			}

		}

	}

}
