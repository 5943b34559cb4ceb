package co.melvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BaselineView extends View{								// This view will be taken into account while aligning components when using AlignBaseline
	
	public BaselineView(final Context context) {
		super(context);
	}
	
	public BaselineView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BaselineView(final Context context, final AttributeSet attrs, final int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	
	/**
	 * Returning 1 gives a fixed baseline one pixel below the top, so alignBaseline siblings line
	 * up with this view's top edge.
	 */
	@Override
	public int getBaseline() {
		return 1;
	}
}
