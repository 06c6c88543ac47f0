/*
 * Loads two lookup tables of tags into SparseArrays keyed by id and answers lookups from them.
 * Each GODatabaseCache runs its query with the manager's context and maps every row to a Tag or a
 * VenueTag. flush() drops both caches, so the next lookup reads the current database again.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.util.SparseArray;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerItem;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The tags of the schedule objects (table Tags) and of the map venues (table VenueTags) of the
 * current language's database, read once and kept until flushed.
 */
public class GOTagManager implements GOManager {

    /**
     * A tag of objects of one type (GOUtils.BaseType: 0 events, 1 shows, 2 artists, 4 venues).
     */
    public static class Tag implements GOFilterPickerItem {
        /**
         * Row id, used as the key in the manager's arrays and as the picker item's id.
         */
        public int id;
        public int objectType;
        public String title;
        /** ARGB, 0 for none. */
        public int color;

        public int getId() {
            return id;
        }

        @Override
        public String getText() {
            return title;
        }

        @Override
        public int getColor() {
            return color;
        }
    }

    /**
     * A tag of the map venues; its images are named after its id and image suffix.
     */
    public static class VenueTag extends Tag {
        public boolean canAssociateShows;
        public String imageSuffix;
    }

    private final Context context;
    /**
     * Column 0 is read as the id, 2 as the object type, 3 as the title and 4 as the colour; column
     * 1 is not read. A later row with the same id replaces the earlier one in the array.
     */
    private final GODatabaseCache<SparseArray<Tag>> tags = new GODatabaseCache<>(Requests.TAG_REQUEST, cursor -> {
        final SparseArray<Tag> tags = new SparseArray<>();
        while (cursor.moveToNext()) {
            final Tag tag = new Tag();
            tag.id = cursor.getInt(0);
            tag.objectType = cursor.getInt(2);
            tag.title = cursor.getString(3);
            tag.color = GOColorManager.parseColor(cursor.getString(4));
            tags.put(tag.id, tag);
        }
        return tags;
    });
    /**
     * VenueTags rows carry no object-type column, so every entry gets BaseType.VENUE. The columns
     * read are 0 for the id, 2 for the title, 3 for the colour, 4 for the flag and 5 for the image
     * suffix.
     */
    private final GODatabaseCache<SparseArray<VenueTag>> venueTags = new GODatabaseCache<>(Requests.VENUE_TAG_REQUEST, cursor -> {
        final SparseArray<VenueTag> tags = new SparseArray<>();
        while (cursor.moveToNext()) {
            final VenueTag tag = new VenueTag();
            tag.id = cursor.getInt(0);
            tag.objectType = GOUtils.BaseType.VENUE;
            tag.title = cursor.getString(2);
            tag.color = GOColorManager.parseColor(cursor.getString(3));
            // Any non-zero integer counts as true.
            tag.canAssociateShows = cursor.getInt(4) != 0;
            tag.imageSuffix = cursor.getString(5);
            tags.put(tag.id, tag);
        }
        return tags;
    });

    public static GOTagManager from(final Context context) {
        return GoeventApplication.getManager(context, GOTagManager.class, GOTagManager::new);
    }

    private GOTagManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the tag of Tags, or null
     */
    public Tag getTag(final int id) {
        // The first call of either getter loads that table; SparseArray.get returns null for an id
        // that is not in it.
        return this.tags.get(this.context).get(id);
    }

    /**
     * @return the tag of VenueTags, or null
     */
    public VenueTag getVenueTag(final int id) {
        return this.venueTags.get(this.context).get(id);
    }

    @Override
    public void flush(final Context context) {
        this.tags.flush();
        this.venueTags.flush();
    }
}
