/*
 * Holds one row as column names mapped to text values, plus a fixed base type and a settable
 * header and tag color. Typed getters convert the stored text on each call: numeric ones fall back
 * to zero when the value is missing or unparsable, and date ones pass the text to GCSQLiteUtils.
 */
package com.allevan.android.goevent.goframework.model;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.Date;
import java.util.HashMap;

public class GODatabaseHashMap extends HashMap<String, String> implements GOUtils.BaseType {

    /**
     * Set only by the constructor and reported through getBaseType for GOUtils.BaseType.
     */
    private int baseType;
    private String header;
    private int tagColor;

    public GODatabaseHashMap(int baseType) {
        super();

        this.baseType = baseType;
    }

    @Override
    public int getBaseType() {
        return this.baseType;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
    }

    public String getHeader() {
        return header;
    }

    public int getTagColor() {
        return tagColor;
    }

    public String getString(String column) {
        return get(column);
    }

    public Date getDate(String column) {
        return GCSQLiteUtils.dateFromSQLiteDate(get(column));
    }

    public Date getTime(String column) {
        return GCSQLiteUtils.timeFromSQLiteDate(get(column));
    }

    public Date getDatetime(String column) {
        return GCSQLiteUtils.datetimeFromSQLiteDate(get(column));
    }

    /**
     * Parses the text each call: "12" gives 12, while "12.5", an absent column or "3000000000"
     * (beyond int range) all give 0.
     */
    public int getInt(String column) {
        int value;
        try {
            value = Integer.valueOf(get(column));
        } catch (NumberFormatException nfe) {
            value = 0;
        } catch (NullPointerException npe) {
            value = 0;
        }
        return value;
    }

    /**
     * An absent column makes Double.valueOf throw NullPointerException, caught below as 0.0; "1e3"
     * parses to 1000.0.
     */
    public double getDouble(String column) {
        double value;
        try {
            value = Double.valueOf(get(column));
        } catch (NumberFormatException nfe) {
            value = 0.0D;
        } catch (NullPointerException npe) {
            value = 0.0D;
        }
        return value;
    }

    public float getFloat(String column) {
        float value;
        try {
            value = Float.valueOf(get(column));
        } catch (NumberFormatException nfe) {
            value = 0.0f;
        } catch (NullPointerException npe) {
            value = 0.0f;
        }
        return value;
    }

    public long getLong(String column) {
        long value;
        try {
            value = Long.valueOf(get(column));
        } catch (NumberFormatException nfe) {
            value = 0L;
        } catch (NullPointerException npe) {
            value = 0L;
        }
        return value;
    }

    /**
     * Values outside the short range, such as "40000", fail parsing and give 0.
     */
    public short getShort(String column) {
        short value;
        try {
            value = Short.valueOf(get(column));
        } catch (NumberFormatException nfe) {
            value = 0;
        } catch (NullPointerException npe) {
            value = 0;
        }
        return value;
    }

    /**
     * Only "true" in any letter case gives true; "1", "yes" or an absent column give false.
     */
    public boolean getBoolean(String column) {
        return Boolean.valueOf(get(column));
    }

    /**
     * True both for an absent column and for one stored as null, since get cannot tell them apart.
     */
    public boolean isNull(String column) {
        return (get(column) == null) ? true : false;
    }
}
