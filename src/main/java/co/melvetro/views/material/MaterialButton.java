/*
 * A material button themed with ThemeMaterialControl that clears the focused view of its host
 * Activity before running any click listener. It can also switch between an outlined look and a
 * filled accent look. It saves elevation and the state-list animator when outlined, and restores
 * them when filled again.
 */
package co.melvetro.views.material;

import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import co.melvetro.ot.oT;
import co.melvetro.views.R;

public class MaterialButton extends com.google.android.material.button.MaterialButton {

    /**
     * Cached host activity, set either by the two-argument setOnClickListener() or by the first
     * click's walk up the context chain.
     */
    private Activity activity = null;

    public MaterialButton(Context context) {
        // Every constructor wraps the given context in the control theme, so getContext() returns
        // that wrapper, not the caller's context.
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl));
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl), attrs);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl), attrs, defStyleAttr);
    }

    /**
     * Every listener is wrapped, so removing focus from the current view always happens before the
     * caller's callback. Passing null still installs a wrapper, so clicks keep clearing focus.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        super.setOnClickListener(view -> {
            // The activity is looked up lazily on the first click and then kept; a context chain
            // that holds no Activity leaves it null, so no focus is cleared.
            Context context = this.getContext();
            // Because the constructor's ContextThemeWrapper is the first link, a typical chain is
            // traced as wrapper, then its base Activity. The first pass steps to the base, and the
            // second pass finds the Activity and ends the loop.
            while (this.activity == null && context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    this.activity = (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Clearing focus lets a focused field, such as a text input, give up focus before the
            // click handler runs.
            if (this.activity != null && this.activity.getCurrentFocus() != null) {
                this.activity.getCurrentFocus().clearFocus();
            }
            if (listener != null) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Presetting the activity skips the context walk on clicks.
     */
    public void setOnClickListener(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.setOnClickListener(listener);
    }

    /**
     * Snapshot of the raised look taken when switching to outlined, used to restore it later.
     */
    private float originalElevation = 0;
    private StateListAnimator originalStateListAnimator = null;

    /**
     * Outlined mode removes elevation and press animation and uses a transparent background with
     * an accent stroke and text. Filled mode puts back an accent background with white text and no
     * stroke.
     */
    public void setOutlinedStyle(boolean outlined) {
        if (outlined) {
            originalElevation = this.getElevation();
            originalStateListAnimator = this.getStateListAnimator();
            this.setElevation(0f);
            this.setStateListAnimator(null);

            this.setBackgroundTintList(ColorStateList.valueOf(oT.getColor(this.getContext(), android.R.color.transparent)));
            this.setTextColor(oT.getColor(this.getContext(), co.melvetro.ot.R.color.accent));
            this.setStrokeColor(ColorStateList.valueOf(oT.getColor(this.getContext(), co.melvetro.ot.R.color.accent)));
            // Stroke width comes from oT.Graphics.cDP2PX applied to 0.5 for this context.
            this.setStrokeWidth(oT.Graphics.cDP2PX(this.getContext(), 0.5));
            this.setRippleColorResource(R.color.materialbutton_outlined_ripple);
        } else {
            // Only a positive saved elevation and a non-null saved animator are restored. Calling
            // filled mode without a prior outlined call leaves the current elevation and animator
            // untouched.
            if (originalElevation > 0) {
                this.setElevation(originalElevation);
            }
            if (originalStateListAnimator != null) {
                this.setStateListAnimator(originalStateListAnimator);
            }

            this.setBackgroundTintList(ColorStateList.valueOf(oT.getColor(this.getContext(), co.melvetro.ot.R.color.accent)));
            this.setTextColor(oT.getColor(this.getContext(), co.melvetro.ot.R.color.TextColorWhite));
            // Only the stroke width is reset; the stroke color set in outlined mode stays in place
            // but is not drawn at width 0.
            this.setStrokeWidth(0);
        }
    }
}
