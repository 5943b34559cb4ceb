/*
 * Places subclass content in a width-limited card template inside the edge-to-edge frame and
 * handles the bottom inset itself. Because it implements ApplyInsetsListener, the base listener
 * calls onApplyInsets, which sizes bottom spacers and marks the bottom handled, so the frame's
 * navigation-bar tint stays hidden.
 */
package co.melvetro.ot.views;

import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;

import co.melvetro.ot.R;
import co.melvetro.ot.databinding.ActivityTemplateWidthLimitedBinding;
import co.melvetro.ot.oT;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class WidthLimitedActivity extends EdgeToEdgeActivity implements EdgeToEdgeActivity.ApplyInsetsListener {

	private ActivityTemplateWidthLimitedBinding ui;
	protected SwipeRefreshLayout swipeRefresh;
	private boolean doNotFillScreenBackground=false;
	protected WidthLimitedActivity context;
	@Override protected void onCreate(final Bundle savedInstanceState) {
		// The one-argument base onCreate uses the Default toolbar mode.
		super.onCreate(savedInstanceState);
		context=this;
		ui= ActivityTemplateWidthLimitedBinding.inflate(getLayoutInflater());
		swipeRefresh=ui.ViewsActivityTemplateSwipeRefresh;
		// Pull-to-refresh starts disabled; subclasses enable it.
		swipeRefresh.setEnabled(false);
		swipeRefresh.setColorSchemeResources(R.color.accent);
	}
	@Override public void setContentView(final View view) {
		if(view!=null) ui.cardContentHolder.addView(view);
		// The card content goes into this template, and the base class then places the template
		// root in its frame.
		super.setContentView(ui.getRoot());
	}
	@Override public InsetsHandled onApplyInsets(Insets insets, InsetsHandled insetsHandled) {
		if(!insetsHandled.bottom) {
			oT.Views.setHeight(ui.navigationBarSpacer, insets.bottom);
			oT.Views.setHeight(ui.navigationBarSpacerContent, insets.bottom);
			// A 600dp-wide phone fills the space under the card with the content spacer, while a
			// 900dp screen, or a screen after opting out, shows the plain spacer.
			if(oT.Device.getScreenWidthInDP(context)<800 && ! doNotFillScreenBackground) {
				ui.navigationBarSpacerContent.setVisibility(View.VISIBLE);
				ui.navigationBarSpacer.setVisibility(View.GONE);
			} else {
				ui.navigationBarSpacerContent.setVisibility(View.GONE);
				ui.navigationBarSpacer.setVisibility(View.VISIBLE);
			}
			// The same object is returned, so the base class hides navigationBarTint.
			insetsHandled.bottom=true;
		}
		return insetsHandled;
	}
	/**
	* On narrow screens the navigation space under the card is normally filled with the card background;
	* this turns that off and gives the main layout a bottom margin.
	*/
	protected void setDoNotFillScreenBackground() {
		// Must follow onCreate, which sets swipeRefresh and ui. The flag takes effect only on
		// later insets passes.
		this.doNotFillScreenBackground=true;
		swipeRefresh.setBackgroundColor(oT.getColor(context,R.color.cardview_activity_background));
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) ui.ViewsActivityTemplateMainLayout.getLayoutParams();
		lp.bottomMargin =oT.Graphics.cDP2PX(context,10.0f);
		ui.ViewsActivityTemplateMainLayout.setLayoutParams(lp);
	}
}
