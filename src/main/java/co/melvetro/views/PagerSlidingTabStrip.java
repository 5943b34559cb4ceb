/*
 * A scrollable strip of tabs kept in step with a ViewPager or ViewPager2. setViewPager hooks the
 * pager's data observer and page callbacks, then bind stores the adapter and page selector and
 * builds the tabs. Page scrolls update scrollPosition and scrollPositionOffset, scroll the strip
 * and redraw the indicator, while page selection toggles the selected state and notifies the
 * adapter. Tab clicks go through the pager, so the pager stays the single source of the current
 * page.
 */
package co.melvetro.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.function.IntConsumer;

/**
 * A row of tabs, one per page of a ViewPager or ViewPager2, with an indicator under the selected
 * tab that follows the pager while it scrolls. The pager's adapter must implement
 * PagerSlidingViewPagerAdapter; when it also implements CustomTabProvider its views are the tabs,
 * otherwise each tab is the page title in R.layout.psts_tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Lets the adapter supply each tab view itself instead of the inflated title layout.
	 */
	public interface CustomTabProvider {
		View getCustomTabView(ViewGroup parent, int position);
	}

	/**
	 * The adapter must expose its page count and titles. The tabSelected and tabUnselected hooks
	 * let it restyle a tab when the selection changes.
	 */
	public interface PagerSlidingViewPagerAdapter {
		int getItemCount();
		CharSequence getPageTitle(int position);
		default void tabSelected(View tabView) {}
		default void tabUnselected(View tabView) {}
	}

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PagerSlidingViewPagerAdapter adapter;
	private IntConsumer pageSelector;
	/**
	 * scrollPosition is the page the indicator starts from. selectedPosition is the selected page,
	 * or -1 when none is selected, as after a rebuild over zero tabs.
	 */
	private int scrollPosition, selectedPosition = -1;
	/**
	 * Fraction from 0 to 1 of the way from scrollPosition towards the next page.
	 */
	private float scrollPositionOffset;

	private int indicatorColor, indicatorHeight, underlineColor, underlineHeight, tabPadding, scrollOffset, tabBackground;
	private boolean shouldExpand;
	private ColorStateList tabTextColor;
	private float tabTextSize;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stretches the tab container to at least the strip's width, which the weighted tabs of
		// shouldExpand need to share it.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default, which would hide the underline and the indicator.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Each attribute missing from the XML falls back to its default, with sizes converted from
		// dp to pixels.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip, defStyle, 0);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF666666);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3));
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(12));
		scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
		tabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		// Null and a size of 0 (below) keep the color and size of the tab layout.
		tabTextColor = a.getColorStateList(R.styleable.PagerSlidingTabStrip_pstsTabTextColor);
		tabTextSize = a.getDimension(R.styleable.PagerSlidingTabStrip_pstsTabTextSize, 0);
		a.recycle();
	}

	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		// The pager must already have an adapter, and that adapter must implement
		// PagerSlidingViewPagerAdapter, or the cast in bind fails.
		pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				onScrolled(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Tab clicks call setCurrentItem; the pager's onPageSelected then calls select, so the
		// click never selects a tab directly.
		bind((PagerSlidingViewPagerAdapter) pager.getAdapter(), pager::setCurrentItem, pager.getCurrentItem());
	}

	public void setViewPager(ViewPager2 pager) {
		// Any change in the adapter, even to one item, rebuilds all tabs.
		pager.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}
		});
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				onScrolled(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		bind((PagerSlidingViewPagerAdapter) pager.getAdapter(), pager::setCurrentItem, pager.getCurrentItem());
	}

	private void bind(PagerSlidingViewPagerAdapter adapter, IntConsumer pageSelector, int currentItem) {
		this.adapter = adapter;
		this.pageSelector = pageSelector;
		// Seeds the indicator and the first selection with the pager's current page before any
		// scroll arrives.
		scrollPosition = currentItem;
		notifyDataSetChanged();
	}

	/** Rebuilds the tabs from the adapter, keeping the selection if that page still exists. */
	public void notifyDataSetChanged() {
		if (adapter == null)
			return;
		// Tabs are rebuilt from scratch, so the click listeners always match the current
		// positions.
		tabsContainer.removeAllViews();
		int count = adapter.getItemCount();
		for (int i = 0; i < count; i++) {
			View tab;
			if (adapter instanceof CustomTabProvider) {
				tab = ((CustomTabProvider) adapter).getCustomTabView(tabsContainer, i);
				// A view can have only one parent, so a tab view that is still attached elsewhere
				// is detached first, or addView would throw.
				if (tab.getParent() != null)
					((ViewGroup) tab.getParent()).removeView(tab);
			} else {
				tab = LayoutInflater.from(getContext()).inflate(R.layout.psts_tab, tabsContainer, false);
				TextView title = tab.findViewById(R.id.psts_tab_title);
				title.setText(adapter.getPageTitle(i));
				if (tabTextColor != null)
					title.setTextColor(tabTextColor);
				if (tabTextSize > 0)
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			}
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(v -> pageSelector.accept(position));
			tab.setPadding(tabPadding, tab.getPaddingTop(), tabPadding, tab.getPaddingBottom());
			if (tabBackground != 0)
				tab.setBackgroundResource(tabBackground);
			// With shouldExpand, weight 1 and width 0 share the width equally; otherwise each tab
			// keeps its content width.
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Keeps the last selection, or the scroll position when none is set, clamped to the new
		// count. For example, selected page 5 with 3 tabs selects 2, and 0 tabs give -1, which
		// selects nothing.
		int selected = Math.min(selectedPosition < 0 ? scrollPosition : selectedPosition, count - 1);
		// The new tab views start unselected, so the clear lets select record the page afresh;
		// with no tabs it stays -1.
		selectedPosition = -1;
		if (selected >= 0)
			select(selected);
		invalidate();
	}

	private void select(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			if (i == position) {
				tab.setSelected(true);
				adapter.tabSelected(tab);
			} else if (tab.isSelected()) {
				tab.setSelected(false);
				adapter.tabUnselected(tab);
			}
		}
		selectedPosition = position;
	}

	private void onScrolled(int position, float positionOffset) {
		// Scroll callbacks can arrive before the tabs for that page exist; they are ignored then.
		if (position >= tabsContainer.getChildCount())
			return;
		scrollPosition = position;
		scrollPositionOffset = positionOffset;
		View tab = tabsContainer.getChildAt(position);
		// Keeps the indicated tab scrollOffset pixels from the left edge while the strip is wider
		// than the screen; the first tab stays flush left.
		int x = tab.getLeft() + (int) (positionOffset * tab.getWidth());
		// HorizontalScrollView clamps scrollTo to its range. For example, a tab at left 300 and
		// width 100 with offset 0.5 gives x = 350, and with scrollOffset 156 the strip scrolls to
		// 194.
		scrollTo(position > 0 || positionOffset > 0 ? x - scrollOffset : x, 0);
		invalidate();
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// The layout params of the tabs are chosen only while building, so the change needs a
		// rebuild.
		notifyDataSetChanged();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		// Nothing is drawn in the layout editor, without tabs, or before the tabs for
		// scrollPosition exist.
		if (isInEditMode() || count == 0 || scrollPosition >= count)
			return;
		final int height = getHeight();

		paint.setColor(underlineColor);
		// The underline spans the whole tab container, so it also runs under tabs that are
		// scrolled out of view.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

		// While scrolling, the indicator slides from the current tab towards the next one.
		View tab = tabsContainer.getChildAt(scrollPosition);
		float left = tab.getLeft(), right = tab.getRight();
		if (scrollPositionOffset > 0f && scrollPosition < count - 1) {
			View next = tabsContainer.getChildAt(scrollPosition + 1);
			// For example, with left 0, the next tab's left 200 and offset 0.25, left becomes 50;
			// right moves the same way towards the next tab's right.
			left += scrollPositionOffset * (next.getLeft() - left);
			right += scrollPositionOffset * (next.getRight() - right);
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}
}
