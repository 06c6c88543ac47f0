/*
 * Adds a list of events to the month calendar, each event being a data value with a start and an
 * end date. Each refresh puts a small dot on the in-month days that fall within an event's span.
 * An arrow is hidden once the shown month reaches the month of the matching limit date. A tap
 * selects the day and passes the events on it to every listener, and an arrow-driven month change
 * is passed on too.
 */
package com.allevan.android.goevent.view.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A month calendar that marks the days of its events and tells its listeners which events fall
 * on a tapped day. Its arrows go no further than the months of the limit dates.
 *
 * @param <T> the data of an event
 */
public class DatePickerCalendarView<T> extends MonthCalendarView {

    /**
     * An event's data and the days it spans.
     */
    public static class EventDate<T> {
        final T data;
        final Date start;
        final Date end;

        public EventDate(T data, Date start, Date end) {
            this.data = data;
            this.start = start;
            this.end = end;
        }
    }

    public interface OnCalendarClickListener<T> {
        /**
         * @param events the data of the events on that day, empty for none
         */
        void onDatePick(Date date, List<T> events);

        void onMonthChange(Date firstDateOfMonth);
    }

    private final List<OnCalendarClickListener<T>> listeners = new ArrayList<>();
    /**
     * setEventDates replaces this list rather than copying it, and the caller's list is read on
     * every refresh and tap.
     */
    private List<EventDate<T>> eventDates = new ArrayList<>();
    private Date minDate;
    private Date maxDate;

    public DatePickerCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(OnCalendarClickListener<T> listener) {
        listeners.add(listener);
    }

    /**
     * @param min the first day that may be shown, none when null
     * @param max the last day that may be shown, none when null
     */
    public void setLimitDates(Date min, Date max) {
        minDate = min;
        maxDate = max;
        refresh();
    }

    public void setEventDates(List<EventDate<T>> eventDates) {
        this.eventDates = eventDates;
        refresh();
    }

    private List<T> getEventsOn(Date date) {
        final List<T> events = new ArrayList<>();
        final Date day = startOfDay(date);
        for (EventDate<T> event : eventDates) {
            // Both ends are compared by calendar day and both are included: an event from the 3rd
            // at 22:00 to the 5th at 01:00 covers the 3rd, 4th and 5th.
            if (!day.before(startOfDay(event.start)) && !day.after(startOfDay(event.end)))
                events.add(event.data);
        }
        return events;
    }

    @Override
    protected void refresh() {
        super.refresh();
        // INVISIBLE keeps the arrow's space, so the title does not move. For example, with a
        // minDate on the 10th of a month, the previous arrow shows in the next month and hides in
        // that month.
        previous.setVisibility(minDate == null || getMonth().after(startOfMonth(minDate)) ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(maxDate == null || getMonth().before(startOfMonth(maxDate)) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void bindDay(TextView cell, Date date, boolean inMonth) {
        GradientDrawable marker = null;
        if (inMonth && !getEventsOn(date).isEmpty()) {
            marker = new GradientDrawable();
            marker.setShape(GradientDrawable.OVAL);
            // Without a configuration, the dot takes the cell's current text colour.
            marker.setColor(configuration != null ? configuration.getMarkerColor() : cell.getCurrentTextColor());
            marker.setSize(dp(5), dp(5));
        }
        // Passing null clears a dot left on the cell by the previously drawn month, because cells
        // are reused on every refresh.
        cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, marker);
    }

    @Override
    protected void onDayClick(Date date) {
        final List<T> events = getEventsOn(date);
        // Selecting redraws the whole grid through refresh before any listener is told.
        setSelectedDate(date);
        for (OnCalendarClickListener<T> listener : listeners)
            listener.onDatePick(date, events);
    }

    @Override
    protected void onMonthChanged(Date firstDateOfMonth) {
        for (OnCalendarClickListener<T> listener : listeners)
            listener.onMonthChange(firstDateOfMonth);
    }
}
