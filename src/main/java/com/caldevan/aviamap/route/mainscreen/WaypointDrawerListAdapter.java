/*
 * Keeps one prebuilt DrawerLegView per leg of the active route for the waypoint drawer list, with
 * the list index equal to the leg index. update rebuilds every view from the route. move and
 * remove first change the route, then patch only the affected views. getView hands out the cached
 * view when it is not attached; otherwise it rebuilds the view when the recycled view's tag does
 * not match the leg id.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;

import java.util.ArrayList;
import java.util.List;

public class WaypointDrawerListAdapter extends BaseAdapter {


    private final MainActivity context;

    public WaypointDrawerListAdapter(MainActivity mContext) {
        context = mContext;
    }

	private List<View> views = new ArrayList<>();

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the cached view's view id, not the leg id.
		return views.get(position).getId();
	}

	public void move(int idFrom, int idTo) {
        Route route = ActiveRoute.get(context);
        route.moveLeg(context, idFrom, idTo);

        int firstNeedChange, lastNeedChange;

        if (idFrom <= idTo) {
            firstNeedChange = idFrom;
            lastNeedChange = idTo;
        } else {
            firstNeedChange = idTo;
            lastNeedChange = idFrom;
        }

        // The leg before the moved range is rebuilt as well; for example, a move from 4 to 1
        // rebuilds views 0 through 4.
        if (firstNeedChange > 0) firstNeedChange--;

        for (int i = firstNeedChange; i <= lastNeedChange; i++) {
            views.remove(i);
            views.add(i, new DrawerLegView(context, route, i));
        }

        // The last view is always rebuilt, whatever range the move touched.
        views.remove(views.size() - 1);
        views.add(new DrawerLegView(context, route, route.getLegCount() - 1));
        notifyDataSetChanged();
        context.routeLocationInterface.OnWaypointWasMoved(idFrom, idTo);
        RouteTools.updateUIWithActiveRoute(context, true, RouteTools.eHeadUpUpdateModes.updateOnly, RouteTools.eDrawerUpdateModes.complete);
	}

	/**
	 * Removes the leg from the route and drops the matching view, without calling
	 * notifyDataSetChanged.
	 */
	public void remove(int idWpt) {
        ActiveRoute.get(context).removeLeg(context, idWpt);

        views.remove(idWpt);
	}

	public void update() {
        Route route = ActiveRoute.get(context);

        views = new ArrayList<>(route.getLegCount());
        for (int i = 0; i < route.getLegCount(); i++) {
            views.add(new DrawerLegView(context, route, i));
        }
        notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Route route = ActiveRoute.get(context);

        // The if statement without braces governs only the try that follows, so a position past
        // the leg count rebuilds all views, and any exception from that is swallowed.
        if(position >= route.getLegCount())
            //exception here can happen when waypoints are deleted but the arrays didnt updated
        try {
            update();
        } catch (Exception ignored) {}

        if (views.size() > position && position < route.getLegCount()) {
			// An unattached cached view is reused as it is. An attached one is replaced by a new
			// view, unless convertView's tag already equals the leg id.
			if (views.get(position).getParent() == null)
                convertView = views.get(position);
			else {
                if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(route.getLeg(position).id)) {
					views.remove(position);
                    convertView = new DrawerLegView(context, route, position);
					views.add(position, convertView);
				}
			}
		} else {
            // A position with no leg gets a placeholder view with no route and tag -1.
            convertView = new DrawerLegView(context, null);
            convertView.setTag(-1);
        }

		return convertView;
	}
}
