/*
 * Provides an abstract list row that inflates a layout holding a title, an optional info line, an
 * icon and a ripple container, and fills them from a subclass-supplied item of type T. Subclasses
 * give the name, info text, icon and context-menu handling, and can hook into clicks and menu
 * building. A click on the ripple container runs internalOnClickHandler and then the registered
 * listener. A long click, when a menu resource id was given, shows a PopupMenu while the row is
 * tinted Active and restores the Selected or Normal tint on dismiss. Background mode drives both
 * the background colour and the icon alpha, and the last applied mode is the starting colour of
 * the next animated change.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;

public abstract class ListItemView<T> extends FrameLayout {

    public interface OnListItemEventListener<T> {
        void onClick(ListItemView<T> itemView);
    }

    protected Context context;
    protected TextView txtName;
    protected TextView txtInfo;
    protected ImageView imgIcon;
    protected RelativeLayout rippleContainer;
    protected OnListItemEventListener<T> onListItemEventListener;
    protected T item;
    /**
     * Last mode applied by setBackgroundMode; an animated change starts from this mode's colour
     * unless the target is Active.
     */
    protected BackgroundMode currentBackgroundMode = BackgroundMode.Normal;

    /**
     * getIconId is read in init before setItemInfo runs, so on first init the item field is still
     * null and the icon cannot depend on it.
     */
    protected abstract String getName();
    protected abstract String getInfoText();
    protected abstract int getIconId();

    /**
     * Icon left margin as inflated; setLevel adds indentation to this base, so repeated calls do
     * not accumulate.
     */
    private int iDefaultMarginLeft;

    /**
     * The three framework constructors start with no item and no context-menu id, so click
     * handling is wired but no long-click listener is registered.
     */
    public ListItemView(Context context) {
        super(context);
        init(context, null, null);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public ListItemView(Context context, T item, Integer contextMenuID) {
        super(context);
        init(context, item, contextMenuID);
    }
    /**
     * With bCallInit false nothing is inflated and the view fields stay null until the subclass
     * calls init or initNoClickHandling itself, which must happen before setTag, setSelected or
     * setLevel are used.
     */
    public ListItemView(Context context, boolean bCallInit) {
        super(context);
        if(bCallInit) init(context, null, null);
    }

    /**
     * Overrides must provide listItem_title, listItem_icon and listItem_rippleContainer, which are
     * used without null checks; listItem_info may be absent because setItemInfo checks txtInfo.
     */
    protected int getLayoutId() {
        return R.layout.view_listitem;
    }
    protected void init(Context mContext, T item, final Integer contextMenuID) {
        init(mContext, item, true, contextMenuID);
    }
    /**
     * Registers neither a click nor a long-click listener, so the event listener and context menu
     * never fire.
     */
    protected void initNoClickHandling(Context mContext, T item) {
        init(mContext, item, false, null);
    }
    private void init(Context mContext, T item, final boolean bEnableClickListeners, final Integer contextMenuID) {

        // Captures the row so the anonymous click listener can pass the row itself, not the
        // clicked container, to the event listener.
        final ListItemView<T> finalThis = this;
        context = mContext;

        inflate(mContext, getLayoutId(), this);
        txtName = findViewById(R.id.listItem_title);
        txtInfo = findViewById(R.id.listItem_info);
        imgIcon = findViewById(R.id.listItem_icon);
        rippleContainer = findViewById(R.id.listItem_rippleContainer);

        imgIcon.setImageResource(getIconId());

        // Casting to RelativeLayout.LayoutParams requires the icon's parent in the layout to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgIcon.getLayoutParams();
        iDefaultMarginLeft = layoutParams.leftMargin;

        if(item != null)
            setItemInfo(item);

        // Applies the Normal background without animation and sets the initial icon alpha.
        setSelected(false);

        if (bEnableClickListeners) {
            rippleContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subclass hook runs before the external listener, so the listener sees
                    // any state the hook changes.
                    internalOnClickHandler();
                    if (onListItemEventListener != null)
                        onListItemEventListener.onClick(finalThis);
                }
            });

            if (contextMenuID != null) {
                rippleContainer.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.inflate(contextMenuID);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int menuID = item.getItemId();
                                handleContextMenu(menuID);
                                return true;
                            }
                        });
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                // At this point currentBackgroundMode is Active, so the animation
                                // runs from the active colour back to the selected or transparent
                                // one.
                                setBackgroundMode(isSelected() ? BackgroundMode.Selected : BackgroundMode.Normal, true);
                            }
                        });
                        // If buildContextMenu returns null, the row is not highlighted and no menu
                        // is shown, but the long click is still consumed by the return true below.
                        PopupMenu menu = buildContextMenu (popup);
                        if (menu != null) {
                            setBackgroundMode(BackgroundMode.Active, true);
                            menu.show();
                        }
                        return true;
                    }
                });

            }
        }
    }
    protected abstract void handleContextMenu(int menuID);
    /**
     * Hook for adding or removing menu entries before showing; the default returns the inflated
     * menu unchanged.
     */
    protected PopupMenu buildContextMenu(PopupMenu popup) {
        return popup;
    }

    protected void internalOnClickHandler() {
    }

    public enum BackgroundMode
    {
        Normal,
        Selected,
        Active
    }
    /**
     * Maps a mode to a colour resource id rather than a colour value; Normal and any unmatched
     * mode fall through to transparent.
     */
    protected int backgroundModeToColor(BackgroundMode mode) {
        switch (mode) {
            case Selected:
                return co.melvetro.ot.R.color.itemSelectedBackground;

            case Active:
                return co.melvetro.ot.R.color.itemActiveBackground;

            case Normal:
            default:
                return android.R.color.transparent;
        }
    }

    public void setOnEventListener(OnListItemEventListener<T> mOnListItemEventListener) {
        onListItemEventListener = mOnListItemEventListener;
    }
    public T getItem() {
        return item;
    }

    /**
     * All tag access is forwarded to the ripple container, which is the view handed to the click
     * callbacks, so a tag set on the row can be read from it there.
     */
    @Override
    public void setTag(Object tag) {
        rippleContainer.setTag(tag);
    }
    @Override
    public void setTag(int key, Object tag) {
        rippleContainer.setTag(key, tag);
    }
    @Override
    public Object getTag() {
        return rippleContainer.getTag();
    }
    @Override
    public Object getTag(int key) {
        return rippleContainer.getTag(key);
    }


    /**
     * The item is stored before getName and getInfoText are called so overrides that read the item
     * see the new one.
     */
    public void setItemInfo(T item) {
        this.item = item;
        txtName.setText(getName());
        if(txtInfo != null) txtInfo.setText(getInfoText());
    }

    @Override
    public void setSelected(boolean selected) {
        // The selected state is updated first because setBackgroundMode reads isSelected to choose
        // the icon alpha.
        super.setSelected(selected);
        setBackgroundMode(selected ? BackgroundMode.Selected : BackgroundMode.Normal, false);
    }

    protected void setBackgroundMode(BackgroundMode backgroundMode, boolean animate) {
        int backColor = backgroundModeToColor(backgroundMode);
        if (animate) {
            // Active always animates from the ripple background colour; other modes animate from
            // the current mode's colour, for example Normal to Selected goes from transparent to
            // the selected colour.
            int fromBackgroundColor = backgroundMode == BackgroundMode.Active ? co.melvetro.ot.R.color.ripple_background : backgroundModeToColor(currentBackgroundMode);
            oT.Views.animateBackgroundColorChange(context, this, fromBackgroundColor, backColor);
        }
        else {
            setBackgroundColor (oT.getColor(context, backColor));
        }
        // The icon drops to 0.6 alpha only when getAllowFadedIcon is true and the row is neither
        // Active nor selected; with the default false it stays at 1.
        imgIcon.setAlpha(backgroundMode == BackgroundMode.Active || isSelected() || !getAllowFadedIcon() ? 1f : .6f);
        // Updated only after the colour change was started, so the from-colour above still
        // reflects the previous mode.
        currentBackgroundMode = backgroundMode;
    }
    protected boolean getAllowFadedIcon() {
        return false;
    }

    public void setLevel(int level) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgIcon.getLayoutParams();
        // Indentation grows linearly with level. If the oT.Graphics.cDP2PX(context, 15) call
        // yields 30 and the default margin is 16, level 2 gives 16 + 2 × 30 = 76, and level 0
        // restores 16.
        layoutParams.leftMargin = iDefaultMarginLeft + level * oT.Graphics.cDP2PX(context, 15);
        imgIcon.setLayoutParams(layoutParams);
    }

}
