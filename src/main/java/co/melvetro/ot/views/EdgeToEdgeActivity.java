/*
 * Wraps each subclass screen in a shared edge-to-edge frame. onCreate picks the theme, enables
 * edge-to-edge drawing, inflates a frame with a toolbar and tint views, and registers one
 * window-insets listener on the frame root. Content given to setContentView is placed inside that
 * frame. On each insets pass the listener takes the per-side maximum of the system-bar, cutout and
 * keyboard insets. Three layers then claim sides in turn: optional inset views found by id in the
 * content, then a subclass implementing ApplyInsetsListener, then the frame's own tint views for
 * any side left over.
 */
package co.melvetro.ot.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import co.melvetro.ot.R;
import co.melvetro.ot.databinding.ActivityEdgeToEdgeBinding;
import co.melvetro.ot.oT;

public abstract class EdgeToEdgeActivity extends AppCompatActivity {
    private Context context;
    private ActivityEdgeToEdgeBinding ui;
    /**
     * Overwritten in onCreate and read later by the insets listener to decide whether the top
     * counts as covered by a toolbar.
     */
    private ToolbarMode toolbarMode=ToolbarMode.Default;
    /**
     * None hides the toolbar and its shadow; Default shows the support toolbar with an up arrow
     * and shadow; NoShadow is the same without the shadow; BySystem keeps the declared theme and
     * hides only the frame toolbar, leaving the shadow.
     */
    public enum ToolbarMode {None,Default,NoShadow,BySystem}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, ToolbarMode.Default);
    }
    protected void onCreate(Bundle savedInstanceState, ToolbarMode toolbarMode) {
        onCreate(savedInstanceState,toolbarMode,false);
    }
    protected void onCreate(Bundle savedInstanceState, ToolbarMode toolbarMode, boolean dynamicThemeColors) {
        this.toolbarMode=toolbarMode;
        if(toolbarMode!=ToolbarMode.BySystem) {
            // The theme is switched before super.onCreate so the window has no built-in action
            // bar, which setSupportActionBar further down relies on.
            setTheme(R.style.AppTheme_NoActionbar);
        }
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        if(dynamicThemeColors){
            // Transparent dark styles for both bars; a dark style asks for light bar icons.
            EdgeToEdge.enable(this,
                    SystemBarStyle.dark(oT.getColor(this, android.R.color.transparent)),
                    SystemBarStyle.dark(oT.getColor(this, android.R.color.transparent)));
        } else {
            EdgeToEdge.enable(this);
        }
        super.onCreate(savedInstanceState);
        // Inflated without a parent. It becomes the window content only in setContentView, so
        // subclasses must call that after this onCreate.
        ui = ActivityEdgeToEdgeBinding.inflate(getLayoutInflater(),null,false);
        this.context=this;
        if(toolbarMode ==ToolbarMode.None){
            ui.toolbar.setVisibility(View.GONE);
            ui.toolbarShadow.setVisibility(View.GONE);
        } else if(toolbarMode ==ToolbarMode.BySystem) {
            ui.toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(ui.toolbar);
            ActionBar ab = getSupportActionBar();
            // setSupportActionBar above should always leave an action bar in place, because the
            // theme was switched to one without a built-in action bar.
            oT.assertion(ab != null);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            if(toolbarMode ==ToolbarMode.NoShadow) {
                ui.toolbarShadow.setVisibility(View.GONE);
            }
        }
        // This only registers the listener; views are sized when the system next dispatches insets
        // to the root.
        updateInsets();
        // Back presses go to the overridable onBackNavigation, whose default finishes the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { onBackNavigation(); }
        });

    }
    protected void onBackNavigation() {
        finish();
    }

    /**
     * Layout params are rejected; content must come through the single-argument overload.
     */
    @Override public void setContentView(View view,ViewGroup.LayoutParams params) {
        throw new RuntimeException("EdgeToEdgeActivity.setContentView(View, ViewGroup.LayoutParams)");
    }
    /**
     * Inflated with a null parent, so the layout's root params are dropped before the view is
     * routed through the overridable setContentView(View).
     */
    @Override public void setContentView(final int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID,null));
    }
    /**
     * Each call adds the view to contentHolder and installs the frame root as the window content.
     */
    @Override public void setContentView(final View view) {
        if(view!=null) ui.contentHolder.addView(view);
        super.setContentView(ui.getRoot());
        // Optional views with these ids are searched for in the attached hierarchy. An absent one
        // stays null, and its side falls to the frame's tint views.
        vTopInset  = findViewById(R.id.insetTop);
        vBottomInset = findViewById(R.id.insetBottom);
        vLeftInset = findViewById(R.id.insetLeft);
        vRightInset= findViewById(R.id.insetRight);
    }

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The same listener is re-registered on the root.
		updateInsets();
	}
	protected void setLightStatusBarIcons() {
		Window w=getWindow();
		WindowInsetsControllerCompat windowInsetsController =WindowCompat.getInsetsController(w,w.getDecorView());
		// false asks for light-coloured status bar icons; the keyboard mode is also set to pan.
		windowInsetsController.setAppearanceLightStatusBars(false);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	private View vTopInset =null;
	private View vBottomInset =null;
	private View vLeftInset =null;
	private View vRightInset =null;
	/**
	 * Detected with instanceof on the activity itself. It receives the combined insets and the
	 * flags so far, and the flags it returns decide which frame tint views appear.
	 */
	public interface ApplyInsetsListener {
	    InsetsHandled onApplyInsets(Insets insets, InsetsHandled handled);
	    //where top,bottom,left,right are true if inset is handled outside this function
    }
    private void updateInsets(){
	    ViewCompat.setOnApplyWindowInsetsListener(ui.getRoot(),(view,insets)->{
		    Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		    Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
		    Insets gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
		    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
			// Example: system bars top 24 and bottom 48, cutout top 32, keyboard bottom 300 give
			// max top 32 and bottom 300.
			Insets max = Insets.max(ime,Insets.max(systemBar,cutout));
		    // Gesture navigation is assumed when there are side gesture insets, and the keyboard
		    // counts as visible when the ime bottom inset is above 0.
		    InsetsHandled insetsHandled = new InsetsHandled(gestures.left>0 || gestures.right>0, ime.bottom>0);
			// A side with a zero inset needs no padding.
			insetsHandled.top = insetsHandled.top || max.top==0;
			insetsHandled.bottom = insetsHandled.bottom || max.bottom==0;
			insetsHandled.left = insetsHandled.left || max.left==0;
			insetsHandled.right = insetsHandled.right || max.right==0;
			// Custom inset views take priority. Each is sized to its side's inset and shown, or
			// hidden when that side is already handled.
			if(vTopInset!=null){
	    		if(!insetsHandled.top) {
					setLightStatusBarIcons();
					oT.Views.setHeight(vTopInset, max.top);
					vTopInset.setVisibility(View.VISIBLE);
				} else {
				    vTopInset.setVisibility(View.GONE);
			    }
		    }
		    if(vBottomInset!=null){
	    		if(!insetsHandled.bottom) {
					oT.Views.setHeight(vBottomInset, max.bottom);
					vBottomInset.setVisibility(View.VISIBLE);
				} else {
				    vBottomInset.setVisibility(View.GONE);
			    }
		    }
		    if(vLeftInset!=null){
			    if(!insetsHandled.left) {
					oT.Views.setWidth(vLeftInset, max.left);
					vLeftInset.setVisibility(View.VISIBLE);
				} else {
				    vLeftInset.setVisibility(View.GONE);
			    }
		    }
		    if(vRightInset!=null){
			    if(!insetsHandled.right) {
					oT.Views.setWidth(vRightInset, max.right);
					vRightInset.setVisibility(View.VISIBLE);
				} else {
				    vRightInset.setVisibility(View.GONE);
			    }
		    }
			// The listener sees sides after the custom views have been sized but before those
			// sides are marked handled.
			if(this instanceof ApplyInsetsListener) {
				//If toolbar available, consider top inset as handled
				if(toolbarMode!=ToolbarMode.None) {
					InsetsHandled tempInsetsHandled = new InsetsHandled(insetsHandled);
					tempInsetsHandled.top=true;
					InsetsHandled result=((ApplyInsetsListener) this).onApplyInsets(max, tempInsetsHandled);
					// In the toolbar case the listener's answer for top is dropped, and the
					// pre-listener flag is kept.
					result.top = insetsHandled.top;
					insetsHandled = result;
				} else {
					insetsHandled = ((ApplyInsetsListener) this).onApplyInsets(max, insetsHandled);
				}
			}
			// Sides that have a custom view are already padded, so the frame tint views for them
			// stay hidden.
			if(vTopInset !=null ) insetsHandled.top =true;
			if(vBottomInset !=null ) insetsHandled.bottom =true;
			if(vLeftInset !=null ) insetsHandled.left =true;
			if(vRightInset !=null ) insetsHandled.right =true;

		    // Fallback for any side still unhandled, using the frame's own tint views.
		    if(!insetsHandled.top) {
				setLightStatusBarIcons();
				oT.Views.setHeight(ui.statusBarTint, max.top);
				ui.statusBarTint.setVisibility(View.VISIBLE);
				if(toolbarMode==ToolbarMode.None) {
				    //Without a toolbar, fill the status bar area with black
					ui.statusBarTint.setBackgroundColor(oT.getColor(context, R.color.black));
			    }
            } else {
			    ui.statusBarTint.setVisibility(View.GONE);
		    }
		    if(!insetsHandled.bottom) {
			    oT.Views.setHeight(ui.navigationBarTint, max.bottom);
			    ui.navigationBarTint.setVisibility(View.VISIBLE);
		    } else {
			    ui.navigationBarTint.setVisibility(View.GONE);
		    }
		    if(!insetsHandled.left) {
			    oT.Views.setWidth(ui.leftInset, max.left);
			    ui.leftInset.setVisibility(View.VISIBLE);
		    } else {
			    ui.leftInset.setVisibility(View.GONE);
		    }
		    if(!insetsHandled.right) {
			    oT.Views.setWidth(ui.rightInset,max.right);
			    ui.rightInset.setVisibility(View.VISIBLE);
		    } else {
			    ui.rightInset.setVisibility(View.GONE);
		    }
		    // Consumed here, so children of the root get no insets, and all padding comes from
		    // these views.
		    return WindowInsetsCompat.CONSUMED;
	    });
    }
    /**
     * A true side means nothing else must pad it. The two final fields describe the current
     * insets, and the side flags are passed between the layers.
     */
    public static class InsetsHandled {
        public final boolean gestureNavigationBar;
		public final boolean softInputVisible;
		public boolean top=false;
		public boolean bottom=false;
		public boolean left=false;
		public boolean right=false;
        public InsetsHandled(boolean gestureNavigationBar, boolean keyboardVisible) {
            this.gestureNavigationBar =gestureNavigationBar;
			this.softInputVisible=keyboardVisible;
		}
		/**
		 * Copies all flags so the toolbar case can set top without changing the caller's object.
		 */
		public InsetsHandled(InsetsHandled other) {
			gestureNavigationBar=other.gestureNavigationBar;
			softInputVisible =other.softInputVisible;
			top=other.top;
			bottom=other.bottom;
			left=other.left;
			right=other.right;
		}
    }
}
