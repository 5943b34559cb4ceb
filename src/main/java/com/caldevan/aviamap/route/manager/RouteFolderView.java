/*
 * List row for a route folder, built on ListItemView with the folder name as its item. A click
 * toggles the collapsed state, which swaps the expand arrow and can dim the folder icon. The
 * context menu renames the folder through RouteTools or, after a confirmation, deletes it.
 * Deleting removes every route listed in the stored folder and then the folder itself, resetting
 * the active route if it was among them. The listener is told of each result, and is cast to
 * OnRouteFolderEventListener for that.
 */
package com.caldevan.aviamap.route.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.dbRouteFolder;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.views.ListItemView;

public class RouteFolderView extends ListItemView<String> {
    /**
     * Listener callbacks for a completed rename, and for a delete with a flag telling whether the
     * active route was removed too.
     */
    public interface OnRouteFolderEventListener extends OnListItemEventListener<String> {
        void onFolderDeleted(RouteFolderView v, boolean bDeletedActiveRouteWithin);
        void onFolderRenamed(RouteFolderView v);
    }

    private boolean bCollapsed;
    /**
     * Set only by the name and uid constructor; the other constructors leave it at 0.
     */
    private long folderUid;
    private ImageView imgExpand;

    public RouteFolderView(Context context) {
        super(context);
    }
    public RouteFolderView(Context context, String sFolderName, long folderUid) {
        super(context, sFolderName, R.menu.menu_route_folder);
        this.folderUid = folderUid;
    }
    public RouteFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RouteFolderView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public long getFolderUid() {
        return folderUid;
    }

    @Override
    protected int getIconId() {
        return co.melvetro.views.R.drawable.ic_folder_24dp;
    }

    @Override
    protected boolean getAllowFadedIcon() {return bCollapsed;}

    @Override
    protected int backgroundModeToColor(ListItemView.BackgroundMode mode) {
        // A selected folder row keeps a transparent background; every other mode uses the base
        // class colour.
        if (mode == ListItemView.BackgroundMode.Selected) return android.R.color.transparent;
        return super.backgroundModeToColor(mode);
    }

    @Override
    protected String getName() {
        return item;
    }

    @Override
    protected String getInfoText() {
        // Folder rows show no info text.
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_route_folderitem;
    }

    @Override
    protected void init(Context context, String item, Integer contextMenuResId) {
        super.init(context, item, contextMenuResId);
        imgExpand = findViewById(R.id.routeFolder_Expand);
        // Each row starts expanded, without animation; imgExpand must be looked up first, because
        // setCollapsed uses it.
        setCollapsed(false, false);
    }

    @Override
    protected void handleContextMenu(int menuItemResId) {
        if (menuItemResId == R.id.action_routefolder_rename) {
            // this inside the anonymous listener refers to the listener itself, so the row is
            // captured in a local variable.
            RouteFolderView finalThis = this;
            RouteTools.UICreateRenameRouteFolder(context, folderUid, new oTD.OnActionCompletedListener() {
                @Override
                public void onActionCompleted() {
                    if (onListItemEventListener != null)
                        ((OnRouteFolderEventListener) onListItemEventListener).onFolderRenamed(finalThis);
                }
            });
            return;
        }

        if (menuItemResId == R.id.action_routefolder_delete) {
            RouteFolderView finalThis = this;
            oT.Alert.TwoButtons(
                context,
                context.getString(R.string.alert_routeFolder_delete_title),
                context.getString(R.string.alert_routeFolder_delete_msg).replace("{folder}", item),
                context.getString(co.melvetro.ot.R.string.delete),
                context.getString(co.melvetro.ot.R.string.cancel),
                (dialog, which) -> {
                    // The folder is reloaded from the database by uid when the user confirms, and
                    // its stored route id list drives the deletion.
                    dbRouteFolder dbFolder = DataTools.getDB(context).routeFolderDao().getById(folderUid);
                    Route activeRoute = ActiveRoute.get(context);
                    boolean bDeletedActiveRouteWithin = false;
                    for (long routeUid : dbFolder.data.routeIds) {
                        // The uid >= 0 check keeps a negative uid of the active route from ever
                        // matching.
                        if (activeRoute.uid >= 0 && activeRoute.uid == routeUid) bDeletedActiveRouteWithin = true;
                        Data.Sync.delete(context, "route", routeUid);
                    }
                    // The active route is reset only after all contained routes have been deleted.
                    if (bDeletedActiveRouteWithin) ActiveRoute.getInstance(context).reset(context);
                    Data.Sync.delete(context, "route_folder", dbFolder.uid);
                    if (onListItemEventListener != null) ((OnRouteFolderEventListener) onListItemEventListener).onFolderDeleted(finalThis, bDeletedActiveRouteWithin);
                }, null);
        }
    }

    @Override
    protected void internalOnClickHandler() {
        super.internalOnClickHandler();
        setCollapsed(true, !bCollapsed);
    }

    public void setCollapsed(boolean bAnimate, boolean bCollapsed) {
        if (bAnimate) oT.Views.beginAnimation(rippleContainer);
        this.bCollapsed = bCollapsed;
        imgExpand.setImageResource(bCollapsed ? co.melvetro.views.R.drawable.ic_expand_more_24dp : co.melvetro.views.R.drawable.ic_expand_less_24dp);
        // The icon is dimmed to 0.6 alpha only when the folder is collapsed and not selected.
        imgIcon.setAlpha(bCollapsed && !isSelected() ?  0.6f : 1f);
    }

    public boolean getCollapsed() {return bCollapsed;}
}
