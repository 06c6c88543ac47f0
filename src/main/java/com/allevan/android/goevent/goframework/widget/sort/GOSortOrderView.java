/*
 * Builds a horizontal bar with one equal-width button per sort order. setSortOrders rebuilds the
 * buttons in array order, so child i always belongs to items[i], and setSelectedSortOrder depends
 * on that match. The bar never marks a tapped button itself. A tap only reports the order to the
 * listener, and the highlight changes only when setSelectedSortOrder is called. Each
 * GOSortOrderItem holds a title text id, an SQL sort expression and optional factories that build
 * a header checker and a smart index finder for a loaded cursor.
 */
package com.allevan.android.goevent.goframework.widget.sort;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.list.SmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * A bar with one button per sort order of a list. The selected order's button is marked, and a
 * tap on another one reports that order to the listener.
 */
public class GOSortOrderView extends LinearLayout {

    /**
     * Kept so that setSelectedSortOrder can match child views to items by index.
     */
    private GOSortOrderItem[] items;
    private OnSortOrderSelectedListener listener;

    public GOSortOrderView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public GOSortOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds one button per item, titled with the item's text id.
     */
    public void setSortOrders(GOSortOrderItem[] items, OnSortOrderSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        // Removing the old buttons makes child indices start again at 0, in step with the new
        // array.
        removeAllViews();

        final Context context = getContext();
        final GOColorManager colors = GOColorManager.from(context);
        // Converts 10 dp to pixels. For example, at a density of 2.0 this gives 20 px; the cast
        // drops any fraction.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setBackgroundColor(colors.getColor("barcontainer_background"));
        for (final GOSortOrderItem item : items) {
            final TextView button = new TextView(context);
            button.setText(GOTextManager.from(context).getString(item.mTitleId));
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setTextColor(colors.getColor("barcontainer_text"));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the button that is already selected is ignored. The listener is
                    // read from the field when the tap happens.
                    if (!v.isSelected() && GOSortOrderView.this.listener != null)
                        GOSortOrderView.this.listener.onSelectSortOrder(item);
                }
            });
            // A width of 0 with weight 1 splits the bar's width evenly; with three orders each
            // button gets a third.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Marks the button of the given item as the selected one.
     */
    public void setSelectedSortOrder(GOSortOrderItem item) {
        final GOColorManager colors = GOColorManager.from(getContext());
        // Does nothing before setSortOrders has run. The item is matched by reference (==), so it
        // has to be the same instance that was passed in the array.
        for (int i = 0; items != null && i < items.length; i++) {
            final View button = getChildAt(i);
            // The selected flag is what the click handler checks to ignore repeat taps on the
            // current order.
            button.setSelected(items[i] == item);
            button.setBackgroundColor(colors.getColor(items[i] == item ? "barcontainer_background_pressed" : "barcontainer_background"));
        }
    }

    public interface OnSortOrderSelectedListener {
        void onSelectSortOrder(GOSortOrderItem item);
    }

    /**
     * Builds the header checker of a sort order for a loaded cursor.
     */
    public interface HeaderCheckerProvider {
        HeaderChecker<?> getHeaderChecker(Cursor cursor);
    }

    /**
     * Builds the smart index finder of a sort order for a loaded cursor.
     */
    public interface SmartIndexFactory {
        SmartIndexFinder<?> createSmartIndex(Cursor cursor);
    }

    /**
     * One way to sort a list: its title text id, the SQL put in place of ##SORT_ORDER##, and
     * optionally how its section headers and its scroll position are found.
     */
    public static class GOSortOrderItem {
        /**
         * Text id looked up through GOTextManager for the button title.
         */
        public int mTitleId;
        public String mSqlSortExpression;
        private HeaderCheckerProvider headerCheckerProvider;
        private SmartIndexFactory smartIndexFactory;

        public GOSortOrderItem(int titleId, String sqlSortExpression) {
            this(titleId, sqlSortExpression, null, null);
        }

        public GOSortOrderItem(int titleId, String sqlSortExpression, HeaderCheckerProvider headerCheckerProvider) {
            this(titleId, sqlSortExpression, headerCheckerProvider, null);
        }

        public GOSortOrderItem(int titleId, String sqlSortExpression, HeaderCheckerProvider headerCheckerProvider, SmartIndexFactory smartIndexFactory) {
            this.mTitleId = titleId;
            this.mSqlSortExpression = sqlSortExpression;
            this.headerCheckerProvider = headerCheckerProvider;
            this.smartIndexFactory = smartIndexFactory;
        }

        /**
         * @return the checker for the cursor, or null when this order has no sections
         */
        public HeaderChecker getHeaderChecker(Cursor cursor) {
            // Returns null when no provider was given; the two-argument constructor never gives
            // one.
            return headerCheckerProvider != null ? headerCheckerProvider.getHeaderChecker(cursor) : null;
        }

        /**
         * @return the finder for the cursor, or null when this order has no scroll position
         */
        public SmartIndexFinder getSmartIndexFinder(Cursor cursor) {
            // Returns null when no factory was given; only the four-argument constructor can
            // supply one.
            return smartIndexFactory != null ? smartIndexFactory.createSmartIndex(cursor) : null;
        }
    }
}
