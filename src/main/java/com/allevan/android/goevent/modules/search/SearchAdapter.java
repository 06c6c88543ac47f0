/*
 * Adapts a list of SearchableVenue objects to GoogleMapFooterCell rows for map search results.
 * Each row shows the title, an optional subtitle and an image. The image is the venue's own image,
 * its tag image or a default drawable, except for type 1 venues, whose image Picasso loads from a
 * URL. A right footer shows the walking time from GOLocationManager, computed with the activity
 * given to the constructor. Rows are recycled through convertView.
 */
package com.allevan.android.goevent.modules.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenue;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFooterCell;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount reports no rows.
	 */
	private List<SearchableVenue> venues;
	private Context context;
	
	private Activity activity;

	public SearchAdapter(Context context,List<SearchableVenue> results,Activity activity) {
		super();
		this.context = context;
		this.venues = results;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return venues != null ? venues.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return venues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so clicks are resolved by position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView mTitle = null;
		TextView mSubtitle = null;
		ImageView mImage = null;
		GoogleMapFooterCell cell;
		LinearLayout mRightFooterView = null;

		if (convertView != null) {
			// The tag was set to the cell itself on creation, so itemView is the same cell.
			cell = (GoogleMapFooterCell) convertView;
			GoogleMapFooterCell itemView = (GoogleMapFooterCell) cell.getTag();
			mTitle = itemView.getTitleView();
			mSubtitle = itemView.getSubtitle();
			mImage = itemView.getImageView();
			// A recycled cell keeps its footer when it is a LinearLayout; otherwise a fresh footer
			// is inflated.
			if (itemView.getRightAccessoryLayout() instanceof LinearLayout) {
				mRightFooterView = (LinearLayout) itemView.getRightAccessoryLayout();
			} else {
				mRightFooterView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.map_right_footer_view, null);
			}

		} else {
			cell = new GoogleMapFooterCell(context);
			convertView = cell;
			mTitle = cell.getTitleView();
			mSubtitle = cell.getSubtitle();
			mImage = cell.getImageView();
			mRightFooterView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.map_right_footer_view, null);
			cell.setTag(convertView);
		}

		SearchableVenue venue = (SearchableVenue) getItem(position);
		mTitle.setText(venue.getTitle());
		String subtitle = venue.getSubtitle();
		if(!TextUtils.isEmpty(subtitle)) {
			mSubtitle.setText(subtitle);
			mSubtitle.setVisibility(View.VISIBLE);
		} else {
			mSubtitle.setVisibility(View.GONE);
		}
		// Reset to Photo because a recycled cell may still be in Tag mode.
		cell.setImageMode(GoogleMapFooterCell.ImageMode.Photo);
		// Type 1 entries load their image from a URL
		if(venue.getType() != 1) {
			// Fallback order: the venue's own image, then its tag image in Tag mode, then the
			// default venue image.
			Drawable image = venue.getImage(context);
			if (image == null) {
				image = venue.getTagImage(context);
				if (image != null) {
					cell.setImageMode(GoogleMapFooterCell.ImageMode.Tag);
				} else {
					image = GOImageManager.from(context).getImageDrawable("maps_footer_venue_default_image");
				}
			}
			// A recycled row may still wait for the URL image of its earlier entry.
			Picasso.with(context).cancelRequest(mImage);
			mImage.setImageDrawable(image);
		} else {
			
			// Loaded asynchronously into mImage.
			Picasso.with(context).load(venue.getImageUrl()).into(mImage);
			
		}

		// Right Footer View
		TextView distanceText = (TextView) mRightFooterView.findViewById(R.id.map_footer_right_distance_time_text);
		distanceText.setTextColor(GOColorManager.from(context).getColorStateList("list_cell_text", "list_cell_text_pressed"));

		ImageView distanceIcon = (ImageView) mRightFooterView.findViewById(R.id.map_footer_right_footer_view_image);
		distanceIcon.setImageDrawable(new AutoColorDrawable(context, "map_footer_right_distance_icon", "list_cell_text_pressed", "list_cell_text"));
		// The footer is attached again on every bind, so new and recycled cells both hold the
		// current view.
		cell.setRightAccessoryView(mRightFooterView);

		// The footer is hidden when the venue has no position or the walking time text is empty,
		// and shown again when a recycled row gets a walking time.
		if (venue.getPosition() != null) {
			// The walking time text uses the activity passed at construction.
			String distance = GOLocationManager.from(context).timeToWalkTo(venue.getPosition(), activity);
			if (distance.length() != 0) {
				distanceText.setText(distance);
				mRightFooterView.setVisibility(View.VISIBLE);
			} else {
				mRightFooterView.setVisibility(View.GONE);
			}
		} else {
			mRightFooterView.setVisibility(View.GONE);
		}

		return convertView;
	}

}
