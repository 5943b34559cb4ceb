/*
 * A four-control action bar for the waypoint dialog: a direct-to button, a main text button and
 * two image buttons, all from an inflated view binding. setMode decides which controls appear,
 * what they say and which OnButtonBarListener callback each click fires, from the mode, the screen
 * width and the active route's leg count. The delete and hide-aircraft flags can be set before or
 * after setMode, and they only change the second image button in NotInRoute mode, where it becomes
 * a delete button or an overflow menu. Once the close-only state is entered, later setMode calls
 * keep it.
 */
package com.caldevan.aviamap.waypoint_dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewWaypointButtonbarBinding;
import com.caldevan.aviamap.util.Data;

public class ButtonBar extends FrameLayout {
    /**
     * onAddLeg receives true from every add-destination control, and from the NotInRoute main
     * button only while the route has fewer than two legs.
     */
    public static interface OnButtonBarListener{
        void onClose();
        void onAddLeg(boolean bDestination);
        void onDirectTo();
        void onRemoveLeg();
        void onHideAircraft();
        void onActivateLeg();
    }

    /**
     * Kept apart from OnButtonBarListener and called only after the user confirms the delete
     * alert.
     */
    public static interface OnDeleteUserWaypointListener{
        void onDeleteUserWaypoint();
    }

    /**
     * Selects the layout built in setMode; CloseOnly shows just a cancel button.
     */
    public enum eModes{
        CloseOnly,
        NotInRoute,
        NavigationInactiveWP,
        InRouteOrActiveWP
    }

    /**
     * True when the smallest screen width is at least 600dp; refreshed on each setMode call and
     * also read by updateSecondaryButton.
     */
    private boolean bTabletLayout;
    private ViewWaypointButtonbarBinding ui;
    private OnButtonBarListener listener = null;
    private OnDeleteUserWaypointListener deleteUserWaypointListener = null;
    /**
     * Null until setMode first runs, so updateSecondaryButton changes nothing before then.
     */
    private eModes mode;
    private boolean bShowDeleteUserWPButton = false;
    private boolean bShowHideAircraftButton = false;
    /**
     * Set by showCloseButtonOnly and never cleared, so every later setMode call keeps the
     * close-only layout.
     */
    private boolean bShowCloseButtonOnly = false;

    public ButtonBar(Context context) {
        super(context);
        init(context);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        // Attaches the inflated layout directly to this FrameLayout, so the binding's root is a
        // child of the bar.
        ui = ViewWaypointButtonbarBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setMode(eModes mode, boolean bAllowDirectTo, OnButtonBarListener listener) {
        this.mode = mode;
        this.listener = listener;
        // A smallest width of 600dp or more counts as tablet; for example, a 411dp phone gets the
        // overflow menu in NavigationInactiveWP.
        bTabletLayout = oT.Device.getSmallestWidthInDP(getContext()) >= 600;

        if(mode==eModes.CloseOnly || bShowCloseButtonOnly)
            showCloseButtonOnly();
        else
        {
            switch(mode){
                case InRouteOrActiveWP:
                    // These lambdas capture the listener parameter, not the field.
                    ui.pbDirectTo.setOnClickListener(view -> { listener.onDirectTo(); });
                    ui.pbMainText.setText(R.string.waypointDialog_remove);
                    ui.pbMainText.setOnClickListener(view -> { listener.onRemoveLeg(); });
                    ui.pbImg1st.setImageResource(R.drawable.ic_add_location_24dp);
                    ui.pbImg1st.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
                    ui.pbImg1st.setOnClickListener(view -> { listener.onAddLeg(true); });
                    ui.pbImg2nd.setVisibility(GONE);
                    break;


                case NavigationInactiveWP:
                    ui.pbDirectTo.setOnClickListener(view -> { listener.onDirectTo(); });
                    ui.pbMainText.setText(R.string.waypointDialog_setNextWP);
                    ui.pbMainText.setOnClickListener(view -> { listener.onActivateLeg(); });

                    // Tablets give both extra actions their own image buttons, while phones move
                    // them into an overflow menu behind the second image button.
                    if(bTabletLayout)
                    {
                        ui.pbImg1st.setImageResource(R.drawable.ic_delete_outline_24dp);
                        ui.pbImg1st.setOnClickListener(view -> { listener.onRemoveLeg(); });
                        ui.pbImg2nd.setImageResource(R.drawable.ic_add_location_24dp);
                        ui.pbImg2nd.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
                        ui.pbImg2nd.setOnClickListener(view -> { listener.onAddLeg(true); });
                    }
                    else
                    {
                        ui.pbImg1st.setVisibility(GONE);
                        ui.pbImg2nd.setImageResource(R.drawable.ic_more_vert_24dp);
                        ui.pbImg2nd.setOnClickListener(view -> {showOverflowMenu(true);});
                    }
                    break;


                case NotInRoute:
                    if(bAllowDirectTo)
                        ui.pbDirectTo.setOnClickListener(view -> { listener.onDirectTo(); });
                    else
                        ui.pbDirectTo.setVisibility(GONE);
                    // Read once here and captured by the click lambda, so route changes take
                    // effect only when setMode runs again.
                    int legCount = Data.activeRoute.getLegCount();
                    int mainTextId;
                    // Example: 0 legs gives set origin and 1 gives set destination, both adding
                    // with true. 3 legs gives add waypoint with onAddLeg(false), plus a separate
                    // add-destination button.
                    if (legCount == 0) {
                        mainTextId = R.string.waypointDialog_set_Origin;
                    } else if (legCount == 1) {
                        mainTextId = R.string.waypointDialog_set_Destination;
                    } else {
                        mainTextId = R.string.waypointDialog_add_Waypoint;
                    }
                    ui.pbMainText.setText(mainTextId);
                    ui.pbMainText.setOnClickListener(view -> { listener.onAddLeg(legCount < 2); });
                    if (legCount < 2) {
                        ui.pbImg1st.setVisibility(GONE);
                    } else {
                        ui.pbImg1st.setImageResource(R.drawable.ic_add_location_24dp);
                        ui.pbImg1st.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
                        ui.pbImg1st.setOnClickListener(view -> {
                            listener.onAddLeg(true);
                        });
                    }
                    // Applies the delete and hide-aircraft flags, which may have been set before
                    // the mode was known.
                    updateSecondaryButton();
                    break;
            }
        }
    }

    private void showOverflowMenu(boolean bShowWpMenuItems) {
        // No menu without a listener, since every item except delete calls into it.
        if (listener == null) return;

        PopupMenu popup = new PopupMenu(getContext(), ui.pbImg2nd);
        popup.inflate(R.menu.menu_waypoint_buttonbar);
        Menu menu = popup.getMenu();

        // Show/hide items based on state
        menu.findItem(R.id.action_add_waypoint).setVisible(bShowWpMenuItems);
        // Add and remove only appear from the phone NavigationInactiveWP layout, because the
        // NotInRoute overflow passes false.
        menu.findItem(R.id.action_remove_waypoint).setVisible(bShowWpMenuItems);
        menu.findItem(R.id.action_delete_user_waypoint).setVisible(bShowDeleteUserWPButton);
        menu.findItem(R.id.action_hide_aircraft).setVisible(bShowHideAircraftButton);

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_add_waypoint) {
                listener.onAddLeg(true); // Add to destination
            } else if (itemId == R.id.action_remove_waypoint) {
                listener.onRemoveLeg();
            } else if (itemId == R.id.action_delete_user_waypoint) {
                showDeleteUserWaypointAlert();
            } else if (itemId == R.id.action_hide_aircraft) {
                listener.onHideAircraft();
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            return true;
        });

        popup.show();
    }

    public void setAlignTop(boolean bAlignTop) {
        // A bias of 0 pins each control to the top of its constraints and 1 pins it to the bottom.
        float bias = bAlignTop ? 0f : 1f;
        setVerticalBias(ui.pbDirectTo, bias);
        setVerticalBias(ui.pbMainText, bias);
        setVerticalBias(ui.pbImg1st, bias);
        setVerticalBias(ui.pbImg2nd, bias);
    }

    private void setVerticalBias(View view, float bias) {
        // Each control must sit directly in a ConstraintLayout, or this cast throws
        // ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.verticalBias = bias;
        // Setting the params again requests a new layout pass so the changed bias takes effect.
        view.setLayoutParams(params);
    }

    public void setShowHideAircraftButton(boolean bShowHideAircraftButton) {
        this.bShowHideAircraftButton = bShowHideAircraftButton;
        updateSecondaryButton();
    }

    public void setShowDeleteUserWaypointButton(boolean bShowDeleteUserWPButton) {
        this.bShowDeleteUserWPButton = bShowDeleteUserWPButton;
        updateSecondaryButton();
    }

    public void setDeleteUserWaypointListener(OnDeleteUserWaypointListener listener) {
        deleteUserWaypointListener = listener;
    }

    private void updateSecondaryButton() {
        // setMode sets the second image button itself for the other modes, so only NotInRoute is
        // handled here.
        if(mode==eModes.NotInRoute){
            // The overflow menu also offers the delete action, so it takes precedence
            if (bShowHideAircraftButton) {
                ui.pbImg2nd.setImageResource(R.drawable.ic_more_vert_24dp);
                ui.pbImg2nd.setVisibility(VISIBLE);
                ui.pbImg2nd.setOnClickListener(view -> showOverflowMenu(false));
            } else if (bShowDeleteUserWPButton) {
                ui.pbImg2nd.setImageResource(R.drawable.ic_delete_outline_24dp);
                ui.pbImg2nd.setVisibility(VISIBLE);
                ui.pbImg2nd.setOnClickListener(view -> {showDeleteUserWaypointAlert();});
            }
            else
            {
                // On tablets with under two legs, INVISIBLE keeps the button's space in the
                // layout; in every other case GONE collapses it.
                ui.pbImg2nd.setVisibility(bTabletLayout && Data.activeRoute.getLegCount()<2 ? INVISIBLE : GONE);
            }
        }
    }

    public void showCloseButtonOnly() {
        // Recorded so that a setMode call made afterwards keeps this layout.
        bShowCloseButtonOnly = true;

        ui.pbMainText.setText(R.string.waypointDialog_cancel);
        // Reads the listener field when clicked, so a listener passed to a later setMode call is
        // still used.
        ui.pbMainText.setOnClickListener(view -> { listener.onClose(); });
        ui.pbDirectTo.setVisibility(GONE);
        ui.pbImg1st.setVisibility(GONE);
        ui.pbImg2nd.setVisibility(GONE);

    }

    private void showDeleteUserWaypointAlert() {
        // The user must confirm first. The no button has no action, and the yes button does
        // nothing if no delete listener is registered.
        oT.Alert.TwoButtonsNoTitle(getContext(), R.string.UserWaypoint_DeleteConfirm,
                R.string.yes, R.string.no,
                (dialog, whichButton) -> {
                    if(deleteUserWaypointListener != null)
                        deleteUserWaypointListener.onDeleteUserWaypoint();
                },
                null);
    }

}
