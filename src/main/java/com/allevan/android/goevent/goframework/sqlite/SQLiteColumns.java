/*
 * Holds constant values stored in schedule database columns, grouped by table, so code compares
 * named values instead of raw ints.
 */
package com.allevan.android.goevent.goframework.sqlite;

/**
 * Values of schedule database columns.
 */
public final class SQLiteColumns {

    private SQLiteColumns() {}

    public static final class Venue {

        private Venue() {}

        /** DetailViewType of a venue: what opens when it is chosen. */
        public enum DetailType {
            NONE(-1), DETAIL(0), SCHEDULE(1);

            private final int type;

            DetailType(int type) {
                this.type = type;
            }

            /**
             * The int written in the column; for example, SCHEDULE gives 1.
             */
            public int getType() {
                return type;
            }
        }
    }
}
