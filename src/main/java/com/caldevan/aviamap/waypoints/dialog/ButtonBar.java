/*
 * A FrameLayout that inflates the waypoint dialog's button row and gives the direct-to button, the
 * main text button and two image buttons their labels, icons, visibility and click handlers
 * according to an eModes value. setMode fixes the mode, the tablet flag and the
 * OnButtonBarListener that clicks are forwarded to. updateSecondaryButton and the overflow popup
 * then read those fields together with the delete and hide-aircraft flags set by the public
 * setters. Calling showCloseButtonOnly, or setMode with CloseOnly, sets a flag that reduces every
 * later setMode call to a single close button. Deleting a user waypoint first passes through a
 * yes/no alert and only then reaches the separate OnDeleteUserWaypointListener.
 */
package com.caldevan.aviamap.waypoints.dialog;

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
import com.caldevan.aviamap.route.ActiveRoute;

public class ButtonBar extends FrameLayout {

	public interface OnButtonBarListener
	{
		/**
		 * bAtEnd is true from the add-destination buttons and menu item, and from the main button
		 * while the route has fewer than two legs.
		 */
		public void onAddLeg(boolean bAtEnd);
		public void onRemoveLeg();
		public void onActivateLeg();
		public void onDirectTo();
		public void onHideAircraft();
		public void onClose();
	}
	public interface OnDeleteUserWaypointListener
	{
		public void	onDeleteUserWaypoint();
	}
	public enum eModes {
		CloseOnly,
		NotInRoute,
		NavigationInactiveWP,
		InRouteOrActiveWP
	}
	/**
	 * Set by setMode; the close-only button and the overflow menu read this field at click time,
	 * while setMode's own handlers use the listener passed in that call.
	 */
	private OnButtonBarListener listener = null;
	private OnDeleteUserWaypointListener deleteUserWaypointListener = null;
	private boolean bShowDeleteUserWPButton = false;
	private boolean bShowHideAircraftButton = false;
	/**
	 * Once true it stays true, and setMode then skips all mode handling.
	 */
	private boolean bShowCloseButtonOnly = false;
	private eModes mode;
	/**
	 * True when the smallest screen width is at least 600 dp; only meaningful after setMode has
	 * run.
	 */
	private boolean bTabletLayout;
	private ViewWaypointButtonbarBinding ui;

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
		ui = ViewWaypointButtonbarBinding.inflate(LayoutInflater.from(context), this, true);
	}

	/**
	 * setMode only hides views or changes their content and never makes a hidden one visible
	 * again, apart from pbImg2nd through updateSecondaryButton, so a second call with another mode
	 * can leave buttons hidden.
	 */
	public void setMode(eModes mode, boolean bAllowDirectTo, OnButtonBarListener listener) {
		this.mode = mode;
		this.listener = listener;
		bTabletLayout = oT.Device.getSmallestWidthInDP(getContext()) >= 600;

		if (mode == eModes.CloseOnly || this.bShowCloseButtonOnly) {
			showCloseButtonOnly();
			return;
		}

		switch (mode) {
			case NotInRoute:
				if (bAllowDirectTo) ui.pbDirectTo.setOnClickListener(v -> listener.onDirectTo());
				else ui.pbDirectTo.setVisibility(GONE);
				// The route length picks the main label: 0 legs gives set origin, 1 gives set
				// destination, 2 or more gives add waypoint.
				int routeCount = ActiveRoute.get(getContext()).getLegCount();
				ui.pbMainText.setText(routeCount == 0 ? R.string.waypointDialog_set_Origin :
						routeCount == 1 ? R.string.waypointDialog_set_Destination :
								R.string.waypointDialog_add_Waypoint);
				// With 0 or 1 legs the new leg goes at the end (true); with 3 legs the main button
				// passes false, and pbImg1st offers the at-end add instead.
				ui.pbMainText.setOnClickListener(v -> listener.onAddLeg(routeCount < 2));

				if (routeCount < 2)
					ui.pbImg1st.setVisibility(GONE);
				else {
					ui.pbImg1st.setImageResource(R.drawable.ic_add_destination);
					ui.pbImg1st.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
					ui.pbImg1st.setOnClickListener(v -> listener.onAddLeg(true));
				}
				// pbImg2nd depends on the delete and hide-aircraft flags, which may already have
				// been set before setMode.
				updateSecondaryButton();
				break;
			case NavigationInactiveWP:
				ui.pbDirectTo.setOnClickListener(v -> listener.onDirectTo());
				ui.pbMainText.setText(R.string.waypointDialog_setNextWP);
				ui.pbMainText.setOnClickListener(v -> listener.onActivateLeg());

				// Tablets show remove and add-destination as separate icons; narrower screens hide
				// the first and reach both through the overflow menu.
				if (bTabletLayout) {
					ui.pbImg1st.setImageResource(co.melvetro.views.R.drawable.ic_delete_outline_24dp);
					ui.pbImg1st.setOnClickListener(v -> listener.onRemoveLeg());
					ui.pbImg2nd.setImageResource(R.drawable.ic_add_destination);
					ui.pbImg2nd.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
					ui.pbImg2nd.setOnClickListener(v -> listener.onAddLeg(true));
				} else {
					ui.pbImg1st.setVisibility(GONE);
					ui.pbImg2nd.setImageResource(co.melvetro.views.R.drawable.ic_more_vert_24dp);
					ui.pbImg2nd.setOnClickListener(v -> showOverflowMenu(true));
				}
				break;
			case InRouteOrActiveWP:
				ui.pbDirectTo.setOnClickListener(v -> listener.onDirectTo());
				ui.pbMainText.setText(R.string.waypointDialog_remove);
				ui.pbMainText.setOnClickListener(v -> listener.onRemoveLeg());

				ui.pbImg1st.setImageResource(R.drawable.ic_add_destination);
				ui.pbImg1st.setTooltipText(getContext().getText(R.string.waypointDialog_add_Destination));
				ui.pbImg1st.setOnClickListener(v -> listener.onAddLeg(true));
				ui.pbImg2nd.setVisibility(GONE);
				break;
		}
	}

	/**
	 * bShowWpMenuItems controls the add and remove entries, while the delete and hide-aircraft
	 * entries follow their flags; nothing is shown while no listener has been set by setMode.
	 */
	private void showOverflowMenu(boolean bShowWpMenuItems) {
		if (listener == null) return;
		PopupMenu popup = new PopupMenu(getContext(), ui.pbImg2nd);
		popup.inflate(R.menu.menu_waypoint_buttonbar);

		Menu menu = popup.getMenu();
		menu.findItem(R.id.action_add_waypoint).setVisible(bShowWpMenuItems);
		menu.findItem(R.id.action_remove_waypoint).setVisible(bShowWpMenuItems);
		menu.findItem(R.id.action_delete_user_waypoint).setVisible(bShowDeleteUserWPButton);
		menu.findItem(R.id.action_hide_aircraft).setVisible(bShowHideAircraftButton);
		popup.setOnMenuItemClickListener(item -> {
			int itemId = item.getItemId();
			if (itemId == R.id.action_add_waypoint) {
				listener.onAddLeg(true);
			} else if (itemId == R.id.action_remove_waypoint) {
				listener.onRemoveLeg();
			} else if (itemId == R.id.action_delete_user_waypoint) {
				showDeleteUserWaypointAlert();
			} else if (itemId == R.id.action_hide_aircraft) {
				listener.onHideAircraft();
			}
			// Every click is reported as handled, including ids that match no branch.
			return true;
		});
		popup.show();
	}

	/**
	 * A bias of 0 pins each button to the top of its constraint space, and 1 pins it to the
	 * bottom.
	 */
	public void setAlignTop(boolean bAlignTop)
	{
		float bias = bAlignTop ? 0f : 1f;
		setVerticalBias(ui.pbDirectTo, bias);
		setVerticalBias(ui.pbMainText, bias);
		setVerticalBias(ui.pbImg1st, bias);
		setVerticalBias(ui.pbImg2nd, bias);
	}

	private void setVerticalBias(View v, float bias)
	{
		// The cast requires each button's parent to be a ConstraintLayout; the params are set
		// again so the new bias is laid out.
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
		params.verticalBias = bias;
		v.setLayoutParams(params);
	}

	/**
	 * Both setters apply the flag at once; before setMode the mode is null, so only the flag is
	 * stored, and setMode applies it later.
	 */
	public void setShowHideAircraftButton(boolean bShow)
	{
		this.bShowHideAircraftButton = bShow;
		updateSecondaryButton();
	}
	public void setShowDeleteUserWaypointButton(boolean bShow)
	{
		this.bShowDeleteUserWPButton = bShow;
		updateSecondaryButton();
	}

	public void setDeleteUserWaypointListener(OnDeleteUserWaypointListener listener) {
		this.deleteUserWaypointListener = listener;
	}

	private void updateSecondaryButton()
	{
		// Only NotInRoute drives pbImg2nd from the flags. Hide aircraft wins: with both flags set,
		// the overflow menu appears and offers both hide aircraft and delete, but not add or
		// remove.
		if (mode == eModes.NotInRoute) {
			if (bShowHideAircraftButton) {
				ui.pbImg2nd.setImageResource(co.melvetro.views.R.drawable.ic_more_vert_24dp);
				ui.pbImg2nd.setVisibility(VISIBLE);
				ui.pbImg2nd.setOnClickListener(v -> showOverflowMenu(false));
			} else {
				if (bShowDeleteUserWPButton) {
					ui.pbImg2nd.setImageResource(co.melvetro.views.R.drawable.ic_delete_outline_24dp);
					ui.pbImg2nd.setVisibility(VISIBLE);
					ui.pbImg2nd.setOnClickListener(v -> showDeleteUserWaypointAlert());
				} else
					ui.pbImg2nd.setVisibility((bTabletLayout && ActiveRoute.get(getContext()).getLegCount() < 2) ? INVISIBLE : GONE);
			}
		}
	}

	/**
	 * The sticky flag is set first so later setMode calls stay close-only; the handler reads the
	 * listener field when clicked.
	 */
	public void showCloseButtonOnly() {
		bShowCloseButtonOnly = true;
		ui.pbMainText.setText(R.string.waypointDialog_cancel);
		ui.pbMainText.setOnClickListener(v -> listener.onClose());
		ui.pbDirectTo.setVisibility(GONE);
		ui.pbImg1st.setVisibility(GONE);
		ui.pbImg2nd.setVisibility(GONE);
	}

	/**
	 * Deletion happens only when the user confirms with yes; without a delete listener, confirming
	 * does nothing.
	 */
	private void showDeleteUserWaypointAlert() {
		oT.Alert.TwoButtonsNoTitle(getContext(), R.string.UserWaypoint_DeleteConfirm
				, co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no
				, (dialog, id) -> {
					if (deleteUserWaypointListener != null) deleteUserWaypointListener.onDeleteUserWaypoint();
				}, null);
	}
}
