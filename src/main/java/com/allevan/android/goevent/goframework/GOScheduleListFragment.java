/*
 * Common base for schedule lists. It creates the subclass's tag formatter once per fragment
 * instance and builds a tag filter from the formatter's tags. It wires up the list, the sort bar,
 * the filter label and the state view, then shows either rows or the error state when data
 * arrives. Control runs from onViewCreated to the formatter's initialize, then
 * onTagFormatterInitialized, tagFormatterInitialized and initViews, and finally onSelectTagFilter
 * or onSelectSortOrder. A filter choice comes back later through onActivityResult and
 * onSelectTagFilter. The formatter, the filters and the chosen sort order live on the fragment,
 * not on the view, so a rebuilt view reuses them.
 */
package com.allevan.android.goevent.goframework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.filter.GOFilterList;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerActivity;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerItem;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsComponent;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the schedule lists: a list filled by the subclass's DataProvider, under a bar of the
 * list's sort orders and the label of its tag filter. The subclass makes the tag formatter; once
 * the formatter has loaded its tags, tagFormatterInitialized is called with the view, where the
 * subclass calls initViews, which starts the first load with the first sort order.
 */
public abstract class GOScheduleListFragment extends GOFragment implements AbstractScheduleTagFormatter.OnTagFormatterListener,
        GOSortOrderView.OnSortOrderSelectedListener, GOMetricsNameProvider {
    /**
     * Request code that routes the picker's result from onActivityResult to onTagFilterResult.
     */
    protected static final int FILTER_REQUEST = 99;

    /**
     * May be null: tagFormatterInitialized then skips it, and the Integer form of setItems uses -1
     * instead of its smart index.
     */
    protected DataProvider provider;
    protected ListView mListView;
    /** Whether the fragment was created again from a saved state. */
    protected boolean restoredState;
    /** The filters offered; the first one is the tag filter when the list's objects have tags. */
    protected List<GOFilterList> filters = new ArrayList<>();
    protected TextView filterPickerTextView;
    protected GOTagManager.Tag selectedTag;
    /**
     * Built at construction with this fragment as both arguments; onResume sends its view metric
     * each time the fragment resumes.
     */
    protected GOMetricsComponent metricsComponent = new GOMetricsComponent(this, this);

    private AbstractScheduleTagFormatter tagFormatter;
    /**
     * Kept across view rebuilds, so a rebuilt sort bar shows the user's last choice and initViews
     * does not apply the first order again.
     */
    private GOSortOrderView.GOSortOrderItem selectedSortOrder;
    private GOSortOrderView sortOrderView;

    /**
     * @return the sort orders offered, the first one used at start; null for none
     */
    protected abstract GOSortOrderView.GOSortOrderItem[] getSortOrders(Context context);

    protected abstract AbstractScheduleTagFormatter createListTagFormatterInstance(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener);

    /**
     * Called after the user picked another tag (getTagFormatter() has it): reloads the list.
     */
    public abstract void onSelectTagFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records whether a saved state existed; it is left for subclasses, since nothing
        // here reads it.
        restoredState = savedInstanceState != null;
    }

    protected int getLayoutToInflate() {
        return R.layout.go_schedule_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutToInflate(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The formatter is made and initialized once per fragment instance. initialize loads the
        // tags, and onTagFormatterInitialized is called when they are ready.
        if (tagFormatter == null) {
            tagFormatter = createListTagFormatterInstance(getActivity(), this);
            tagFormatter.initialize();
        } else if (tagFormatter.getTags() != null) {
            // A view built again (back from another screen) reuses the loaded formatter; its filters
            // are made again, from the current choices, so that none is added twice.
            filters.clear();
            // Reached only once the tags have loaded. A view rebuilt while they are still loading
            // waits for onTagFormatterInitialized instead.
            tagFormatterInitialized(tagFormatter, view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        metricsComponent.sendViewMetric();
    }

    @Override
    public void onTagFormatterInitialized(AbstractScheduleTagFormatter formatter) {
        // The tags can finish loading after the view was destroyed. Without a view the call is
        // dropped, and a later onViewCreated picks up the loaded formatter.
        if (getView() != null)
            tagFormatterInitialized(formatter, getView());
    }

    /**
     * Hands the formatter to the provider and makes the tag filter from its tags.
     */
    protected void tagFormatterInitialized(ListTagFormatter formatter, View root) {
        if (provider != null)
            provider.setTagFormatter(formatter);
        // Makes the tag filter only once, because the emptiness check stops a second filter on
        // repeated calls. A formatter with no tags adds none, which keeps the filter label hidden
        // in initViews.
        if (filters.isEmpty() && !tagFormatter.getTags().isEmpty()) {
            final List<GOFilterPickerItem> items = new ArrayList<>();
            // A null first choice lets the picker offer "no tag"; picking it leaves selectedTag
            // null in onTagFilterResult.
            items.add(null);
            items.addAll(tagFormatter.getTags());
            final GOFilterList tagFilter = new GOFilterList(tagFormatter.getTitle(), null, items);
            // Starts on the formatter's current tag, which onTagFilterResult sets, so a filter
            // made again after a view rebuild starts on that tag.
            tagFilter.setCurrentItem(tagFormatter.getCurrentTag());
            filters.add(tagFilter);
        }
    }

    public AbstractScheduleTagFormatter getTagFormatter() {
        return tagFormatter;
    }

    /**
     * Sets the list up in the view.
     *
     * @param showBars whether the sort orders and the tag filter are offered
     * @param adapter  the adapter of rows already loaded, or null
     * @param searchRow whether the list's first row opens the search
     */
    protected void initViews(View root, AbstractScheduleTagFormatter formatter, boolean showBars, ListAdapter adapter, boolean searchRow) {
        final Context context = root.getContext();
        mListView = (ListView) root.findViewById(android.R.id.list);
        // The header count check stops a second call on the same view from adding a second search
        // row. With the row present, list positions shift by one, which setItems accounts for.
        if (searchRow && mListView.getHeaderViewsCount() == 0)
            mListView.addHeaderView(createSearchRow(context));
        // Subclasses receive row clicks just by implementing OnItemClickListener.
        if (this instanceof AdapterView.OnItemClickListener)
            mListView.setOnItemClickListener((AdapterView.OnItemClickListener) this);

        final StatefulView statefulView = (StatefulView) root.findViewById(R.id.stateful_view);
        statefulView.setErrorTitle(GOTextManager.from(context).getString(112));
        statefulView.setLoadingText(GOTextManager.from(context).getString(110));

        final GOSortOrderView.GOSortOrderItem[] sortOrders = getSortOrders(context);
        sortOrderView = (GOSortOrderView) root.findViewById(R.id.schedule_sort_order_view);
        // The bar is shown only with two or more orders. With one order the bar keeps its layout
        // visibility, yet that order is still applied below.
        if (showBars && sortOrders != null && sortOrders.length > 1) {
            sortOrderView.setVisibility(View.VISIBLE);
            sortOrderView.setSortOrders(sortOrders, this);
            // A rebuilt view selects the order kept on the fragment rather than the first one.
            sortOrderView.setSelectedSortOrder(selectedSortOrder != null ? selectedSortOrder : sortOrders[0]);
        }

        filterPickerTextView = (TextView) root.findViewById(R.id.schedule_filter_picker);
        // The label is shown only when exactly one filter exists, the tag filter, and its current
        // choice becomes the label's text.
        if (showBars && filters.size() == 1) {
            final GOFilterList filter = filters.get(0);
            filterPickerTextView.setVisibility(View.VISIBLE);
            filterPickerTextView.setText(filter.getItemText(filter.getCurrentItem()));
            filterPickerTextView.setTextColor(GOColorManager.from(context).getColor("barcontainer_text"));
            filterPickerTextView.setBackground(GOColorManager.from(context).getStateListColorDrawable("barcontainer_background", "barcontainer_background_pressed"));
            filterPickerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads filters.get(0) at click time, so it opens the filter as last replaced
                    // by onTagFilterResult, not the one present when the label was set up.
                    onFilterClick(filters.get(0));
                }
            });
        }

        if (adapter != null) {
            mListView.setAdapter(adapter);
            onAdapterSet();
            showList(root, true);
        }

        // Applied only when no order was chosen yet. The first order thus goes through the same
        // path as a user choice, and never again after a view rebuild.
        if (selectedSortOrder == null && sortOrders != null && sortOrders.length > 0)
            onSelectSortOrder(sortOrders[0]);
    }

    private View createSearchRow(Context context) {
        final TextView row = new TextView(context);
        // 12 dp converted to pixels and truncated: at density 2.0 that is 24 px, and at 1.33 it is
        // 15 (from 15.96).
        final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(GOTextManager.from(context).getString(50705));
        row.setTextColor(GOColorManager.from(context).getColorStateList("list_cell_text", "list_cell_text_pressed"));
        return row;
    }

    @Override
    public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem item) {
        // Stored before the bar is touched, so the choice is kept even when initViews has not
        // found the bar yet.
        selectedSortOrder = item;
        if (sortOrderView != null)
            sortOrderView.setSelectedSortOrder(item);
    }

    public GOSortOrderView.GOSortOrderItem getSelectedSortOrder() {
        return selectedSortOrder;
    }

    /**
     * Opens the picker of the filter's choices; its answer comes to onTagFilterResult.
     */
    protected void onFilterClick(GOFilterList filter) {
        startActivityForResult(new Intent(getActivity(), GOFilterPickerActivity.class)
                .putExtra(GOFilterPickerActivity.ARGS_FILTER_LIST, filter), FILTER_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST)
            onTagFilterResult(requestCode, resultCode, data);
    }

    /**
     * Applies the tag the user picked (none when the picker was left) and reloads the list.
     */
    public void onTagFilterResult(int requestCode, int resultCode, Intent data) {
        // A result without data changes nothing, and the current tag stays.
        if (requestCode == FILTER_REQUEST && data != null) {
            final GOFilterList filter = (GOFilterList) data.getSerializableExtra(GOFilterPickerActivity.ARGS_FILTER_LIST);
            // set(0) needs the tag filter to exist, which holds when the picker was opened from
            // the filter label.
            filters.set(0, filter);
            filterPickerTextView.setText(filter.getItemText(filter.getCurrentItem()));
            // The picker's chosen item is either a tag or the null first choice, so selectedTag
            // ends up null when no tag is picked.
            selectedTag = (GOTagManager.Tag) filter.getCurrentItem();
            tagFormatter.setCurrentTag(selectedTag);
            onSelectTagFilter();
        }
    }

    /**
     * Called after the list's adapter was set.
     */
    protected void onAdapterSet() {
    }

    /**
     * @return whether a search was started
     */
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Shows another screen in the main activity, over this one, or else in a modal window.
     */
    public void startFragment(GOFragment from, Class<? extends GOFragment> fragmentClass, Bundle args) {
        if (getActivity() instanceof MainMobileActivity) {
            ((MainMobileActivity) getActivity()).pushFragment(from, fragmentClass, args);
        } else {
            // Outside the main activity (a list in a modal window), the fragment opens in a window of its own.
            startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), fragmentClass, args));
        }
    }

    /**
     * Shows the rows, scrolled to the provider's smart index when smartIndex is null.
     */
    protected void setItems(View root, Object data, ListAdapter adapter, Integer smartIndex) {
        setItems(root, data, adapter, smartIndex, false);
    }

    protected void setItems(View root, Object data, ListAdapter adapter) {
        // The literal -1 picks the int overload directly, so this form never scrolls and never
        // asks the provider for its smart index.
        setItems(root, data, adapter, -1, false);
    }

    protected void setItems(View root, Object data, ListAdapter adapter, boolean handleEmptyView) {
        setItems(root, data, adapter, -1, handleEmptyView);
    }

    protected void setItems(View root, Object data, ListAdapter adapter, Integer smartIndex, boolean handleEmptyView) {
        // Resolves the row to scroll to: an explicit index wins, null falls back to the provider's
        // smart index, and without a provider nothing scrolls (-1).
        setItems(root, data, adapter, smartIndex != null ? smartIndex : (provider != null ? provider.getSmartIndex() : -1), handleEmptyView);
    }

    /**
     * Shows the rows of data.
     *
     * @param adapter         set on the list when not null
     * @param smartIndex      the row scrolled to, none when negative
     * @param handleEmptyView whether no rows show the state view instead of the list: "No results",
     *                        or the error title when data is null (a failed load)
     */
    protected void setItems(View root, Object data, ListAdapter adapter, int smartIndex, boolean handleEmptyView) {
        if (root == null)
            return;
        final ListView list = (ListView) root.findViewById(android.R.id.list);
        if (adapter != null) {
            list.setAdapter(adapter);
            onAdapterSet();
        }
        // Only null and empty collections count as empty; any other object, including an empty
        // array, shows the list.
        final boolean empty = data == null || (data instanceof Collection && ((Collection<?>) data).isEmpty());
        // Without handleEmptyView, an empty result still shows the empty list rather than the
        // state view.
        if (empty && handleEmptyView)
            ((StatefulView) root.findViewById(R.id.stateful_view)).setErrorTitle(GOTextManager.from(root.getContext()).getString(data == null ? 112 : 50704));
        showList(root, !(empty && handleEmptyView));
        // Positions count header rows, so with the search row present index 3 selects list
        // position 4.
        if (smartIndex >= 0)
            list.setSelection(smartIndex + list.getHeaderViewsCount());
    }

    /**
     * Shows the list, or instead the error state.
     */
    private static void showList(View root, boolean showList) {
        final StatefulView statefulView = (StatefulView) root.findViewById(R.id.stateful_view);
        root.findViewById(android.R.id.list).setVisibility(showList ? View.VISIBLE : View.GONE);
        statefulView.setVisibility(showList ? View.GONE : View.VISIBLE);
        // Switches to the error state on every call, whichever part is shown. Here the loading
        // state is never set again, so the spinner shows only until the first showList.
        statefulView.setState(StatefulView.STATE_ERROR);
    }
}
