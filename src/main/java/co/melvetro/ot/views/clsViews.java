/*
 * Stateless helpers for views, except one shared timestamp. beginAnimation records when its
 * transition will end, and timeTillReadyToAnimate reads that timestamp, so callers can wait before
 * starting the next animation. The layout helpers rewrite layout params or padding. The content
 * helpers set texts and tints, and one renders a view into a PNG in the media store.
 */
package co.melvetro.ot.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import co.melvetro.ot.oT;

import java.io.OutputStream;

/**
 * View helpers: layout sizes, field texts, tints and the layout change animations.
 */
public class clsViews {
    /**
     * Duration of each of the three steps of an AutoTransition (fade out, move, fade in).
     */
    private static final long ANIMATION_STEP_DURATION = 200;
    /**
     * Uptime in milliseconds at which the last transition's three steps end. It stays 0 until
     * beginAnimation runs, so timeTillReadyToAnimate then returns 0.
     */
    private volatile long animationEnd = 0;

    /// region @ ANIMATIONS @

    /**
     * Animates the next layout changes of the view group (or of the parent, for a plain view).
     */
    public void beginAnimation(View view) {
        // A ViewGroup animates its own children; a plain view needs its parent, and without a
        // ViewGroup parent nothing is animated.
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
        if (group == null) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof ViewGroup)) return;
            group = (ViewGroup) parent;
        }
        AutoTransition transition = new AutoTransition();
        // The duration applies to each step of the AutoTransition, which runs its fade out, move
        // and fade in one after another, so the whole change takes 3 × 200 = 600 ms.
        transition.setDuration(ANIMATION_STEP_DURATION);
        // Only layout changes made to the group after this call are captured and animated, so
        // callers must change the views afterwards.
        TransitionManager.beginDelayedTransition(group, transition);
        // For example, at uptime 10000 this stores 10600.
        animationEnd = SystemClock.uptimeMillis() + 3 * ANIMATION_STEP_DURATION;
    }

    /**
     * Milliseconds until the last animation started by beginAnimation has finished; 0 if none
     * runs.
     */
    public long timeTillReadyToAnimate() {
        // With animationEnd 10600 and uptime 10450 this returns 150; once uptime passes 10600 the
        // max clamps the result to 0.
        return Math.max(0, animationEnd - SystemClock.uptimeMillis());
    }

    /**
     * Fades the background of the view from one color resource to the other.
     */
    public void animateBackgroundColorChange(Context context, View view, int fromColorResId, int toColorResId) {
        // ofArgb blends alpha, red, green and blue separately, so the fade runs straight from one
        // color to the other.
        ValueAnimator animator = ValueAnimator.ofArgb(oT.getColor(context, fromColorResId), oT.getColor(context, toColorResId));
        // Uses the same 600 ms as a full layout transition.
        animator.setDuration(3 * ANIMATION_STEP_DURATION);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }
    /// endregion

    /// region @ LAYOUT @

    /**
     * Sets the height of the view's layout params, in pixels.
     */
    public void setHeight(View view, int height) {
        // The view must already have layout params, set by its parent or by code.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // Setting the params again requests a new layout; changing the field alone would not take
        // effect.
        view.setLayoutParams(params);
    }

    /**
     * Sets the width of the view's layout params, in pixels.
     */
    public void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Sets the bottom margin of the view, in pixels.
     */
    public void setBottomMargin(View view, int bottomMargin) {
        // The parent's params must be MarginLayoutParams, or this cast throws ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }

    /**
     * Sets the padding of the view, given in dp.
     */
    public void setPadding(Context context, View view, int left, int top, int right, int bottom) {
        view.setPadding(oT.Graphics.cDP2PX(context, left), oT.Graphics.cDP2PX(context, top),
                oT.Graphics.cDP2PX(context, right), oT.Graphics.cDP2PX(context, bottom));
    }

    /**
     * Measures the view with unlimited space, so getMeasuredWidth/Height give its wanted size.
     */
    public void measureView(View view) {
        // UNSPECIFIED with size 0 sets no bound, so the measured size is the size the content asks
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Gives all text views the width of the widest one, so their columns line up.
     */
    public void justifyWidths(TextView... views) {
        int maxWidth = 0;
        for (TextView view : views) {
            // Gone views do not count towards the widest width, but the second loop still gives
            // them that width. With no views, or all gone, every width becomes 0.
            if (view.getVisibility() == View.GONE) continue;
            measureView(view);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }
        for (TextView view : views)
            setWidth(view, maxWidth);
    }
    /// endregion

    /// region @ CONTENT @

    public void setFieldText(View root, int textViewId, String text) {
        ((TextView) root.findViewById(textViewId)).setText(text);
    }

    public void setFieldText(View root, int textViewId, int stringResId) {
        ((TextView) root.findViewById(textViewId)).setText(stringResId);
    }

    public void setFieldText(Activity activity, int textViewId, String text) {
        ((TextView) activity.findViewById(textViewId)).setText(text);
    }

    /**
     * Tints the image with a color resource.
     */
    public void setImageTint(ImageView imageView, int colorResId) {
        // valueOf yields one color for every state, so pressed or disabled images get the same
        // tint.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(oT.getColor(imageView.getContext(), colorResId)));
    }

    /**
     * Draws the view into a PNG in the pictures folder of the gallery.
     *
     * @return the uri of the saved image, null if it could not be saved.
     */
    public Uri saveScreenshotToGallery(Context context, View view, String fileName) {
        // The view must be laid out; createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH only exists from Android Q on; earlier versions leave the folder to the
        // media store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the entry; nothing has been written
            // then.
            if (uri == null) return null;
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return uri;
        } catch (Exception ex) {
            oT.Logging.recordException(ex);
            // Removes the entry made by insert so that no empty or partial image stays in the
            // gallery.
            if (uri != null) context.getContentResolver().delete(uri, null, null);
            return null;
        } finally {
            // Frees the bitmap's pixels on every path, including the early return of null.
            bitmap.recycle();
        }
    }
    /// endregion
}
