/*
 * Shows results for a query delivered by an ACTION_SEARCH intent, records the query as a recent
 * suggestion, and reads the search type from the SearchManager.APP_DATA bundle. Artist, event and
 * show searches run a LIKE query against the local SQLite database and bind the cursor to the
 * list. Map searches instead rank the venues passed in that bundle and bind them through
 * SearchAdapter. A click either opens a details screen for a cursor row or, in map mode, stores
 * the chosen venue's type and id in shared preferences and finishes. The searchType field set here
 * also selects the metrics view name.
 */
package com.allevan.android.goevent.modules.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.search.GOSearchRecentSuggestionsProvider;
import com.allevan.android.goevent.goframework.search.venue.GoogleMapSearch;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenue;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.EmptyView;
import com.allevan.android.goevent.goframework.widget.adapter.GOSimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class SearchActivity extends GOFragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys read from the APP_DATA bundle: a serializable venue list, a map id whose absence is
	 * read as -1, and one of the SearchType values.
	 */
	public static final String EXTRA_SEARCH_MAP_VENUES = "com.allevan.android.goevent.extra.MAP_VENUES";
	public static final String EXTRA_SEARCH_MAP_ID = "com.allevan.android.goevent.extra.MAP_ID";
	public static final String EXTRA_SEARCH_TYPE = "com.allevan.android.goevent.extra.SEARCH_TYPE";

	/**
	 * Only set when a SQL search produced a cursor; onItemClick uses its nullness to tell cursor
	 * rows from map venue rows.
	 */
	private GOSimpleCursorAdapter cursorAdapter;

	/**
	 * Stays 0 when no launch data bundle arrives, so getMetricsViewName falls to its default.
	 */
	private int searchType;
	/**
	 * In map mode this is replaced by the ranked results, and list positions index it directly
	 * when a row is clicked.
	 */
	private ArrayList<SearchableVenue> venues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Any other action sets no layout and registers no listener.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			venues = new ArrayList<SearchableVenue>();
			setContentView(R.layout.search);
			if (findViewById(R.id.toolbar) != null) {
				setupMenuBar();
			}
			ListView listView = (ListView) findViewById(android.R.id.list);
			GOColorManager.from(this).removeDefaultListSeparatorColor(listView);
			EmptyView emptyView = (EmptyView) findViewById(android.R.id.empty);

			String query = intent.getStringExtra(SearchManager.QUERY);

			setTitle(query);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, GOSearchRecentSuggestionsProvider.AUTHORITY, GOSearchRecentSuggestionsProvider.MODE);
			// The query is saved with no second display line, so it appears in later search
			// suggestions.
			suggestions.saveRecentQuery(query, null);

			// Create query
			String sql = null;
			SQLiteDatabase database = GOSQLiteProvider.getInstance(this).getDatabase();
			Cursor mCursor = null;
			// Without app data no query runs, mCursor stays null and the list shows only the empty
			// view.
			Bundle launchDataBundle = getIntent().getBundleExtra(SearchManager.APP_DATA);
			if (null != launchDataBundle) {
				searchType = launchDataBundle.getInt(EXTRA_SEARCH_TYPE);
				// Single quotes are doubled so the query stays inside the SQL string literals
				String escapedQuery = query != null ? query.replace("'", "''") : null;
				switch (searchType) {
				case SearchType.ARTIST:
					// For a query of rock, the pattern becomes '%rock%', because %% yields a
					// literal percent and %1$s inserts the escaped query; the constant 2 marks
					// artist rows for GODetailsIntent.
					sql = String.format(Locale.US, "SELECT Artists._id      AS Id, Artists.title     AS Title, Artists.subtitle AS Subtitle, Artists.photo_suffix AS PhotoSuffix, 2 AS ObjectType FROM Artists WHERE Artists.title LIKE '%%%1$s%%' OR Artists.subtitle LIKE '%%%1$s%%' ORDER BY Title COLLATE LOCALIZED, Subtitle COLLATE LOCALIZED ASC", escapedQuery);
					break;
				case SearchType.EVENT:
					// Event rows carry ObjectType 0, which onItemClick passes on to
					// GODetailsIntent.
					sql = String.format(Locale.US, "SELECT Events._id      AS Id, Events.title     AS Title, Events.subtitle AS Subtitle, Events.photo_suffix AS PhotoSuffix, 0 AS ObjectType FROM Events WHERE Events.title LIKE '%%%1$s%%' OR Events.subtitle LIKE '%%%1$s%%' ORDER BY Title COLLATE LOCALIZED, Subtitle COLLATE LOCALIZED ASC", escapedQuery);
					break;
				case SearchType.SHOWS:
					// Combines the artist and event queries with UNION ALL, so both kinds are
					// sorted together by title and then by subtitle.
					sql = String.format(Locale.US, "SELECT Id, Title, Subtitle, PhotoSuffix, ObjectType FROM ( SELECT Artists._id      AS Id, Artists.title     AS Title, Artists.subtitle AS Subtitle, Artists.photo_suffix AS PhotoSuffix, 2 AS ObjectType FROM Artists WHERE Artists.title LIKE '%%%1$s%%' OR Artists.subtitle LIKE '%%%1$s%%' UNION ALL SELECT Events._id      AS Id, Events.title     AS Title, Events.subtitle AS Subtitle, Events.photo_suffix AS PhotoSuffix, 0 AS ObjectType FROM Events WHERE Events.title LIKE '%%%1$s%%' OR Events.subtitle LIKE '%%%1$s%%' ) ORDER BY Title COLLATE LOCALIZED, Subtitle COLLATE LOCALIZED ASC", escapedQuery);
					break;
				case SearchType.MAPS:
					// Without a map id, venues stays empty and no adapter is set, so the empty
					// view shows.
					if (launchDataBundle.getInt(EXTRA_SEARCH_MAP_ID, -1) != -1) {
						final Context context = getApplicationContext();
						ArrayList<SearchableVenue> mapVenues = (ArrayList<SearchableVenue>) launchDataBundle.getSerializable(EXTRA_SEARCH_MAP_VENUES);
						// The bundled venues, the query and this comparator go to GoogleMapSearch,
						// whose results replace venues.
						venues = new GoogleMapSearch<SearchableVenue>(mapVenues, query, new Comparator<SearchableVenue>() {

							@Override
							public int compare(SearchableVenue sv1, SearchableVenue sv2) {
								return compareVenues(sv1, sv2);
							}

							private int compareVenues(SearchableVenue sv1, SearchableVenue sv2) {
								int result = 0;

								GOLocationManager manager = GOLocationManager.from(context);

								// Walking times are capped at 31 before being compared
								int walkCompare = Math.min(manager.timeValueToWalkTo(sv1.getPosition(), SearchActivity.this), 31) - Math.min(manager.timeValueToWalkTo(sv2.getPosition(), SearchActivity.this), 31);

								// With equal walking times, type 0 entries are ordered by their sort order
								if ((sv1.getType() == 0 || sv2.getType() == 0) && sv1.getSortOrder() != sv2.getSortOrder() && walkCompare == 0) {
									walkCompare = sv1.getSortOrder() - sv2.getSortOrder();
								}

								result += walkCompare;

								if (result == 0) {
									// Titles decide only when neither walking time nor sort order
									// separates the two venues.
									result += sv1.getTitle().compareToIgnoreCase(sv2.getTitle());
								}

								return result;
							}
						}).getSearchResults();
						// The activity is passed so the adapter can compute walking times for each
						// row.
						SearchAdapter mapSearchAdapter = new SearchAdapter(context, venues, this);
						if (listView != null) {
							listView.setAdapter(mapSearchAdapter);
						}
					}
					break;
				}
				if (sql != null) {
					mCursor = GCSQLiteUtils.rawQuery(database, sql);
				}
			}

			GOTextManager textManager = GOTextManager.from(this);

			emptyView.setTitle(textManager.getString(50704));

			if (null != mCursor) {
				// Ties the cursor's lifecycle to the activity's lifecycle.
				startManagingCursor(mCursor);

				cursorAdapter = new GOSimpleCursorAdapter(this, mCursor, "Id");
			}
			

			// Sets the view adapter for the list view
			if (cursorAdapter != null) {
				listView.setAdapter(cursorAdapter);
			}
			// The empty view appears whenever the adapter has no rows or no adapter was set.
			listView.setEmptyView(emptyView);

			// Registers the listener
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (cursorAdapter != null) {
			Cursor cursor = cursorAdapter.getCursor();
			// The cursor must sit on the clicked row before its columns are read.
			cursor.moveToPosition(position);

			int itemId = GCCursor.getInt(cursor, "Id");

			// A null intent for an unknown object type means the click does nothing.
			Intent intent = GODetailsIntent.createIntent(this, GCCursor.getInt(cursor, "ObjectType"), itemId);
			if (intent != null) {
				startActivity(intent);
			}
		} else {
			// Map branch: commit writes the chosen venue's type and id synchronously before the
			// activity finishes.
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(GOUtils.getMapSearchResultTypeKey(), venues.get(position).getType());
			editor.putString(GOUtils.getMapSearchResultIdKey(), venues.get(position).getId());
			editor.commit();
			this.finish();
		}
	}

	@Override
	public String getMetricsViewName() {
		String value;

		// Type 0 or any unknown type falls to the default show path.
		switch (searchType) {
		case SearchType.ARTIST:
			value = "/schedule/search/artist";
			break;
		case SearchType.EVENT:
			value = "/schedule/search/event";
			break;
		case SearchType.SHOWS:
			value = "/schedule/search/show";
			break;
		case SearchType.MAPS:
			value = "/search/map";
			break;
		default:
			value = "/schedule/search/show";
			break;
		}

		return value;
	}

	/**
	 * The values that EXTRA_SEARCH_TYPE carries in the launch bundle.
	 */
	public interface SearchType {

		int SHOWS = 1282;
		int EVENT = 1281;
		int ARTIST = 1283;
		int MAPS = 1284;
	}
}
