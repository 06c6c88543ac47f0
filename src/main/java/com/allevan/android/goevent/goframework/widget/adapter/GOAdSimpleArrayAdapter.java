/*
 * Adapts a list of BaseType rows that holds two kinds of item. Ad items become an inflated banner
 * image that opens the ad when tapped. Other items become GOListViewCells filled from a
 * GODatabaseHashMap. getView sends each position down one of these two paths. On the cell path it
 * reuses convertView only when it is already a GOListViewCell, otherwise it asks instanciateView
 * for one, and then bindView fills in the header, title, both subtitles and tag colour. Subclasses
 * change the cell or its text by overriding instanciateView, getCellSubtitle and getCellSubtitle2.
 * The two view types keep the list from recycling a banner into a cell row or a cell into a banner
 * row.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.modules.ads.Ad;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of a DataProvider in GOListViewCells: the row's section header, its Title, its
 * Subtitle and a second subtitle, and its tag colour; an ad row (type AD) shows the ad. Subclasses
 * choose the cell and the subtitles.
 */
public class GOAdSimpleArrayAdapter extends ArrayAdapter<GOUtils.BaseType> {
    /** The handler of the list's thread. */
    protected final Handler handler;

    /**
     * @param list the rows, none when null; the adapter fills and empties this list
     */
    public GOAdSimpleArrayAdapter(Context context, List<GOUtils.BaseType> list, Handler handler) {
        // The list must be one that clear and addAll can change, because ArrayAdapter works on it
        // in place. The resource id is 0 because getView never inflates from it.
        super(context, 0, list != null ? list : new ArrayList<GOUtils.BaseType>());
        this.handler = handler;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range that getItemViewType returns: 0 for cells, 1 for banners.
        return 2;
    }

    /**
     * @return 1 for an ad row, 0 for the others
     */
    @Override
    public int getItemViewType(int position) {
        // Only the runtime class decides the type, so an Ad always gets type 1 even when it sits
        // among database rows.
        return getItem(position) instanceof Ad ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ads are handled before the type is read, so every later step sees type 0.
        if (getItem(position) instanceof Ad)
            return getAdView((Ad) getItem(position), convertView, parent);
        final int type = getItemViewType(position);
        // The instanceof check also covers a null convertView. Any view that is not a cell is
        // thrown away and a new one is built.
        final View view = convertView instanceof GOListViewCell ? convertView : instanciateView(getContext(), type);
        bindView(getContext(), view, position, type);
        return view;
    }

    /**
     * An ad row shows the ad's image; a tap opens its link (the list gets no item click).
     */
    private View getAdView(final Ad ad, View convertView, ViewGroup parent) {
        // A recycled view can only come from another type-1 row, so it already holds the banner
        // layout. The click listener is set again on every bind so that the tap opens this row's
        // ad and not the ad the view showed before.
        final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.banner_ad, parent, false);
        ((ImageView) view.findViewById(R.id.banner_ad)).setImageDrawable(ad.getImage(getContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.open(v.getContext());
            }
        });
        return view;
    }

    protected GOListViewCell instanciateView(Context context, int viewType) {
        return new GOListViewCell(context);
    }

    public void bindView(Context context, View view, int position, int type) {
        final GOUtils.BaseType item = getItem(position);
        // If either check fails, the view is returned unchanged and a recycled view keeps its old
        // content.
        if (view instanceof GOListViewCell && item instanceof GODatabaseHashMap) {
            final GOListViewCell cell = (GOListViewCell) view;
            final GODatabaseHashMap row = (GODatabaseHashMap) item;
            cell.setHeader(row.getHeader());
            cell.setTitle(row.getString("Title"));
            cell.setSubtitle(getCellSubtitle(row));
            cell.setSubtitle2(getCellSubtitle2(row));
            cell.setTagColor(row.getTagColor());
        }
    }

    /**
     * Subclasses override this to build a different subtitle for a row. By default it reads the
     * Subtitle column.
     */
    protected String getCellSubtitle(GODatabaseHashMap item) {
        return item.getString("Subtitle");
    }

    /**
     * @return the second subtitle, none by default
     */
    protected String getCellSubtitle2(GODatabaseHashMap item) {
        return null;
    }
}
