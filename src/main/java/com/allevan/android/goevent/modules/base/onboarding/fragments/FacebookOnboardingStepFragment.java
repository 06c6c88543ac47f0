/*
 * Builds the Facebook onboarding page on top of the base step fragment. After the base view
 * exists, it empties the body container and hides the skip button. It then adds one TextView per
 * feature text from the step and appends a pre-checked checkbox whose changes go to the step. With
 * two or more texts, each line is left-aligned and gets a drawn marker through the inner span
 * class; a single text is centred without one.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.onboarding.steps.FacebookOnBoardingStep;

public class FacebookOnboardingStepFragment extends OnBoardingStepFragment {

    /**
     * Paragraph span that indents every line of its paragraph by a fixed pixel margin and draws a
     * marker glyph in that margin.
     */
    private class LeadingMarkerSpan implements LeadingMarginSpan {
        private int margin = 0;

        public LeadingMarkerSpan(int margin) {
            this.margin = margin;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return margin;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {

            // The span covers only the first character, so this check limits drawing to the
            // paragraph's first line, while wrapped lines still get the indent. The glyph sits at
            // x 0, with its baseline raised by the paint's descent above the line bottom.
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = p.getStyle();
                p.setStyle(Paint.Style.FILL);
                c.drawText("\u3009", 0, bottom - p.descent(), p); // the chevron char
                p.setStyle(style); // restoring original paint style
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        final FacebookOnBoardingStep step = (FacebookOnBoardingStep) getStep();

        // Clears whatever the base layout and the step's earlier binding put in the body
        // container, so only the views added below remain.
        getBodyContainerLayout().removeAllViews();

        v.findViewById(R.id.onboarding_skip_button).setVisibility(View.GONE);

        // Converts dp to pixels by density and truncates; for example, at density 2.0 the marker
        // margin is 40 px and the body spacing is 20 px.
        final int bulletPointMargin = (int) (20 * getResources().getDisplayMetrics().density);
        int bodyMargin = (int) (10 * getResources().getDisplayMetrics().density);

        for (String featureText : step.getFeatureTexts()) {
            TextView tv = new TextView(getContext());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, bodyMargin);

            tv.setLayoutParams(lp);

            // The choice depends on the size of the whole list, not on this entry: two or more
            // texts get markers, and exactly one is centred.
            if(step.getFeatureTexts().size() > 1) {
                tv.setGravity(Gravity.LEFT);

                // A null or empty entry in the marker case still adds a TextView, just with no
                // text, since the span needs a character at index 0.
                if (featureText != null && featureText.length() > 0) {
                    //build spannable with bullet points
                    SpannableString spannable = new SpannableString(featureText);

                    spannable.setSpan(new LeadingMarkerSpan(bulletPointMargin), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    tv.setText(spannable);
                }
            } else {
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setText(featureText);
            }

            tv.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
            // getDimension returns pixels while setTextSize(float) takes scaled pixels, so 28 px
            // at density 2.0 becomes 14.
            tv.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);

            getBodyContainerLayout().addView(tv);
        }


        // Inflated with the base class's themed inflater and not attached, so the layout params
        // set below apply when it is added last to the container.
        final LinearLayout checkboxLayout = (LinearLayout) localInflater.inflate(R.layout.checkbox_left_text, getBodyContainerLayout(), false);
        LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutLp.gravity = Gravity.CENTER;
        linearLayoutLp.setMargins(0, bodyMargin, 0, bodyMargin);
        checkboxLayout.setPadding(0, 0, 0, 0);
        checkboxLayout.setLayoutParams(linearLayoutLp);

        TextView checkboxText = (TextView) checkboxLayout.findViewById(R.id.check_text);
        checkboxText.setText(GOTextManager.from(getContext()).getString(106903));
        checkboxText.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
        checkboxText.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
        checkboxText.setTypeface(Typeface.DEFAULT_BOLD);
        CheckBox checkboxView = (CheckBox) checkboxLayout.findViewById(R.id.check);

        // Checked before the listener is attached, so this initial state is not reported to the
        // step.
        checkboxView.setChecked(true);

        checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                step.onCheckChanged(compoundButton, isChecked);
            }
        });

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getActionButton().getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, 0);

        getBodyContainerLayout().addView(checkboxLayout);

        return v;
    }
}
