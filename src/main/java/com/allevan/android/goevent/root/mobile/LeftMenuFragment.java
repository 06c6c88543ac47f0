/*
 * Builds the left drawer's list from the configured feature list. It keeps only the features that
 * FeatureHelper can open as a fragment or an activity, and shows each row with its text and a
 * design icon looked up by feature name. The host registers two listeners: one gets the
 * background's intrinsic width when the view is made, and the other gets the feature string of a
 * tapped row. The drawer's open and close calls switch the fragment's active state.
 */
package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCFragment;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The left menu: the features of Config_Android.LeftMenu that have a screen, each with its title
 * and its design icon ("leftmenu_icon_&lt;feature&gt;"), on the design background
 * "leftmenu_background", whose width is the menu's.
 */
public class LeftMenuFragment extends GCFragment {

    public interface OnLeftMenuFeatureSelected {
        void onLeftMenuFeatureSelected(String feature);
    }

    public interface OnLeftMenuWidthComputedListener {
        void onLeftMenuWidthComputed(int width);
    }

    /**
     * Must be set before onCreateView, the only place the width is reported. Nothing is reported
     * when the design has no background.
     */
    private OnLeftMenuWidthComputedListener widthListener;
    private OnLeftMenuFeatureSelected featureListener;

    public void setOnWidthComputedListener(OnLeftMenuWidthComputedListener listener) {
        widthListener = listener;
    }

    public void setOnFeatureClickListener(OnLeftMenuFeatureSelected listener) {
        featureListener = listener;
    }

    /**
     * @return the left-menu features that FeatureHelper can open, with their title text ids.
     */
    static List<Item> getItems(Context context) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < Config_Android.LeftMenu.FEATURES.length; i++) {
            String feature = Config_Android.LeftMenu.FEATURES[i];
            // A feature with neither a fragment intent nor an activity intent is left out, so list
            // positions can differ from FEATURES indexes. The title is read from TEXT_IDS at the
            // FEATURES index, so the two arrays must stay parallel.
            if (FeatureHelper.getFragmentIntentForFeature(context, feature) != null
                    || FeatureHelper.getIntentForFeature(context, feature) != null) {
                items.add(new Item(feature, GOTextManager.from(context).getString(Config_Android.LeftMenu.TEXT_IDS[i])));
            }
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        ListView list = (ListView) inflater.inflate(R.layout.left_menu, container, false);

        Drawable background = GOImageManager.from(context).getDesignDrawable("leftmenu_background");
        if (background != null) {
            list.setBackground(background);
            if (widthListener != null) {
                // Reports the drawable's intrinsic width in pixels. A drawable with no intrinsic
                // size reports -1.
                widthListener.onLeftMenuWidthComputed(background.getIntrinsicWidth());
            }
        }

        list.setAdapter(new ArrayAdapter<Item>(context, R.layout.left_menu_item, getItems(context)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is. Text and icon are set again on every bind, so
                // the row shows only the new item's values.
                View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.left_menu_item, parent, false);
                Item item = getItem(position);
                ((TextView) row.findViewById(R.id.left_menu_item_text)).setText(item.title);
                ((ImageView) row.findViewById(R.id.left_menu_item_icon))
                        .setImageDrawable(GOImageManager.from(context).getDesignDrawable("leftmenu_icon_" + item.feature));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (featureListener != null) {
                    // Reads the item back from the adapter by position, so the listener gets the
                    // feature id, not the shown title.
                    featureListener.onLeftMenuFeatureSelected(((Item) parent.getItemAtPosition(position)).feature);
                }
            }
        });
        return list;
    }

    /**
     * The check keeps repeated drawer openings from calling onFragmentActive twice.
     */
    public void activateFragmentIfInactive() {
        if (!isFragmentActive()) {
            onFragmentActive();
        }
    }

    /**
     * The drawer holding the menu opened.
     */
    public void onOpen() {
        activateFragmentIfInactive();
    }

    /**
     * The drawer holding the menu closed.
     */
    public void onClosed() {
        onFragmentInactive();
    }

    static class Item {
        final String feature;
        final String title;

        Item(String feature, String title) {
            this.feature = feature;
            this.title = title;
        }
    }
}
