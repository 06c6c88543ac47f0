package com.allevan.android.goevent.modules.timeline;

import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;

/**
 * The modal screen that shows a day's timeline (TimelineFragment), opened from the show lists.
 */
public class TimelineActivity extends GOBlurModalOneFragmentActivity {
}
