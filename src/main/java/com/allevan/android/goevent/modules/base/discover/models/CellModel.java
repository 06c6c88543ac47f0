/*
 * Carries the display state of one discover cell as public fields, filled in by the code that
 * builds the grid. The adapter reads the cell through CELL_TYPE. The audio fields and
 * playerButtonStatus together say what the cell's DiscoverPlayerButton should show.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

import java.util.Date;

/**
 * A discover cell: an event or an artist (type 0 or 2, as GOUtils.BaseType), or during the
 * festival one of their shows.
 */
public class CellModel extends Model {
    /**
     * Id of the event or artist in the table chosen by type.
     */
    public int id;
    public int type;
    /**
     * Suffix appended to build the cell's photo name; may differ per cell size.
     */
    public String photoSuffix;
    public String title;
    /** During the festival: the show's time and venue. */
    public String subtitle;
    /** A Constants.GOSchedulePeriod value: the show's period against now. */
    public int onAir;
    /** During the festival: the show's day. */
    public Date startDate;
    public Date startDateTime;
    /** The tag's colour, 0 for no tag. */
    public int tagColor;
    /**
     * Where the cell's audio is streamed from; audioType says how it is played.
     */
    public String audioUrl;
    public GOAudioConstants.AudioType audioType;
    /** 0 stopped, 1 playing, 2 loading. */
    public int playerButtonStatus;

    /**
     * Every cell, whatever its type or onAir period, uses the one cell view type.
     */
    @Override
    public int getModelType() {
        return DiscoverAdapter.CELL_TYPE;
    }
}
