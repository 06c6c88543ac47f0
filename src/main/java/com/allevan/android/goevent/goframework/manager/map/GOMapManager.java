package com.allevan.android.goevent.goframework.manager.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.map.MapSyncingService;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.Time;
import com.allevan.android.goevent.modules.googlemap.GOPersonalMarker;
import com.allevan.android.goevent.root.GoeventApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that gives information about the map.
 * 
 * It takes the map from the assets if it hasn't been downloaded yet.
 *
 */
public class GOMapManager implements GOManager {

	/** The map was updated successfully. */
	public static final int MAP_OTA_STATE_SUCCESS = 0;
	/** The map is being updated. */
	public static final int MAP_OTA_STATE_FETCHING = 1;
	/** The map did not update correctly. */
	public static final int MAP_OTA_STATE_ERROR = 2;
	/** We do not know the state of the map. */
	public static final int MAP_OTA_STATE_UNKNOWN = -1;

	/** How much we add to the zoom level provided by the server.
	 * This enables us to zoom more than we have tiles. */
	public static final int EXTRA_TILE_ZOOM_LEVEL = 2;

	/** File name of a map's thumbnail. */
	public static final String FILE_THUMBNAIL_PNG_NAME = "thumbnail.png";

	/** The format of a map's directory in the assets. */
	private static final String MAP_DIR_FORMAT = "Maps" + File.separator + "map_%d_%s" + File.separator + "%s";
	/** The format from which we get the tiles. */
	private static final String TILE_PATH_FORMAT = "%s" + File.separator + "%d" + File.separator + "%d" + File.separator + "%d.png";
	/** Path of the default overlay tile in the assets. */
	private static final String DEFAULT_TILE_PATH = "Maps" + File.separator + "overlay_default_tile.png";

	/** Singleton holding the instance of the GOMapManager. */
	private static GOMapManager instance;
	/** "Global" Context. */
	private Context context;

	/** Maps by their IDs. */
	private HashMap<Integer, Map> maps;
	/** State of the manager. */
	private int state = MAP_OTA_STATE_UNKNOWN;
	/** When was the last map sync. */
	private long lastUpdateTime;

	/** List of the paths to the folder where we can find the custom tiles by the maps' IDs. */
	private SparseArray<String> tilePaths = new SparseArray<String>();
	/** List of the paths to the folder where we can find the thumbnails by the maps' IDs. */
	private SparseArray<String> thumbnailPaths = new SparseArray<String>();

	/** Names (id_suffix) of all known maps, saved locally or in the assets. */
	private HashSet<String> mapNames = new HashSet<String>();
	
	/**
	 * Notified by reset() after maps are reloaded.
	 */
	private ArrayList<OnMapChangeListener> listeners = new ArrayList<OnMapChangeListener>();

	/** How often the map should be updated at maximum. */
	private final static long UPDATE_INTERVAL = Time.GD_DAY;

	/** The pattern used to dynamically import and update custom maps. */
	private static Pattern MAP_DIR_PATTERN = Pattern.compile("map_([0-9]+)_([0-9]+)");
	/** Pattern to scan the map and only use the most recent ones from the assets. */
	private static Pattern VERSIONED_NAME_PATTERN = Pattern.compile("([0-9]+)_([0-9]+)");
	/** Pattern to scan the map and write the time of last update in a pretty format. */
	private static Pattern TIMESTAMP_PATTERN = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})\\d{6}");
	
	/**
	 * Creates an instance of the class.
	 * @param context The current context.
	 */
	private GOMapManager(Context context) {
		// The application context is kept so the singleton holds no reference to a short-lived
		// Activity.
		this.context = context.getApplicationContext();

		reloadMaps();
	}
	
	/**
	 * Load all maps and venueLocations.
	 */
	private void loadMaps() {
		maps = new HashMap<Integer, Map>();
		
		// get database
		SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
		
		Cursor c = GCSQLiteUtils.rawQuery(db,
			"SELECT _id, name, show_google_map, " +
					"center_latitude, " +
					"center_longitude, " +
					"center_radius, " +
					"friends_finder_activated, " +
					"sort_order, " +
					"has_overlay, " +
					"overlay_suffix " +
					"FROM Maps ORDER BY sort_order ASC");

		if (c != null) {
			while(c.moveToNext()) {
				int id = c.getInt(0);
				String name = c.getString(1);
				Boolean showGoogleMap = c.getInt(2) !=  0;
				double centerLatitude = c.getDouble(3);
				double centerLongitude = c.getDouble(4);
				int centerRadius = c.getInt(5);
				boolean friendsFinderActivated = !c.isNull(6) && c.getInt(6) != 0;
				int sortOrder = c.getInt(7);
				String overlaySuffix = c.getString(9);
				// The overlay comes from the database flag, so a map whose tiles are not installed
				// yet is still synced. The zoom range is read only when tiles exist locally or in
				// the assets.
				Boolean hasOverlay = c.getInt(8) != 0;

				float minZoom = 0;
				float maxZoom = 0;
				// get min and max zoom if has overlay.
				if (hasOverlay && hasTiles(id)) {
					minZoom = getMinZoom(id);
					maxZoom = getMaxZoom(id);
				}
				// The maximum zoom is raised above the deepest tile level. With tiles up to level
				// 16, the map allows zoom 18.
				Map map = new Map(id, name, showGoogleMap, centerLatitude, centerLongitude, centerRadius, friendsFinderActivated, sortOrder, hasOverlay, minZoom, maxZoom + EXTRA_TILE_ZOOM_LEVEL, overlaySuffix);
				// Entries go into a HashMap, so getMapsList() does not follow the sort_order of
				// the query.
				maps.put(id, map);
			}
			
			
			c.close();
		}
		
		// retrieve venues locations
		c = GCSQLiteUtils.rawQuery(db,
			"SELECT map_id, venue_id, latitude, longitude " +
			"FROM VenuesLocations");
		
		if (c != null) {
			while(c.moveToNext()) {
				int mapId = c.getInt(0);
				int venueId = c.getInt(1);
				double venueLatitude = c.getDouble(2);
				double venueLongitude = c.getDouble(3);
				
				// Venue locations whose map ID is not in Maps are dropped.
				if (maps.get(mapId) != null) {
					maps.get(mapId).getVenueLocations().append(venueId, new VenueLocation(mapId, venueId, venueLatitude, venueLongitude));
				}
			}
			c.close();
		}		
		
		// add personal markers locations in the right map
	    SharedPreferences sharedPref = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
	    String json = sharedPref.getString(GOUtils.getMapPersonalMarkersKey(), null);
	    Gson gson = new Gson();
		// Gson returns null for a null string, which is why the loop below is guarded by the json
		// check.
		ArrayList<GOPersonalMarker> savedMarkers = gson.fromJson(json, new TypeToken<ArrayList<GOPersonalMarker>>(){}.getType());
		
		if (json != null) {
			for (GOPersonalMarker savedMarker : savedMarkers) {
				int mapId = savedMarker.getMapId();
				
				// contains() prevents the same saved marker from being added twice when maps are
				// reloaded.
				if (maps.get(mapId) != null && !maps.get(mapId).getPersonalMarkers().contains(savedMarker))  {
					maps.get(mapId).getPersonalMarkers().add(savedMarker);
				}
			}
		}
	}
	
	/**
	 * Loads the personal markers from the Shared Preferences
	 * in the custom user map.
	 * @return the GOPersonalMarker ArrayList
	 */
	private ArrayList<GOPersonalMarker> loadPersonalMarkers() {
		SharedPreferences sharedPref = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
		// The "[]" default gives an empty list rather than null when nothing has been saved yet.
		String json = sharedPref.getString(GOUtils.getMapPersonalMarkersKey(), "[]");
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<ArrayList<GOPersonalMarker>>(){}.getType());
	}
	
	/**
	 * Saves the personal markers to the Shared Preferences
	 * in the custom user map.
	 * @param personalMarkers The array list we want to save
	 */
	private void savePersonalMarkers(ArrayList<GOPersonalMarker> personalMarkers) {
		SharedPreferences sharedPref = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		Gson gson = new Gson();
		String json = gson.toJson(personalMarkers, new TypeToken<ArrayList<GOPersonalMarker>>(){}.getType());
		editor.putString(GOUtils.getMapPersonalMarkersKey(), json);
		editor.apply();
	}
	
	/**
	 * Adds the personal marker to the GOPersonalMarkersArray in their corresponding map.
	 * @param marker The personal marker object.
	 * @param mapId The map id.
	 */
	public void addPersonalMarker(GOPersonalMarker marker, int mapId) {
		// The in-memory map and the saved list are updated together. The saved list is reread each
		// time, so markers from every map are kept in it.
		Map map = GOMapManager.from(context).getMaps().get(mapId);
		if (map != null) {
			map.getPersonalMarkers().add(marker);
			ArrayList<GOPersonalMarker> savedMarkers = loadPersonalMarkers();
			savedMarkers.add(marker);
			savePersonalMarkers(savedMarkers);
		}
	}
	
	/**
	 * Removes the personal marker from the GOPersonalMarkersArray in their corresponding map.
	 * @param marker The personal marker object.
	 * @param mapId The map id.
	 */
	public void removePersonalMarker(GOPersonalMarker marker, int mapId) {
		Map map = GOMapManager.from(context).getMaps().get(mapId);
		if (map != null) {
			map.getPersonalMarkers().remove(marker);
			ArrayList<GOPersonalMarker> savedMarkers = loadPersonalMarkers();
			savedMarkers.remove(marker);
			savePersonalMarkers(savedMarkers);
		}
	}
	
	public Map getMapForVenueId(int venueId) {
		for (Map map: getMapsList()) {
			if (map.getVenueLocations().get(venueId) != null) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Returns the internal map itself, not a copy.
	 */
	public HashMap<Integer, Map> getMaps() {
		return maps;
	}

	public List<Map> getMapsList() {
		ArrayList<Map> mapsList = new ArrayList<Map>();
		mapsList.addAll(getMaps().values());
		return mapsList;
	}

	public boolean hasMapWithFriendFinder() {
		boolean hasMapWithFriendFinder = false;
		for (Map map: getMapsList()) {
			if (map.isFriendFinderActivated()) {
				hasMapWithFriendFinder = true;
				break;
			}
		}
		return hasMapWithFriendFinder;
	}
	
	public String getVenuesIds(Map map) {
		String venuesIds = "";
		
		SparseArray<VenueLocation> venueLocations = map.getVenueLocations();
		
		if (venueLocations != null && venueLocations.size() > 0) {
			for (int i = 0; i < map.getVenueLocations().size(); i++) {
				// Keys 4 and 7 build ",4,7", and substring(1) drops the leading comma to give
				// "4,7". A map with no venues returns null, not an empty string.
				venuesIds += "," + String.valueOf(venueLocations.keyAt(i));
			}
			
			venuesIds = venuesIds.substring(1);
		} else {
			venuesIds = null;
		}
		
		return venuesIds;
	}

	/**
	 * Scans the assets for any maps.
	 */
	private void scanMapAssets() {
		AssetManager am =  context.getAssets();
		try {
			String[] mapsInAssets = am.list("Maps");

			for (int i = 0; i < mapsInAssets.length; ++i) {
				if (!MAP_DIR_PATTERN.matcher(mapsInAssets[i]).find()) { // Not a map dir
					continue;
				}
				boolean shouldBeAdded = true;

				// If there are two different versions of the same map
				// only keep the most recent.
				String toReplace = "";
				for (String mapName : mapNames) {
					Matcher known = VERSIONED_NAME_PATTERN.matcher(mapName);
					Matcher inAssets = VERSIONED_NAME_PATTERN.matcher(mapsInAssets[i]);
					if (known.find() && inAssets.find() && known.groupCount() >= 2 && inAssets.groupCount() >= 2 && 
							inAssets.group(1).equalsIgnoreCase(known.group(1))) {
						// The new map in the assets is newer than the one in the folder.
						if (known.group(2).compareToIgnoreCase(inAssets.group(2)) < 0) {
							int id = Integer.valueOf(known.group(1));
							// Dropping the local paths makes tile and thumbnail reads fall back to
							// the newer copy in the assets.
							thumbnailPaths.remove(id);
							tilePaths.remove(id);
							toReplace = mapName;
						} else {
							shouldBeAdded = false;
						}
						break;
					}
				}
				if (toReplace.length() > 0) {
					mapNames.remove(toReplace);
				}
				if (shouldBeAdded) {
					// Names are stored without the "map_" prefix: "map_3_0100" becomes "3_0100".
					// getMapSuffix and getMapsIdsToUpdate rely on this form.
					mapNames.add(mapsInAssets[i].replace("map_", ""));
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the maps.
	 */
	private synchronized void reloadMaps() {
		// Order matters: staged maps are moved in first, then local folders are scanned, then
		// assets are compared against them, and only then is the database read. hasTiles and the
		// zoom lookups depend on tilePaths and mapNames being filled.
		
		// Import & update maps.
		File mapsDir = new File(GOFileUtils.getMapPathToApply(context));
		if (mapsDir.exists() && mapsDir.isDirectory()) {
			for (File mapDir : mapsDir.listFiles()) {
				try {
					Matcher m = MAP_DIR_PATTERN.matcher(mapDir.getName());
					if (m.find()) {
						String mapDirName = m.group(0);
						String newFilePath = GOFileUtils.getMapPath(context) + File.separator + mapDirName + File.separator;
						//delete older version of maps
						File installedMapsDir = new File(GOFileUtils.getMapPath(context));
						if (installedMapsDir.exists() && installedMapsDir.isDirectory()) {
							// Every existing folder for this map ID is deleted before the new one
							// is moved in. For example, importing map_3_0200 removes map_3_0100,
							// so only one version per ID stays on disk.
							String idPrefix = "map_" + m.group(1) + "_";
							HashSet<File> mapsToDelete = new HashSet<File>();
							for (File toDelete : installedMapsDir.listFiles()) {
								if (toDelete.exists() && toDelete.isDirectory() && toDelete.getName().contains(idPrefix)) {
									mapsToDelete.add(toDelete);
								}
							}
							for (File dir : mapsToDelete) {
								GOFileUtils.deleteHierarchy(dir, true);
							}
						}
						

						// move thumbnail
						File oldThumbnail = new File(mapDir.getAbsolutePath() + File.separator + FILE_THUMBNAIL_PNG_NAME);
						GOFileUtils.moveFile(oldThumbnail, new File(newFilePath));

						// move tiles
						File oldTiles = new File(mapDir.getAbsolutePath() + File.separator + "tiles");
						File newTiles = new File(newFilePath + "tiles" + File.separator);
						// The destination tiles folder is emptied only when new tiles arrive, so a
						// staged map without tiles keeps the tiles already installed.
						if (oldTiles.exists() && newTiles.exists()) {
							GOFileUtils.deleteHierarchy(newTiles, false);
						}

						GOFileUtils.moveFiles(oldTiles, newTiles);
					}
				} catch (Exception e) {
					//Avoid problem during import.
				}
			}
			//delete the directory of the maps to apply, they have been moved.
			GOFileUtils.deleteHierarchy(mapsDir, true);
		}

		// Scan for maps.
		tilePaths.clear();
		thumbnailPaths.clear();
		mapNames = new HashSet<String>();
		mapsDir = new File(GOFileUtils.getMapPath(context));
		
		if (mapsDir.exists() && mapsDir.isDirectory()) {

			for (File mapDir : mapsDir.listFiles()) {
				try {
					Matcher m = MAP_DIR_PATTERN.matcher(mapDir.getName());
					if (m.find()) {
						int mapId = Integer.parseInt(m.group(1));
						mapNames.add(mapDir.getName().replace("map_", ""));
						File tiles = new File(mapDir.getAbsolutePath() + File.separator
								+ "tiles");
						if (tiles.exists()) {
							tilePaths.put(mapId, tiles.getAbsolutePath());
						}

						File thumbnail = new File(mapDir.getAbsolutePath() + File.separator
								+ FILE_THUMBNAIL_PNG_NAME);
						if (thumbnail.exists()) {
							thumbnailPaths.put(mapId, thumbnail.getAbsolutePath());
						}
					}
				} catch (Exception e) {
					//Avoid problem during import.
				}
			}
		}
		scanMapAssets();

		loadMaps();
	}
	
	/**
	 * Unlike flush, this also notifies listeners after reloading.
	 */
	public void reset() {
		reloadMaps();
		for (OnMapChangeListener listener: listeners) {
			listener.onMapUpdated();
		}
	}

	/**
	 * Returns the manager for giving context.
	 * @param context A valid Context.
	 * @return The instance of the GOMapManager.
	 */
	public static GOMapManager from(Context context) {
		// The instance is created once, and the context passed later calls is ignored.
		if (instance == null) {
			// Kept by the application as well, so that flushManagers() reloads the maps after an
			// update.
			instance = GoeventApplication.getManager(context, GOMapManager.class, GOMapManager::new);
		}
		return instance;
	}

	public void update() {
		update(false);
	}

	public void update(boolean forceSync) {

		switch (state) {
		case MAP_OTA_STATE_SUCCESS:
		case MAP_OTA_STATE_FETCHING:
		case MAP_OTA_STATE_ERROR:
			break;
		default:
			// Check if not too much time has passed.
			if (forceSync || lastUpdateTime == -1 || (lastUpdateTime + UPDATE_INTERVAL) < System.currentTimeMillis()) {
				// Mark as fetching.
				setState(MAP_OTA_STATE_FETCHING);

				// Launch fetch process.
				Intent intent = new Intent(Intent.ACTION_SYNC, null, context, MapSyncingService.class);
				context.startService(intent);
			}
		}
	}

	/**
	 * Sets the state.
	 * @param state The state to set.
	 */
	public synchronized void setState(int state) {
		// Only UNKNOWN lets update() start a sync. SUCCESS is never stored: it records the sync
		// time (unless the previous state was ERROR) and falls back to UNKNOWN. FETCHING is taken
		// only from UNKNOWN. ERROR sticks and blocks update() until a later setState call moves it
		// back to UNKNOWN.
		switch (state) {
		case MAP_OTA_STATE_SUCCESS:
			if (this.state != MAP_OTA_STATE_ERROR) {
				lastUpdateTime = System.currentTimeMillis();
			}
			this.state = MAP_OTA_STATE_UNKNOWN;
			break;
		case MAP_OTA_STATE_FETCHING:
			if (this.state == MAP_OTA_STATE_UNKNOWN) {
				this.state = state;
			}
			break;
		case MAP_OTA_STATE_ERROR: 
			this.state = state;
			break;
		default:
			this.state = MAP_OTA_STATE_UNKNOWN;
		}
	}

	/**
	 * Returns the Bitmap of the tile represented by the arguments.
	 * @param mapId The ID of the map.
	 * @param zoom The zoom of the tile.
	 * @param x The x of the tile.
	 * @param y The y of the tile.
	 * @return The Bitmap of the tile.
	 * @throws IOException If the file doesn't exist.
	 */
	public synchronized Bitmap getTileBitmap(int mapId, int zoom, int x, int y) throws IOException {
		try (InputStream tile = getTileStream(mapId, zoom, x, y)) {
			return BitmapFactory.decodeStream(tile);
		}
	}

	/**
	 * Returns stream of the tile represented by the arguments.
	 * @param mapId The ID of the map.
	 * @param zoom The zoom of the tile.
	 * @param x The x of the tile.
	 * @param y The y of the tile.
	 * @return The stream of the tile.
	 * @throws IOException If the file doesn't exist.
	 */
	public synchronized InputStream getTileStream(int mapId, int zoom, int x, int y) throws IOException {
		String tileBase = tilePaths.get(mapId);

		// Tiles come from the local folder when one was found, otherwise from the assets. For map
		// 3 with suffix "0100", zoom 15, x 10, y 20, the asset path is
		// Maps/map_3_0100/tiles/15/10/20.png.
		return tileBase == null ? 
			context.getAssets().open(
				String.format(TILE_PATH_FORMAT, String.format(MAP_DIR_FORMAT, mapId, getMapSuffix(mapId), "tiles"), zoom, x, y)) : 
				new FileInputStream(String.format(TILE_PATH_FORMAT, tileBase, zoom, x, y));
	}

	/**
	 * Gets the default tile.
	 * @return The stream to it.
	 */
	public synchronized InputStream getDefaultTile() {

		InputStream defaultTile = null;
		try {
			defaultTile =  context.getAssets().open(DEFAULT_TILE_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return defaultTile;
	}

	/**
	 * Lists the tile names (in this, zoom levels).
	 * @param mapId The ID of the Map.
	 * @return An array containing the zoom levels in string.
	 */
	private String[] listTileNames(int mapId) {
		String[] names = null;
		String tileBase = tilePaths.get(mapId);
		try {
			names = tileBase == null ?
				context.getAssets().list(
					String.format(MAP_DIR_FORMAT, mapId, getMapSuffix(mapId), "tiles")) : new File(tileBase).list(
						new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								// Entries starting with "__" or "." are skipped, so they never
								// count as zoom levels.
								return !filename.startsWith("__")
										&& !filename.startsWith(".");
							}});
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Numeric sort puts "9" before "10", where a string sort would not. Every entry must parse
		// as an integer.
		Arrays.sort(names, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareNumeric((String) o1, (String)o2);
			}

			public int compareNumeric(String o1, String o2) {
				return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
			}});
		return names;
	}

	/**
	 * Gets the min zoom for the given map (gets the lowest zoom level in the tiles directory).
	 * @param mapId The ID of the map.
	 * @return The lowest zoom level.
	 */
	private float getMinZoom(int mapId) {

		String[] zoomLevels = listTileNames(mapId);

		return Float.parseFloat(zoomLevels[0]);
	}

	/**
	 * Gets the max zoom for the given map (gets the highest zoom level in the tiles directory).
	 * @param mapId The ID of the map.
	 * @return The highest zoom level.
	 */
	private float getMaxZoom(int mapId) {

		String[] zoomLevels = listTileNames(mapId);

		return Float.parseFloat(zoomLevels[zoomLevels.length-1]);
	}

	/**
	 * Checks if there are any overlays for the specified map: a zoom level in the tiles folder that
	 * getMinZoom and getMaxZoom read, the local one when found, otherwise the assets.
	 * @param mapId The ID of the map.
	 * @return true if there are, false if there aren't.
	 */
	private boolean hasTiles(int mapId) {
		return listTileNames(mapId).length > 0;
	}

	/**
	 * Returns the thumbnail stream.
	 * @param mapId The ID of the map.
	 * @return The stream to read from.
	 * @throws IOException If the file is not present in the assets.
	 */
	public synchronized InputStream getThumbnail(Context context, int mapId) throws IOException {
		String thumbnailPath = thumbnailPaths.get(mapId);
		return thumbnailPath == null ? context.getAssets().open(String.format(MAP_DIR_FORMAT, mapId, getMapSuffix(mapId), FILE_THUMBNAIL_PNG_NAME)) : new FileInputStream(thumbnailPath);
	}

	/**
	 * Gets the suffix (after "map_mapId_") of the given map.
	 * @param mapId The map identifier.
	 * @return The suffix, or an empty string if none is known.
	 */
	private String getMapSuffix(int mapId) {
		String suffix = "";
		for (String name : mapNames) {
			// Matches the stored name starting with "<id>_" and returns the part after the first
			// underscore: "3_0100" gives "0100", and "13_0200" is not map 3's.
			if (name.startsWith(String.format(Locale.US, "%d_%s", mapId, ""))) {
				suffix = name.split("_")[1];
				break;
			}
		}
		return suffix;
	}

	/**
	 * Returns the list of maps to update.
	 * For this, we use the overlay version suffix.
	 * @return A list of IDs to update.
	 */
	public ArrayList<Integer> getMapsIdsToUpdate() {
		ArrayList<Integer> mapIds = new ArrayList<Integer>();

		for (Map map : getMapsList()) {
			if (map.isWithOverlay()) {
				String namePrefix = String.format(Locale.US, "%d_%s", map.getId(), "");
				// A map with no known local or asset version is always listed. Otherwise it is
				// listed when the server's overlay suffix sorts after the known one, for example
				// "0200" against "0100".
				boolean needsUpdate = true;
				for (String mapName : mapNames) {
					if (mapName.startsWith(namePrefix)) {
						String[] split = mapName.split("_");
						if (split.length >= 2) {
							needsUpdate = map.getOverlaySuffix().compareToIgnoreCase(split[1]) > 0;							
						}
					}
				}
				if (needsUpdate) {
					mapIds.add(map.getId());
				}
			}
		}

		return mapIds;
	}

	/**
	 * Returns a String describing the currently installed maps.
	 * @return The info.
	 */
	public String getMapInfoForCredits() {
		String info = "";

		for (String mapName : mapNames) {
			if (info.length() > 0) {
				info += "<br />";
			}
			String[] split = mapName.split("_");
			String name = split[1];
			Matcher m = TIMESTAMP_PATTERN.matcher(name);
			// Each entry reads "<id> <version>", and entries are separated by HTML line breaks.
			info += split[0] + " ";
			if (m.find()) {
				StringBuffer sb = new StringBuffer();
				// The first fourteen digits are regrouped as year-month-day hour:minute:second.
				// The six trailing digits of the match are dropped.
				m.appendReplacement(sb, "$1-$2-$3 $4:$5:$6");
				info += sb.toString();
			} else {
				info += name;
			}
		}

		return info;
	}

	@Override
	public void flush(final Context context) {
		// Reloads without notifying listeners.
		reloadMaps();
	}
	
	public void addOnMapChangeListener(OnMapChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeOnMapChangeListener(OnMapChangeListener listener) {
		listeners.remove(listener);
	}
	
	public static interface OnMapChangeListener {
		public void onMapUpdated();
	}
}
