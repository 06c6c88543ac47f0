/*
 * A horizontal strip of date cells with one highlighted entry, plus a left button whose role
 * depends on how many dates there are: with more than 12 it toggles a month calendar popup,
 * otherwise it asks the listener to open a timeline. initDatePicker must run first; it stores the
 * dates, resolves the selected index and builds the adapter, attaching it at once if the list
 * already has a width, or else after the first layout. selectedIndex is the shared state that the
 * strip cells, the calendar popup and the button all read and write, with -1 meaning no selection
 * once every date is disabled. disableDates rebuilds the calendar so disabled dates lose their
 * markers, and the strip shows them disabled.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;
import com.allevan.android.goevent.view.calendar.DatePickerCalendarView;
import com.allevan.android.goevent.view.calendar.MonthCalendarView;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GODatePickerView extends FrameLayout implements DatePickerCalendarView.OnCalendarClickListener<DateInfo> {

    private RecyclerView dateList;
    private ImageView leftButton;

    private DatePickerAdapter adapter;
    private DatePickerSelectionListener listener;
    private List<DateInfo> dateInfos;
    private List<Integer> disabledIndexes;
    /**
     * Set to Month or Timetable by configureNavigation on every initDatePicker call; null only
     * before the first call.
     */
    private ViewMode mode;
    /**
     * Index into dateInfos of the highlighted cell, or -1 once every date is disabled. Cells
     * compare their adapter position with it when bound, so after it changes both the old and new
     * positions must be notified to redraw.
     */
    private int selectedIndex;
    private DatePickerCalendarView monthView;
    private PopupWindow monthPopup;
    /**
     * Fixed cell width in pixels, 0 until computed; while it is 0 new cells are created with
     * WRAP_CONTENT width, and onLayout computes it the first time a changed layout happens with an
     * adapter in place.
     */
    private int cellWidth = 0;

    public GODatePickerView(Context context) {
        super(context);

        setupViews();
    }

    public GODatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    private void setupViews() {
        // Inflating with this view as root attaches the layout's children directly under this
        // FrameLayout, so findViewById here and in configureNavigation can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.go_date_picker, this);

        dateList = (RecyclerView) findViewById(R.id.dates_recyclerview);
        dateList.setHorizontalScrollBarEnabled(false);
        dateList.setOverScrollMode(OVER_SCROLL_NEVER);
        dateList.setHasFixedSize(true);
        dateList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // No item animator, so notifying the old and new selection redraws both cells in place
        // without a change animation.
        dateList.setItemAnimator(null);

        // Set colors
        setBackgroundColor(GOColorManager.from(getContext()).getColor("scheduledatecontainer_background"));
    }

    public void initDatePicker(final List<DateInfo> dateInfos, final DatePickerSelectionListener selectionListener, final Date selectedDate) {
        this.dateInfos = dateInfos;

        if (selectedDate != null) {
            // Matches selectedDate by equals against each DateInfo.date; if nothing matches,
            // selectedIndex keeps whatever value it had before, for instance from an earlier call.
            int index = 0;
            for (DateInfo dateInfo : dateInfos) {
                if (dateInfo.date.equals(selectedDate)) {
                    selectedIndex = index;
                    break;
                }
                index++;
            }
        } else {
            selectedIndex = 0;
        }

        this.listener = selectionListener;

        // Must run before the adapter is built: it sets mode and leftButton, which
        // computeCellWidth reads, and with more than 12 dates it builds the month popup from the
        // dateInfos stored above.
        configureNavigation(dateInfos.size());

        adapter = new DatePickerAdapter(this.dateInfos);
        // An unmeasured list has width 0, so attaching then waits for onLayout, which computes the
        // cell width first and then posts refreshRunnable to attach and select.
        if (dateList.getWidth() > 0) {
            computeCellWidth();
            dateList.setAdapter(adapter);
            selectDateCell(selectedIndex);
        }
    }

    public Date getSelectedDate() {
        if (adapter != null) {
            // getDateAt returns null for -1 or an index past the end, so this yields null instead
            // of throwing when nothing is selected.
            DateInfo dateInfo = adapter.getDateAt(selectedIndex);
            if (dateInfo != null) {
                return dateInfo.date;
            }
        }
        return null;
    }

    public int getSelectedDatePosition() {
        return selectedIndex;
    }

    public DateInfo getDateAtPostion(int dateAtIndex) {
        // Unlike getDateAt there is no range check: it needs initDatePicker to have run and an
        // index inside dateInfos, otherwise List.get throws.
        return dateInfos.get(dateAtIndex);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The deferred setup runs until cellWidth becomes non-zero, after which later layouts skip
        // it; the adapter check keeps it from running before initDatePicker.
        if (changed && cellWidth == 0 && adapter != null) {
            computeCellWidth();

            // Posted rather than run here so the adapter is attached and the selected cell
            // scrolled to after the current layout pass has finished.
            dateList.post(refreshRunnable);
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            dateList.setAdapter(adapter);
            selectDateCell(selectedIndex);
        }
    };

    private void computeCellWidth() {
        // Available width is the view width minus the left button icon's intrinsic width when a
        // mode is set, combined with the item count and the preferred cell width and spacing
        // dimensions; onCreateViewHolder reads the result for every new cell.
        cellWidth = GCViewUtils.computeFixedCellWidthForScrollingView(
                adapter.getItemCount(),
                mode == null ? getWidth() : getWidth() - leftButton.getDrawable().getIntrinsicWidth(),
                getResources().getDimensionPixelSize(R.dimen.datepicker_date_cell_width),
                getResources().getDimensionPixelSize(R.dimen.datepicker_date_cell_spacing),
                true);
    }

    private void configureNavigation(int datesCount) {
        // With 12 or fewer dates, the button opens the day's timeline.
        if (datesCount > 12) { // display month navigation instead
            mode = ViewMode.Month;
            initMonthView();
        } else {
            mode = ViewMode.Timetable;
        }

        leftButton = (ImageView) findViewById(R.id.left_button);
        leftButton.setContentDescription(GOTextManager.from(getContext()).getString(50210));
        GCViewUtils.setBackground(leftButton, GOColorManager.from(getContext())
                .getStateListColorDrawable("transparent", "scheduledatecontainer_pressed_background", "transparent"));

        if (mode != null) {
            leftButton.setImageDrawable(GOImageManager
                    .from(getContext())
                    .getDesignColoredDrawable(mode.resourceKey,
                            "scheduledatecontainer_text",
                            "scheduledatecontainer_text",
                            "scheduledatecontainer_text_disabled",
                            PorterDuff.Mode.SRC_IN));
            leftButton.setOnClickListener(leftButtonListener);
        } else {
            leftButton.setVisibility(GONE);
        }
    }

    /**
     * Each call builds a fresh calendar and popup and replaces both fields; disableDates relies on
     * this to refresh which dates carry markers.
     */
    public void initMonthView() {
        monthView = (DatePickerCalendarView) LayoutInflater.from(getContext())
                .inflate(R.layout.go_month_calendar, null);

        monthView.setConfigurationProvider(new DatePickerCalendarConfig());
        monthView.updateColors();
        monthView.addListener(this);

        // The calendar's range comes from the configured general start and end dates, not from the
        // first and last entries of dateInfos.
        Date minDate = GCSQLiteUtils.dateFromSQLiteDate(GOConfigManager.from(getContext()).getString("general_date_start"));
        Date maxDate = GCSQLiteUtils.dateFromSQLiteDate(GOConfigManager.from(getContext()).getString("general_date_end"));
        monthView.setLimitDates(minDate, maxDate);

        // Mark every date that is not disabled in the calendar
        List<DatePickerCalendarView.EventDate<DateInfo>> eventDates = new LinkedList<>();
        for (DateInfo dateInfo : dateInfos) {
            // indexOf returns the first equal entry, so with duplicate DateInfo values the
            // disabled check uses the first one's index for all of them. Each kept date becomes an
            // event that starts and ends on its own date.
            if (disabledIndexes == null || !disabledIndexes.contains(dateInfos.indexOf(dateInfo))) {
                eventDates.add(new DatePickerCalendarView.EventDate(dateInfo, dateInfo.date, dateInfo.date));
            }
        }
        monthView.setEventDates(eventDates);

        monthPopup = new PopupWindow(monthView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, with outside touches enabled and a background drawable set, so a touch
        // outside the popup dismisses it.
        monthPopup.setFocusable(true);

        final GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setShape(GradientDrawable.RECTANGLE);
        // The white rectangle is recoloured with SRC_ATOP to the strip's background colour, so the
        // popup matches the strip.
        background.setColorFilter(new PorterDuffColorFilter(GOColorManager.from(getContext())
                .getColor("scheduledatecontainer_background"), PorterDuff.Mode.SRC_ATOP));
        monthPopup.setBackgroundDrawable(background);
        monthPopup.setOutsideTouchable(true);
    }

    private View.OnClickListener leftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Date selectedDate = null;
            // -1 means every date is disabled; in Timetable mode the listener then receives null.
            if(selectedIndex != -1){
                DateInfo dateInfo = adapter.getDateAt(selectedIndex);
                selectedDate = dateInfo.date;
            }
            switch (mode) {
                case Timetable:
                    listener.onTimelineSelected(selectedDate);
                    break;
                case Month:
                    // The button toggles: a tap while the popup is showing closes it, and the
                    // metrics event is sent only when it opens.
                    if (monthPopup.isShowing()) {
                        monthPopup.dismiss();
                    } else {
                        monthPopup.showAsDropDown(leftButton);
                        // Opens the calendar on the month of the currently selected strip date and
                        // highlights it; with no selection (-1) it keeps its month and highlights
                        // nothing.
                        if (selectedDate != null) {
                            monthView.setDate(selectedDate);
                        }
                        monthView.setSelectedDate(selectedDate);

                        GOMetricsManager.from(getContext()).sendEvent("feature_month", "month_clic", null, null);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDatePick(Date date, List<DateInfo> events) {
        if (events != null && !events.isEmpty()) {
            // Only the first event is used; its DateInfo is found in the strip by equals.
            // notifyDataSetChanged redraws every cell so the old highlight is cleared, and
            // selectDateCell then scrolls to the new one.
            selectedIndex = adapter.indexOfDate(events.get(0));
            adapter.notifyDataSetChanged();

            selectDateCell(selectedIndex);

            // Calendar picks are reported through onMonthDateSelected, whereas strip taps go
            // through onDateSelected.
            listener.onMonthDateSelected(date, selectedIndex);

            monthPopup.dismiss();
        } else {
            // A day with no event is not accepted: the calendar's highlight is cleared and the
            // popup stays open.
            monthView.unselectAll();
        }
    }

    @Override
    public void onMonthChange(Date firstDateOfMonth) {
        // Nothing
    }

    public interface DatePickerSelectionListener {
        void onDateSelected(Date datePicked, int dateAtIndex);
        void onMonthDateSelected(Date monthCalendarDate, int dateAtIndex);
        void onTimelineSelected(Date datePicked);
    }

    /**
     * Order matters: the old index is notified before selectedIndex changes and the new one after,
     * so when they rebind the old cell reads unselected and the new one selected; moving from 2 to
     * 5 redraws only cells 2 and 5.
     */
    public void selectDateCell(int datePosition) {
        if (adapter != null) {
            adapter.notifyItemChanged(selectedIndex);
            selectedIndex = datePosition;
            adapter.notifyItemChanged(selectedIndex);

            dateList.scrollToPosition(selectedIndex);
        }
    }

    /**
     * Scrolls only; selectedIndex and the highlight stay unchanged.
     */
    public void scrollToPosition(int index) {
        dateList.scrollToPosition(index);
    }

    /**
     * Does nothing before initDatePicker, since adapter is null until then. The indexes are
     * positions in dateInfos, and the list reference itself is stored.
     */
    public void disableDates(List<Integer> dateToDisableIndexes) {
        if (adapter != null) {
            disabledIndexes = dateToDisableIndexes;
            if (dateInfos != null) {
                initMonthView();

                // Compares counts only: when the list has as many entries as there are dates, e.g.
                // [0,1,2,3,4] for 5 dates, the button is turned off and the selection is cleared
                // to -1.
                if (disabledIndexes.size() == dateInfos.size()) {
                    enableLeftButton(false);
                    selectedIndex = -1;
                    adapter.notifyItemChanged(selectedIndex);
                } else {
                    enableLeftButton(true);
                }
            } else {
                enableLeftButton(false);
                adapter.notifyItemChanged(selectedIndex);
            }

            if (adapter != null) {
                // A full refresh, so every bound cell re-reads disabledIndexes and selectedIndex.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void enableLeftButton(boolean enable) {
        if (leftButton != null) {
            leftButton.setEnabled(enable);
        }
    }

    /**
     * Colours and locale are read from the managers each time the calendar asks, so they follow
     * the current design; the sizes and paddings are fixed numbers.
     */
    class DatePickerCalendarConfig implements MonthCalendarView.ConfigurationProvider {

        @Override
        public int getTitleTextColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public int getCellBackgroundNormalColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_background");
        }

        @Override
        public int getCellTextNormalColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public int getCellTextSelectedColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text_selected");
        }

        @Override
        public int getCellBackgroundSelectedColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_background");
        }

        @Override
        public int getCellTextPressedColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text_pressed");
        }

        @Override
        public int getCellBackgroundPressedColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_background");
        }

        @Override
        public int getCellOffTextColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public int getMarkerColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public int getDividerColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_separator");
        }

        @Override
        public int getHeaderWeekTextColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public int getHeaderDayTextColor() {
            return GOColorManager.from(getContext()).getColor("monthcontainer_text");
        }

        @Override
        public Drawable getDrawablePrevious() {
            return new AutoColorDrawable(getContext(), "month_left_arrow",
                    "monthcontainer_text_pressed",
                    "monthcontainer_text");
        }

        @Override
        public Drawable getDrawableNext() {
            return new AutoColorDrawable(getContext(), "month_right_arrow",
                    "monthcontainer_text_pressed",
                    "monthcontainer_text");
        }

        @Override
        public Locale getLocale() {
            return GOLocaleManager.from(getContext()).getLocale();
        }

        @Override
        public int getArrowPadding() {
            return 50;
        }

        @Override
        public Float getTitleTextSize() {
            return 20f;
        }

        @Override
        public Float getCellTextSize() {
            return 15f;
        }

        @Override
        public Float getHeaderDayTextSize() {
            return 15f;
        }

        @Override
        public boolean getShouldDisplayOffDay() {
            return false;
        }

        @Override
        public boolean getShouldCapitalizeMonth() {
            return true;
        }

        @Override
        public int getCellBottomPadding() {
            return 15;
        }
    }

    private class DatePickerAdapter extends RecyclerView.Adapter<DatePickerAdapter.ViewHolder> {

        private List<DateInfo> dates;

        public DatePickerAdapter(List<DateInfo> dates) {
            this.dates = dates;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // cellWidth is read only when a cell is created; cells made while it was 0 keep
            // WRAP_CONTENT width until the adapter is set again.
            final GODatePickerCell cell = new GODatePickerCell(getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(cellWidth > 0 ? cellWidth : RecyclerView.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.datepicker_date_cell_height)));
            cell.setClickable(true);

            return new ViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setDateInfo(dates.get(position));
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        public int indexOfDate(DateInfo dateInfo) {
            return dates.indexOf(dateInfo);
        }

        public DateInfo getDateAt(int index) {
            DateInfo dateInfo = null;
            // Returns null for -1 and for any index at or past the size.
            if(index != -1 && index < dates.size()){
                dateInfo = dates.get(index);
            }
            return dateInfo;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

            public ViewHolder(final GODatePickerCell itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
            }

            public void setDateInfo(DateInfo dateInfo) {
                ((GODatePickerCell) itemView).setDateInfo(dateInfo);

                // The highlight comes from selectedIndex on every bind, so whatever the outer view
                // stores there decides it after the next rebind.
                itemView.setSelected(getAdapterPosition() == selectedIndex);

                if (disabledIndexes != null) {
                    // contains boxes the position and compares it by equals with the stored
                    // Integer indexes.
                    Boolean isDisable = disabledIndexes.contains(this.getAdapterPosition());
                    itemView.setEnabled(!isDisable);
                }
            }

            @Override
            public void onClick(View v) {
                // The old cell is notified so it rebinds unselected; the tapped cell is marked
                // selected directly on its view instead of being notified.
                adapter.notifyItemChanged(selectedIndex);
                selectedIndex = getAdapterPosition();
                v.setSelected(true);

                // dates is the same list initDatePicker stored in dateInfos, so the position
                // reported here is valid for getDateAtPostion.
                listener.onDateSelected(dates.get(selectedIndex).date, selectedIndex);
            }
        }
    }

    private enum ViewMode {
        Timetable("scheduledatecontainer_timeline"),
        Month("scheduledatecontainer_month");

        String resourceKey;

        /**
         * The key names the design drawable for the button icon, which configureNavigation passes
         * to getDesignColoredDrawable.
         */
        ViewMode(String designKey) {
            this.resourceKey = designKey;
        }
    }
}
