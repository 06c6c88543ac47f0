/*
 * Loads venue rows for the venue list and reworks them before passing them to the parent's
 * onDataReady. getRequest builds the SQL with ##TAG_FILTER## and ##SORT_ORDER## placeholders,
 * which this class does not replace. For the distance order (title id 50902), onDataReady drops
 * rows without coordinates and sorts the rest by distance from GOLocationManager's last location,
 * or clears every row when there is no location. For the title order (50903), it sets a letter
 * section header on each row whose initial differs from that of the nearest earlier database row.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import com.allevan.android.goevent.gcframework.util.GCStringUtils;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VenuesListProvider extends AdDataProvider {

	/**
	 * Read only by getRequest; while it is null both coordinates stay at 0.
	 */
	private Location lastLocation = null;

	/**
	 * Inserted after FROM Venues through the third format argument.
	 */
	private String requestComplement = "";
	
	public VenuesListProvider(Activity activity,
			DataProvider.DataProviderListener listener) {
		super(activity, listener);
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public void setRequestComplement(String requestComplement) {
		this.requestComplement = requestComplement;
	}

	public String getRequest() {
		Double lat = 0d;
		Double lng = 0d;

		if (lastLocation != null) {
			lat = lastLocation.getLatitude();
			lng = lastLocation.getLongitude();
		}

		// VenueDistance is the constant 0, so SQL ordering on it keeps rows unsorted by distance.
		// DetailViewType is 0 when the venue has a link, a description or a photo and 1 otherwise.
		// NbObjects counts the venue's shows.
		return String
				.format(Locale.US,
						"SELECT "
								+ "Venues._id                 AS Id, "
								+ "Venues.title             AS Title, "
								+ "Venues.subtitle         AS Subtitle, "
								+ "Venues.photo_suffix AS PhotoSuffix, "
								+ "Venues.gps_latitude     AS Latitude, "
								+ "Venues.gps_longitude    AS Longitude, "
								+ "(SELECT COUNT(Shows._id) FROM Shows WHERE Venues._id = Shows.venue_id) AS NbObjects, "
								+ "0    AS VenueDistance, "
								+ "Venues.tags AS Tags, "
								+ "CASE WHEN Venues.link1 IS NOT NULL OR Venues.link2 IS NOT NULL OR Venues.description IS NOT NULL OR Venues.photo_suffix IS NOT NULL THEN 0 ELSE 1 END AS DetailViewType "
								+ "FROM Venues %3$s ##TAG_FILTER## "
								+ "ORDER BY ##SORT_ORDER##",
						lat, lng, requestComplement);
	}

	@Override
	public void onDataReady(
			final ArrayList<GOUtils.BaseType> data) {
		GOLocationManager locationManager = GOLocationManager
				.from(activity);

		// Null or empty data skips all reworking and goes straight to the parent.
		if (data != null && data.size() > 0) {

			if (getSortOrder().mTitleId == 50902) {

				final Location myLocation = locationManager.getLastLocation();
				if (myLocation == null) {
					// Nothing can be ranked without a location, so every row is removed; the
					// fragment then shows its no-location error.
					data.clear();
				} else {
					// Rows are collected during the loop and removed after it, because removing
					// inside a for-each would throw ConcurrentModificationException. Only
					// GODatabaseHashMap rows are checked; other items stay.
					ArrayList<GODatabaseHashMap> itemsToDelete = new ArrayList<GODatabaseHashMap>();
					for (GOUtils.BaseType e : data) {
						{
							if(e instanceof GODatabaseHashMap){
								GODatabaseHashMap entry = (GODatabaseHashMap) e;
								if(entry.get("Latitude") == null || entry.get("Longitude") == null)
									itemsToDelete.add(entry);
							}
						}
					}
					data.removeAll(itemsToDelete);
					// Rows that are not GODatabaseHashMap compare as equal. Each comparison
					// recomputes both distances, truncated to whole metres: for venues at 1200 m
					// and 300 m, 1200 - 300 = 900 > 0, so the nearer venue comes first.
					Collections.sort(data,
							new Comparator<GOUtils.BaseType>() {
								@Override
								public int compare(GOUtils.BaseType lhs, GOUtils.BaseType rhs) {
									return compareByDistance(lhs, rhs);
								}

								public int compareByDistance(GOUtils.BaseType lhs,
										GOUtils.BaseType rhs) {
									int distanceInMeters = 0;
									if (lhs instanceof GODatabaseHashMap
											&& rhs instanceof GODatabaseHashMap) {

										GODatabaseHashMap o1 = (GODatabaseHashMap) lhs;
										GODatabaseHashMap o2 = (GODatabaseHashMap) rhs;

										int distance1 = 0;
										int distance2 = 0;
										float[] results = new float[2];
										Location.distanceBetween(
												myLocation.getLatitude(),
												myLocation.getLongitude(),
												o1.getDouble("Latitude"),
												o1.getDouble("Longitude"),
												results);
										distance1 = (int) results[0];

										Location.distanceBetween(
												myLocation.getLatitude(),
												myLocation.getLongitude(),
												o2.getDouble("Latitude"),
												o2.getDouble("Longitude"),
												results);
										distance2 = (int) results[0];

										distanceInMeters = distance1 - distance2;
									}

									return distanceInMeters;
								}
							});
				}

			} else if (getSortOrder().mTitleId == 50903) {

				for (GOUtils.BaseType e : data) {
					if (e instanceof GODatabaseHashMap) {

						GODatabaseHashMap entry = (GODatabaseHashMap) e;

						String title = entry.getString("Title");
						char[] sections = null;
						if (!TextUtils.isEmpty(title)) {
							sections = new char[] { GCStringUtils
									.toUpperCaseSansAccent(title.charAt(0)) };
						} else {
							sections = new char[] { '#' };
						}
						
						// After toUpperCaseSansAccent, any initial outside A to Z, such as a
						// digit, goes to the '#' section.
						if("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(sections[0]) < 0){
							sections[0] = '#';
						}

						boolean showSectionHeader = false;
						int index = data.indexOf(e);
						if (index == 0) {
							showSectionHeader = true;
						} else if (index > 0) {
							// Look back for the closest preceding database entry
							GODatabaseHashMap previousEntry = null;
							do {
								GOUtils.BaseType previous = data.get(--index);
								if (previous instanceof GODatabaseHashMap) {
									previousEntry = (GODatabaseHashMap) previous;
								}
							} while (index > 0 && previousEntry == null);

							char[] previousSections = new char[0];
							if (previousEntry != null) {
								String previousTitle = previousEntry
										.getString("Title");

								if (!TextUtils.isEmpty(previousTitle)) {
									previousSections = new char[] { GCStringUtils
											.toUpperCaseSansAccent(previousTitle
													.charAt(0)) };
								} else {
									previousSections = new char[] { '#' };
								}
								
								if("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(previousSections[0]) < 0){
									previousSections[0] = '#';
								}
							}

							// For example, the titles Arena, Atrium and Bistro give headers "A" on
							// Arena and "B" on Bistro only.
							showSectionHeader = previousEntry == null
									|| !(new String(previousSections)
											.equals(new String(sections)));
						}
						if (showSectionHeader) {
							entry.setHeader(new String(sections));
						}
					}
				}
			}
		}

		// Reached on every path, so the parent gets the reworked list, or the untouched one when
		// it was null or empty.
		super.onDataReady(data);
	}

	@Override
	public int getLoaderId() {
		return 4;
	}

	@Override
	public int getDefaultObjectType() {
		return GOUtils.BaseType.VENUE;
	}
}
