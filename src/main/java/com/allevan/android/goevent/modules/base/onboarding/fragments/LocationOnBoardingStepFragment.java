/*
 * Builds the location onboarding page on top of the base step fragment. It hides the skip button,
 * inserts a pre-checked checkbox as the body container's second child, and forwards checkbox
 * changes to the step. It then binds the step a second time, so the step can reach the checkbox
 * text through getCheckboxTextView, which the base class's earlier binding could not. The checkbox
 * text is styled here, but its wording is left to the step.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.allevan.android.goevent.modules.base.onboarding.steps.LocationOnBoardingStep;

public class LocationOnBoardingStepFragment extends OnBoardingStepFragment {

    /**
     * Assigned in onCreateView and read by the step through getCheckboxTextView.
     */
    private TextView checkboxText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final LocationOnBoardingStep step = (LocationOnBoardingStep) getStep();
        Context context = getContext();

        v.findViewById(R.id.onboarding_skip_button).setVisibility(View.GONE);

        // Ten dp in pixels, used as the top and bottom margin around the checkbox.
        int bodyMargin = (int) (10 * getResources().getDisplayMetrics().density);

        final LinearLayout checkboxLayout = (LinearLayout) localInflater.inflate(R.layout.checkbox_left_text, getBodyContainerLayout(), false);
        LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutLp.gravity = Gravity.CENTER;
        linearLayoutLp.setMargins(0, bodyMargin, 0, bodyMargin);
        checkboxLayout.setPadding(0, 0, 0, 0);
        checkboxLayout.setLayoutParams(linearLayoutLp);

        checkboxText = (TextView) checkboxLayout.findViewById(R.id.check_text);

        checkboxText.setTextColor(GOColorManager.from(context).getColor("onboarding_main_color"));
        // The pixel dimension is divided by density because setTextSize(float) expects scaled
        // pixels.
        checkboxText.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
        checkboxText.setTypeface(Typeface.DEFAULT_BOLD);
        CheckBox checkboxView = (CheckBox) checkboxLayout.findViewById(R.id.check);

        // Set before the listener is attached, so the initial checked state is not reported to the
        // step.
        checkboxView.setChecked(true);

        checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                step.onCheckChanged((CheckBox) compoundButton, isChecked);
            }
        });

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getActionButton().getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, 0);

        // Index 1 places the checkbox right after the container's first child, and expects at
        // least one child to be there already.
        getBodyContainerLayout().addView(checkboxLayout, 1);

        //Bind listeners in the step
        step.bindFragmentContent(this);

        return v;
    }

    public TextView getCheckboxTextView() {
        return checkboxText;
    }
}
