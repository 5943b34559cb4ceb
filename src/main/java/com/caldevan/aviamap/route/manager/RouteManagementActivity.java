/*
 * Shows the stored routes grouped by folder and lets the user import route files, create folders,
 * purge everything and load a route into ActiveRoute. updateRoutesListView rebuilds the whole list
 * from the database: unfiled routes come first, then each folder header followed by its routes.
 * Only the first ten routes of expanded groups are read synchronously, and initRouteItemView
 * fetches the rest in the background. Collapsed folder names are read from a JSON file in
 * onCreate, changed by folder clicks, and pruned and written back in onStop. A sync listener,
 * attached between onStart and onStop, rebuilds the list when route data changes, and the result
 * codes tell the caller whether its UI must refresh or a route was loaded.
 */
package com.caldevan.aviamap.route.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.api.sync.SyncListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ActivityRouteManagementBinding;
import com.caldevan.aviamap.db.RouteFolderDao;
import com.caldevan.aviamap.db.dbRoute;
import com.caldevan.aviamap.db.dbRouteFolder;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.converters.AviaMapsConverter;
import com.caldevan.aviamap.route.converters.GPXConverter;
import com.caldevan.aviamap.route.converters.GarminFPLConverter;
import com.caldevan.aviamap.route.converters.GarminGFPConverter;
import com.caldevan.aviamap.route.converters.IRouteConverter;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.views.ListItemView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RouteManagementActivity extends AppCompatActivity
{
    /**
     * Set whenever the active route was reset, deleted with its folder, or refactored, so the
     * caller knows its display is stale.
     */
    public final static int RESULT_UI_UPDATE_PENDING = 1;
    /**
     * Set just before finishing after a route was loaded into ActiveRoute.
     */
    public final static int RESULT_LOADED_ROUTE = 2;
    /**
     * Matched in onActivityResult to recognise the answer to the document picker.
     */
    private final int RequestCode_ImportRoute = 1;
    /**
     * Keeps the activity so that lambdas and anonymous listeners can reach it. In syncListener a
     * parameter of the same name shadows it.
     */
    private RouteManagementActivity context;
    private ActivityRouteManagementBinding ui;
    /**
     * Comma-separated endings of all importers, built once in onCreate and inserted into the
     * empty-list hint and the unsupported-format alert.
     */
    private String sSupportedFileEndings;
    /**
     * Order matters: onActivityResult uses the first importer whose ending matches the file name.
     */
    private List<IRouteConverter> lRouteImporters;
    /**
     * Folder names rather than uids, persisted between sessions; onStop drops names of folders
     * that no longer exist.
     */
    private List<String> collapsedFolders;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        ui = ActivityRouteManagementBinding.inflate(getLayoutInflater());

        setContentView(ui.getRoot());

        ui.toolbar.setTitle(R.string.title_activity_routeManagement);

        // The purge action is hidden when both tables are empty; this check runs only on creation,
        // and the purge handler hides it again afterwards.
        if (DataTools.getDB(context).routeDao().getCount() == 0 && DataTools.getDB(context).routeFolderDao().getCount() == 0)
            ui.toolbar.getMenu().findItem(R.id.action_clear).setVisible(false);

        ui.toolbar.setOnMenuItemClickListener(item ->
        {
            int id = item.getItemId();
            if (id == R.id.action_import)
            {
                // Any MIME type is accepted because the format is chosen later from the file
                // name's ending, not from the type.
                Intent intent = new Intent()
                        .setType("*/*")
                        .setAction(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);

                oT.startActivityForResult(context, intent, RequestCode_ImportRoute);
            }
            else if (id == R.id.action_create_folder)
            {
                RouteTools.UICreateRenameRouteFolder(context, -1L, this::updateRoutesListView);
            }
            else if (id == R.id.action_clear)
            {
                oT.Alert.TwoButtons(context, R.string.action_route_management_purge, R.string.alert_purge_routes_msg, co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no, (dialog, which) ->
                {
                    // Folders are removed before routes; each id is deleted with the flag false,
                    // and one syncWithAPI call after both loops pushes all deletions.
                    List<Long> ids = DataTools.getDB(context).routeFolderDao().getAllIds();
                    for (long id_ : ids)
                        Data.Sync.delete(context, "route_folder", id_, false);

                    ids = DataTools.getDB(context).routeDao().getAllIds();
                    for (long id_ : ids)
                        Data.Sync.delete(context, "route", id_, false);

                    Data.Sync.syncWithAPI(context, false);

                    // A saved active route was among the deleted records, so it is reset and the
                    // caller is told to refresh its UI.
                    if (ActiveRoute.get(context).getHasBeenSaved())
                    {
                        ActiveRoute.getInstance(context).reset(context);
                        context.setResult(RESULT_UI_UPDATE_PENDING);
                    }
                    updateRoutesListView();
                    ui.toolbar.getMenu().findItem(R.id.action_clear).setVisible(false);
                }, null);
            }
            else
                return false;
            // Returning true marks the item as handled; unknown ids return false above so the
            // toolbar can handle them itself.
            return true;
        });

        ui.swipeRefresh.setColorSchemeResources(co.melvetro.ot.R.color.accent);
        // Without a network no sync runs, so onQueryFinished or onQueryFailed would never stop the
        // spinner; it is stopped here directly.
        ui.swipeRefresh.setOnRefreshListener(() ->
        {
            if (oT.Device.isNetworkAvailableWithToast(context))
                Data.Sync.syncWithAPI(context, false);
            else
                ui.swipeRefresh.setRefreshing(false);
        });

        // The capacity of 1 is only a starting size; the list grows to hold the four converters.
        lRouteImporters = new ArrayList<>(1);
        lRouteImporters.add(new AviaMapsConverter());
        lRouteImporters.add(new GarminFPLConverter());
        lRouteImporters.add(new GarminGFPConverter());
        lRouteImporters.add(new GPXConverter());

        StringBuilder sb = new StringBuilder();
        for (IRouteConverter importer : lRouteImporters)
        {
            sb.append(importer.getFileEnding());
            sb.append(", ");
        }
        sSupportedFileEndings = sb.toString();
        // Cuts the trailing ", " left by the loop, e.g. ".a, .b, " becomes ".a, .b". This relies
        // on at least one importer being registered.
        sSupportedFileEndings = sSupportedFileEndings.substring(0, sSupportedFileEndings.length() - 2);
        ui.routeManagerNoRoutesHint.infoItemInfoImg.setImageDrawable(oT.getDrawable(context, R.drawable.ic_route_black_24dp));
        ui.routeManagerNoRoutesHint.infoItemInfoText.setText(context.getString(R.string.routeManagement_noRoutes).replace("{formats}", sSupportedFileEndings));

        // Must be loaded before the first updateRoutesListView, which reads it to decide which
        // folders start collapsed.
        collapsedFolders = oT.Json.getListFromFile(context, "routes/collapsedRouteFolders.json", String.class);
        updateRoutesListView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onStart runs after onCreate, so this overrides the enabled state set by the first list
        // build; later rebuilds set it again from the list contents.
        ui.swipeRefresh.setEnabled(Data.Sync.useSync(context));
        // Registered only while the activity is started and removed in onStop, so no list rebuild
        // happens while it is stopped.
        Data.Sync.addListener(syncListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Data.Sync.removeListener(syncListener);

        List<String> names = RouteTools.getRouteFolderNames(context);
        // Walks backwards so removing by index does not skip the element that shifts into the
        // freed slot.
        for (int k = collapsedFolders.size() - 1; k >= 0; k--)
            if (!names.contains(collapsedFolders.get(k)))
                collapsedFolders.remove(k);
        oT.Json.toJsonFile(context, "routes/collapsedRouteFolders.json", collapsedFolders);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // RequestCode_ImportRoute. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at all.

        if (requestCode == RequestCode_ImportRoute && resultCode == Activity.RESULT_OK)
        {
            if (resultData != null)
            {
                try
                {
                    if (resultData.getData() != null)
                    {
                        Uri uri = resultData.getData();

                        // Opened for reading only; the descriptor is closed after the importer
                        // loop.
                        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                        if (parcelFileDescriptor != null)
                        {
                            // The format is decided from the display name reported by the content
                            // provider, because the URI itself need not contain the file name.
                            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst())
                            {
                                    boolean bFound = false;
                                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (nameIndex >=0)
                                    {
                                        // Both sides are lowercased, so matching is
                                        // case-insensitive: "ROUTE.ABC" matches an ending ".abc".
                                        String sFileName = cursor.getString(nameIndex).toLowerCase();
                                        cursor.close();

                                        // The stream reads from the descriptor opened above and is
                                        // handed to the matching importer.
                                        FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                                        for (IRouteConverter importer : lRouteImporters)
                                        {
                                            if (sFileName.endsWith(importer.getFileEnding().toLowerCase()))
                                            {
                                                // The callback receives null when the import failed.
                                                // A route whose AIP tiles are not all downloaded
                                                // only produces an alert. Any other route goes to
                                                // the refactor dialog in ImportRoute mode, which
                                                // refreshes the list when done.
                                                importer.importRoute(context, fis, retRoute ->
                                                {
                                                    if (retRoute != null)
                                                    {
                                                        if (retRoute.areAllAIPTilesDownloaded(context))
                                                            RouteTools.UIRefactorRoute(context, retRoute, RouteTools.eRefactorRouteDialogModes.ImportRoute, this::updateRoutesListView);
                                                        else
                                                            oT.Alert.OkOnly(context, co.melvetro.ot.R.string.error, R.string.alert_import_route_aip_missing);
                                                    }
                                                    else
                                                        oT.Alert.OkOnly(context, co.melvetro.ot.R.string.error, R.string.alert_import_route_import_failed);
                                                });
                                                bFound = true;
                                                break;
                                            }
                                        }
                                        // Closed once importRoute has returned, whether or not any
                                        // importer matched.
                                        parcelFileDescriptor.close();
                                        // No importer claimed the ending, so the alert lists every
                                        // supported ending.
                                        if (!bFound)
                                        {
                                            oT.Alert.OkOnly(
                                                context,
                                                context.getString(co.melvetro.ot.R.string.error),
                                                context.getString(R.string.alert_import_route_unsupportedFormat).replace("{file_endings}", sSupportedFileEndings));
                                        }
                                    }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while opening, querying or importing ends here with a generic
                    // error alert.
                    e.printStackTrace();
                    oT.Alert.OkOnly(context, co.melvetro.ot.R.string.error, R.string.alert_import_route_error_unexpected);
                }
            }
        }
    }

    /**
     * Handles clicks, deletions and refactors on single route rows.
     */
    private final RouteItemView.OnRouteItemEventListener onRouteItemEventListener = new RouteItemView.OnRouteItemEventListener()
    {
        @Override
        public void onClick(final ListItemView<Route> v)
        {
            // Loading happens in the callback given to RouteTools.UIAskToSaveRoute, not directly
            // on the click.
            RouteTools.UIAskToSaveRoute(context, () ->
            {
                // If handleJustLoadedRoute returns false, a missing-AIP message is shown and the
                // activity stays open without changing the active route.
                if (!v.getItem().handleJustLoadedRoute(context))
                    oT.Alert.OkOnlyNoTitle(context, R.string.load_route_aip_missing);
                else {
                    // The route becomes active, the caller is told via RESULT_LOADED_ROUTE, and
                    // the activity closes.
                    ActiveRoute.getInstance(context).setRoute(context, v.getItem());
                    context.setResult(RESULT_LOADED_ROUTE);
                    context.finish();
                }
            });
        }

        @Override
        public void onDeletedRoute(RouteItemView v, boolean bDeletedActiveRoute)
        {
            updateRoutesListView();
            // A UI refresh is requested only when the deleted route was the active one.
            if (bDeletedActiveRoute)
                context.setResult(RESULT_UI_UPDATE_PENDING);
        }

        @Override
        public void onRefactoredRoute(RouteItemView v)
        {
            updateRoutesListView();
            // A refactor always requests a caller refresh, whether or not the route is active.
            context.setResult(RESULT_UI_UPDATE_PENDING);
        }
    };

    private final RouteFolderView.OnRouteFolderEventListener onRouteFolderEventListener = new RouteFolderView.OnRouteFolderEventListener()
    {
        @Override
        public void onClick(ListItemView<String> v)
        {
            // Animates the layout change caused by hiding or showing the folder's rows.
            oT.Views.beginAnimation(ui.routeManagerRoutesList);

            RouteFolderView vRF = (RouteFolderView) v;
            // getCollapsed is read after the click, so true means the folder has just been
            // collapsed: its name is stored and its route rows are hidden.
            if (vRF.getCollapsed())
            {
                collapsedFolders.add(vRF.getItem());
                handleRouteViewsForFolder(vRF.getFolderUid(), eHandleRouteViewsMode.SetInvisible);
            }
            else
            {
                collapsedFolders.remove(v.getItem());
                // Showing the rows also starts a background load for any row whose route was never
                // read.
                handleRouteViewsForFolder(vRF.getFolderUid(), eHandleRouteViewsMode.SetVisible);
            }
        }

        @Override
        public void onFolderRenamed(RouteFolderView v)
        {
            updateRoutesListView();
        }

        @Override
        public void onFolderDeleted(RouteFolderView v, boolean bDeletedActiveRoute)
        {
            updateRoutesListView();
            if (bDeletedActiveRoute)
                context.setResult(RESULT_UI_UPDATE_PENDING);
        }
    };

    /**
     * Stops the refresh spinner after every sync attempt and rebuilds the list only when route
     * data changed.
     */
    private final SyncListener.Query syncListener = new SyncListener.Query()
    {
        @Override
        public void onQueryFinished(Context context, List<String> changedSyncableNames)
        {
            ui.swipeRefresh.setRefreshing(false);
            // Only changes to the "route" or "route_folder" syncables affect this list; other
            // syncables are ignored.
            if (changedSyncableNames.contains("route") ||
                    changedSyncableNames.contains("route_folder"))
            {
                updateRoutesListView();
            }
        }

        @Override
        public void onQueryFailed(Context context)
        {
            ui.swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Rebuilds every row from scratch; rows from earlier builds are discarded, so view state not
     * kept in collapsedFolders or the database is lost.
     */
    private void updateRoutesListView()
    {
        ActiveRoute aR = ActiveRoute.getInstance(context);

        // The folder holding the active route is always shown expanded and selected, even if its
        // name is in collapsedFolders.
        String sActiveRouteFolder = RouteTools.getRouteFolderNameByRoute(context, aR.getRoute());
        ui.routeManagerRoutesList.removeAllViews();

        int renderedRoutes = 0;
        RouteFolderDao routeFolderDao = DataTools.getDB(context).routeFolderDao();
        List<String> routeFolders = RouteTools.getRouteFolderNames(context);
        // The empty name stands for unfiled routes: it gets no header, keeps folderUid -1 and sits
        // at the top of the list. This needs the returned list to be mutable.
        routeFolders.add(0, "");
        for (String routeFolderName : routeFolders)
        {
            dbRouteFolder dbRF;
            long folderUid = -1;
            boolean bFolderCollapsed = false;
            int levelOffset = 0;

            if (!routeFolderName.isEmpty())
            {
                // The folder is looked up by name; its uid selects its routes below and tags each
                // row for handleRouteViewsForFolder.
                dbRF = routeFolderDao.getFirstByName(routeFolderName);
                folderUid = dbRF.uid;

                // For example, a folder listed in collapsedFolders that holds the active route
                // stays expanded; without the active route it starts collapsed.
                bFolderCollapsed = !sActiveRouteFolder.equals(routeFolderName) && collapsedFolders.contains(routeFolderName);
                RouteFolderView vRF = new RouteFolderView(context, routeFolderName, folderUid);
                vRF.setOnEventListener(onRouteFolderEventListener);

                if (sActiveRouteFolder.equals(routeFolderName))
                    vRF.setSelected(true);
                else if (bFolderCollapsed)
                    vRF.setCollapsed(false, true);

                ui.routeManagerRoutesList.addView(vRF);
                // Routes inside a folder are indented one level; unfiled routes stay at level 0.
                levelOffset = 1;
            }
            else
            {
                dbRF = null;
            }

            // With folderUid -1 this returns the unfiled routes.
            List<Long> routeUids = DataTools.getDB(context).routeFolderDao().getListOfRouteUids(folderUid);
            for (int k = 0; k < routeUids.size(); k++)
            {
                long routeUid = routeUids.get(k);
                Route route = null;
                // only the first routes of expanded folders are loaded right away, the rest is loaded in the background
                if ((dbRF == null || !bFolderCollapsed) && renderedRoutes < 10)
                {
                    dbRoute dbR = DataTools.getDB(context).routeDao().getById(routeUid);
                    route = dbR != null ? dbR.data : null;
                }

                RouteItemView vR = new RouteItemView(context, route, routeUid, folderUid);
                // The uid check keeps rows with negative uids from being marked selected.
                vR.setSelected(routeUid >= 0 && routeUid == aR.getRoute().uid);
                vR.setLevel(levelOffset);
                vR.setOnEventListener(onRouteItemEventListener);

                // Rows of collapsed folders are created hidden so that expanding the folder only
                // has to show them.
                if (bFolderCollapsed)
                    vR.setVisibility(View.GONE);

                ui.routeManagerRoutesList.addView(vR);

                // Rows without data, whether over the budget, in a collapsed folder or missing
                // from the database, are handed to initRouteItemView.
                if (route != null)
                    renderedRoutes++;
                else
                    initRouteItemView(vR);
            }
        }

        // Folder headers count as children, so a list with only empty folders still hides the hint
        // and enables pull-to-refresh.
        if (ui.routeManagerRoutesList.getChildCount() > 0)
        {
            ui.routeManagerNoRoutesHint.getRoot().setVisibility(View.GONE);
            ui.routeManagerRoutesList.setVisibility(View.VISIBLE);
            ui.swipeRefresh.setEnabled(true);
        }
        else
        {
            ui.routeManagerNoRoutesHint.getRoot().setVisibility(View.VISIBLE);
            ui.routeManagerRoutesList.setVisibility(View.GONE);
            ui.swipeRefresh.setEnabled(false);
        }
    }

    private enum eHandleRouteViewsMode
    {
        SetInvisible,
        SetVisible,
        Remove
    }

    /**
     * Walks the rows backwards so removing by index cannot skip a row. Only route rows of the
     * given folder are touched, and the folder header itself is left in place.
     */
    private void handleRouteViewsForFolder(long folderUid, eHandleRouteViewsMode eMode)
    {
        for (int k = ui.routeManagerRoutesList.getChildCount() - 1; k >= 0; k--)
        {
            if (ui.routeManagerRoutesList.getChildAt(k) instanceof RouteItemView)
            {
                RouteItemView vR = (RouteItemView) ui.routeManagerRoutesList.getChildAt(k);
                if (vR.getFolderUid() == folderUid)
                {
                    switch (eMode)
                    {
                        case SetVisible:
                        {
                            vR.setVisibility(View.VISIBLE);
                            // A row shown for the first time may still lack its route;
                            // initRouteItemView fetches it, and does nothing if it is already
                            // loaded.
                            initRouteItemView(vR);
                            break;
                        }
                        case SetInvisible:
                        {
                            vR.setVisibility(View.GONE);
                            break;
                        }
                        case Remove:
                        {
                            ui.routeManagerRoutesList.removeViewAt(k);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void initRouteItemView(RouteItemView vR)
    {
        // Rows that already hold a route are left untouched, so repeated calls from expanding a
        // folder cause no extra database reads.
        if (vR.getItem() == null)
        {
            // The read runs on the database executor, and onTaskFinished applies the result to the
            // row.
            oT.Threading.executeOnExecutor(clsThreading.TaskType.Database, new BackgroundTask.For<dbRoute>()
            {
                @Override
                public dbRoute doInBackground()
                {
                    return DataTools.getDB(context).routeDao().getById(vR.getRouteUid());
                }

                @Override
                public void onTaskFinished(dbRoute dbR)
                {
                    // A row whose route is no longer in the database is removed from the list
                    // instead of being filled.
                    if (dbR != null)
                        vR.setItemInfo(dbR.data);
                    else
                        ui.routeManagerRoutesList.removeView(vR);
                }
            });
        }
    }
}
