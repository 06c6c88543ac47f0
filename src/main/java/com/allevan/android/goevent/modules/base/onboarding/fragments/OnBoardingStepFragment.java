/*
 * Base fragment for one onboarding page. It inflates a shared themed layout, colours the title,
 * body and buttons, and wires the action and skip buttons to the step. It caps the scroll area's
 * height after the first layout, then lets the step fill the views through bindFragmentContent.
 * setStep must be called before the view is created and before onStart, since both dereference the
 * step. Subclasses call super.onCreateView first, then rework the body container using the getters
 * and the shared themed inflater.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCDecorViewHack;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

public class OnBoardingStepFragment extends Fragment {

    private TextView titleText;
    private TextView bodyText;
    private LinearLayout bodyContainer;
    private Button actionButton;
    private OnBoardingStep step;

    /**
     * Themed inflater kept for subclasses, so the views they inflate pick up the onboarding style.
     */
    protected LayoutInflater localInflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cloning the inflater with a theme wrapper applies the onboarding theme to every view
        // inflated through it without changing the activity's theme.
        localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.GoeventThemeOnboarding));
        final View rootView = localInflater.inflate(R.layout.onboarding_basic_page, null);
        bodyContainer = (LinearLayout) rootView.findViewById(R.id.onboarding_body_container);

        int color = GOColorManager.from(getContext()).getColor("onboarding_main_color");

        titleText = (TextView) rootView.findViewById(R.id.onboarding_title);
        titleText.setTextColor(color);
        bodyText = (TextView) rootView.findViewById(R.id.onboarding_body_text);
        bodyText.setTextColor(color);

        actionButton = (Button) rootView.findViewById(R.id.onboarding_cta_button);
        actionButton.setText(step.getActionButtonText());
        actionButton.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));
        GCViewUtils.setBackground(actionButton,
                GOColorManager.from(getContext()).getButtonRoundedBackgroundDrawableAutoPressed("onboarding_main_color", R.dimen.onboarding_cta_button_corner_radius));

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step.onActionButtonClicked();
            }
        });

        String actionButtonImage = step.getActionButtonImage();
        if (actionButtonImage != null) {
            AutoColorDrawableAutoPressed drawable = new AutoColorDrawableAutoPressed(getContext(), actionButtonImage, "onboarding_alt_color");
            actionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        TextView skipButton = (TextView) rootView.findViewById(R.id.onboarding_skip_button);
        skipButton.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("onboarding_main_color"));
        skipButton.setText(step.getSkipButtonText());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step.onSkipButtonClicked();
            }
        });

        final MaxHeightScrollView scrollView = (MaxHeightScrollView) rootView.findViewById(R.id.onboarding_scrollview);

        // The scroll view's position and the button's height are known only after layout, so the
        // maximum height is worked out in a one-off global layout callback.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.setVerticalScrollBarEnabled(true);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    // Room left for the scroll view: for example, root 1920 minus top 400, bottom
                    // margin 30, button 150 and navigation bar 126 gives 1214 px.
                    int maxHeight = rootView.getHeight() - (int) scrollView.getY()
                    - ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).bottomMargin
                    - getActionButton().getHeight() - GCDecorViewHack.getNavigationBarHeight(getContext());

                    scrollView.setMaxHeight(maxHeight);
                    // Removed after the first pass so later layouts do not recompute the cap; a
                    // fresh observer is fetched because the one captured earlier may no longer be
                    // alive.
                    ViewTreeObserver observer = rootView.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // Runs last so the step can use the getters on fully created views; subclasses that change
        // the body afterwards may clear what it adds.
        step.bindFragmentContent(this);
        return rootView;
    }

    public TextView getTitleTextView() {
        return titleText;
    }

    public TextView getBodyTextView() {
        return bodyText;
    }

    public LinearLayout getBodyContainerLayout() {
        return bodyContainer;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public OnBoardingStep getStep() {
        return step;
    }

    public final void setStep(@NonNull OnBoardingStep step) {
        this.step = step;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards each start of the fragment to the step.
        step.onFragmentStart();
    }
}
