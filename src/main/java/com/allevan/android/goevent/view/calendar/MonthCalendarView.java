/*
 * Builds its views once in the constructor: a title bar with two arrows, a weekday header, a
 * divider and a fixed grid of 6 by 7 day cells. refresh then redraws their content. The shown
 * month is a Calendar kept on the first day of a month; the arrows move it and setDate sets it.
 * updateColors needs a configuration and builds the cell colours. While no configuration is set,
 * refresh uses the default locale and leaves colours alone. Subclasses hook in through bindDay,
 * onDayClick and onMonthChanged.
 */
package com.allevan.android.goevent.view.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One month as a grid of days under its title, between arrows to the previous and next months,
 * drawn as its ConfigurationProvider says. A tap on a day of the month calls onDayClick.
 */
public class MonthCalendarView extends LinearLayout {

    /**
     * The colours, sizes, arrows and locale of the calendar.
     */
    public interface ConfigurationProvider {
        int getTitleTextColor();
        int getCellBackgroundNormalColor();
        int getCellTextNormalColor();
        int getCellTextSelectedColor();
        int getCellBackgroundSelectedColor();
        int getCellTextPressedColor();
        int getCellBackgroundPressedColor();
        /** The colour of the days of the months before and after. */
        int getCellOffTextColor();
        /** The colour of the mark of a day that has events. */
        int getMarkerColor();
        int getDividerColor();
        int getHeaderWeekTextColor();
        int getHeaderDayTextColor();
        Drawable getDrawablePrevious();
        Drawable getDrawableNext();
        Locale getLocale();
        int getArrowPadding();
        Float getTitleTextSize();
        Float getCellTextSize();
        Float getHeaderDayTextSize();
        /** Whether the days of the months before and after fill the grid. */
        boolean getShouldDisplayOffDay();
        boolean getShouldCapitalizeMonth();
        int getCellBottomPadding();
    }

    /**
     * Six rows always fit a month: a 31-day month that starts on the last column spans six weeks.
     */
    private static final int WEEKS = 6;

    protected ConfigurationProvider configuration;
    protected final ImageView previous;
    protected final ImageView next;
    private final TextView title;
    private final LinearLayout weekHeader;
    private final View divider;
    /**
     * Filled row by row, so the cell for week w and day d is at index w*7+d.
     */
    private final TextView[] cells = new TextView[WEEKS * 7];
    /** The first day of the month shown. */
    private final Calendar month = Calendar.getInstance();
    private Date selectedDate;
    /**
     * Built by updateColors from the configuration's selected, pressed and normal text colours, in
     * that order.
     */
    private ColorStateList cellTextColors;

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 40 dp is used both for each cell's side and for the title bar's height.
        final int cellSize = dp(40);

        final LinearLayout titleBar = new LinearLayout(context);
        previous = new ImageView(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        next = new ImageView(context);
        titleBar.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, cellSize));
        titleBar.addView(title, new LayoutParams(0, cellSize, 1));
        titleBar.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, cellSize));
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        previous.setOnClickListener(v -> showMonth(-1));
        next.setOnClickListener(v -> showMonth(1));

        weekHeader = new LinearLayout(context);
        addView(weekHeader);
        divider = new View(context);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
        for (int week = 0; week < WEEKS; week++) {
            final LinearLayout row = new LinearLayout(context);
            for (int day = 0; day < 7; day++) {
                final TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                // refresh sets each cell's tag to its date. Off-month cells are disabled, so only
                // days of the shown month reach onDayClick.
                cell.setOnClickListener(v -> onDayClick((Date) v.getTag()));
                row.addView(cell, new LayoutParams(cellSize, cellSize));
                cells[week * 7 + day] = cell;
            }
            addView(row);
        }
        // The calendar starts on the current month.
        month.setTime(startOfMonth(new Date()));
    }

    public void setConfigurationProvider(ConfigurationProvider configuration) {
        this.configuration = configuration;
    }

    /**
     * Applies the configuration's colours, sizes and arrows.
     */
    public void updateColors() {
        // Every getter of the configuration is read here, so setConfigurationProvider must be
        // called first.
        title.setTextColor(configuration.getTitleTextColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, configuration.getTitleTextSize());
        final int arrowPadding = configuration.getArrowPadding();
        previous.setImageDrawable(configuration.getDrawablePrevious());
        next.setImageDrawable(configuration.getDrawableNext());
        previous.setPadding(arrowPadding, 0, arrowPadding, 0);
        next.setPadding(arrowPadding, 0, arrowPadding, 0);
        divider.setBackgroundColor(configuration.getDividerColor());
        setBackgroundColor(configuration.getCellBackgroundNormalColor());

        // A state list uses the first entry that matches, so selected wins over pressed, and the
        // empty state set is the fallback.
        final int[][] states = {{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}};
        cellTextColors = new ColorStateList(states, new int[]{configuration.getCellTextSelectedColor(),
                configuration.getCellTextPressedColor(), configuration.getCellTextNormalColor()});
        for (TextView cell : cells) {
            final StateListDrawable background = new StateListDrawable();
            background.addState(states[0], new ColorDrawable(configuration.getCellBackgroundSelectedColor()));
            background.addState(states[1], new ColorDrawable(configuration.getCellBackgroundPressedColor()));
            background.addState(states[2], new ColorDrawable(configuration.getCellBackgroundNormalColor()));
            cell.setBackground(background);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, configuration.getCellTextSize());
            cell.setPadding(0, 0, 0, configuration.getCellBottomPadding());
        }
        refresh();
    }

    /**
     * Shows the month of the date.
     */
    public void setDate(Date date) {
        month.setTime(startOfMonth(date));
        refresh();
    }

    public void setSelectedDate(Date date) {
        selectedDate = date;
        refresh();
    }

    public void unselectAll() {
        setSelectedDate(null);
    }

    private void showMonth(int offset) {
        month.add(Calendar.MONTH, offset);
        refresh();
        // Listeners hear of the change only after the grid is redrawn, and only for arrow taps,
        // never for setDate.
        onMonthChanged(month.getTime());
    }

    /**
     * Draws the title, the weekday names and the days of the month shown.
     */
    protected void refresh() {
        final Locale locale = configuration != null ? configuration.getLocale() : Locale.getDefault();
        String monthTitle = new SimpleDateFormat("MMMM yyyy", locale).format(month.getTime());
        if (configuration != null && configuration.getShouldCapitalizeMonth())
            monthTitle = monthTitle.substring(0, 1).toUpperCase(locale) + monthTitle.substring(1);
        title.setText(monthTitle);

        // The first column follows the locale's first day of the week.
        final Calendar day = Calendar.getInstance(locale);
        final int firstDayOfWeek = day.getFirstDayOfWeek();
        day.setTime(month.getTime());
        // Steps back to the first day of the week that holds the 1st. If the 1st is a Wednesday
        // (4) and weeks start on Monday (2), it steps back (4-2+7)%7 = 2 days, to Monday. Adding 7
        // keeps the value non-negative before the modulo.
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));

        // The header is rebuilt on every refresh from the first row's dates, so the weekday names
        // always match the columns.
        weekHeader.removeAllViews();
        final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", locale);
        for (int i = 0; i < cells.length; i++) {
            final Date date = day.getTime();
            // Comparing the month field alone is enough, because the 42 days span at most three
            // consecutive months.
            final boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            if (i < 7) {
                final TextView name = new TextView(getContext());
                name.setGravity(Gravity.CENTER);
                name.setText(weekdayFormat.format(date));
                if (configuration != null) {
                    name.setTextColor(configuration.getHeaderDayTextColor());
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, configuration.getHeaderDayTextSize());
                }
                // Each name takes the width of the cell below it, so the header lines up with the
                // columns.
                weekHeader.addView(name, new LayoutParams(cells[i].getLayoutParams().width, LayoutParams.WRAP_CONTENT));
            }
            final TextView cell = cells[i];
            // Off-month days get empty text unless the configuration asks to show them.
            final boolean shown = inMonth || (configuration != null && configuration.getShouldDisplayOffDay());
            cell.setText(shown ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setTag(date);
            // Off-month cells are disabled, so they get no clicks and are never shown as selected.
            cell.setEnabled(inMonth);
            cell.setSelected(inMonth && GCDateUtils.isSameDay(date, selectedDate));
            if (configuration != null)
                cell.setTextColor(inMonth ? cellTextColors : ColorStateList.valueOf(configuration.getCellOffTextColor()));
            bindDay(cell, date, inMonth);
            // Moves to the next day for the next cell; after 42 steps the grid is full.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Lets a subclass mark a day; nothing by default.
     */
    protected void bindDay(TextView cell, Date date, boolean inMonth) {
    }

    /**
     * Called on a tap on a day of the month shown.
     */
    protected void onDayClick(Date date) {
    }

    /**
     * Called after an arrow showed another month.
     */
    protected void onMonthChanged(Date firstDateOfMonth) {
    }

    /**
     * @return the first day of the month shown
     */
    protected Date getMonth() {
        return month.getTime();
    }

    /**
     * Works in the default time zone. Using HOUR_OF_DAY rather than HOUR also takes an afternoon
     * time to midnight.
     */
    protected static Date startOfDay(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns day 1 of the same month at midnight.
     */
    protected static Date startOfMonth(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    protected int dp(int value) {
        // Converts dp to pixels and truncates: 5 dp at density 1.5 gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
