/*
 * Builds a schedule list row in code: a full-width header bar over a horizontal line that holds a
 * narrow colour strip and a column of three texts. Colours come from the colour manager. The
 * setters fill the texts and hide the optional parts, so one cell can be reused for rows with or
 * without a header or subtitles.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A row of a schedule list: an optional section header above a line with the row's tag colour,
 * its title and up to two subtitles.
 */
public class GOListViewCell extends LinearLayout {
    private final TextView header;
    private final View tagColor;
    private final TextView title;
    private final TextView subtitle;
    private final TextView subtitle2;
    /**
     * Left protected, so a subclass can reach the row's horizontal line.
     */
    protected final LinearLayout line;

    public GOListViewCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final GOColorManager colors = GOColorManager.from(context);
        final int padding = dp(8);

        header = new TextView(context);
        // Half the padding above and below keeps the header bar thinner than the row.
        header.setPadding(padding, padding / 2, padding, padding / 2);
        header.setTextColor(colors.getColor("barcontainer_text"));
        header.setBackgroundColor(colors.getColor("barcontainer_background"));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tagColor = new View(context);
        // A 4 dp strip as tall as the line; a colour of 0 is transparent, so a row without a tag
        // shows no strip.
        line.addView(tagColor, new LayoutParams(dp(4), LayoutParams.MATCH_PARENT));

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, padding, padding, padding);
        // Zero width with weight 1 gives the texts all the width the strip leaves.
        line.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle = new TextView(context);
        subtitle2 = new TextView(context);
        for (TextView text : new TextView[]{title, subtitle, subtitle2}) {
            text.setTextColor(colors.getColorStateList("list_cell_text", "list_cell_text_pressed"));
            texts.addView(text);
        }
    }

    protected int dp(int value) {
        // Converts dp to pixels for the screen density, truncated to an int: dp(8) at density 2 is
        // 16 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * @param header the section header text, none when null
     */
    public void setHeader(String header) {
        this.header.setText(header);
        // Only null hides the bar; an empty string still shows an empty header.
        this.header.setVisibility(header != null ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        // The title is always shown, unlike the subtitles, which hide when null or empty.
        this.title.setText(title);
    }

    public void setSubtitle(String subtitle) {
        setText(this.subtitle, subtitle);
    }

    public void setSubtitle2(String subtitle2) {
        setText(this.subtitle2, subtitle2);
    }

    /**
     * @param color the colour of the row's tag, 0 for none
     */
    public void setTagColor(int color) {
        tagColor.setBackgroundColor(color);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
