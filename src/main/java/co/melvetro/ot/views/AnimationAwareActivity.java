package co.melvetro.ot.views;

import android.transition.Transition;

/**
 * Lets an activity supply its own Transition for a given transitionType.
 */
public interface AnimationAwareActivity {
    //Allows override of transition
    Transition getTransition(int transitionType);
}
