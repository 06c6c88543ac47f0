/*
 * Lets a listener override only the animation callbacks it uses. The class is abstract although
 * every callback has a body, so it must be subclassed, often anonymously.
 */
package com.allevan.android.goevent.gcframework.view.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener whose callbacks do nothing, for listeners that need only some of them.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
