/*
 * Holds the one text view of a daily header row, found once by id so binding only sets its text.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allevan.android.goevent.R;

/**
 * Daily header row on the discover_header layout: only its text is shown.
 */
public class DiscoverDailyHeaderHolder extends RecyclerView.ViewHolder {
    private TextView text;

    public DiscoverDailyHeaderHolder(View itemView) {
        super(itemView);

        text = (TextView) itemView.findViewById(R.id.text);
    }

    public TextView getText() {
        return text;
    }
}
