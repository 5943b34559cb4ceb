package com.caldevan.aviamap.waypoints;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.DialogUserWaypointBinding;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;

public class UserWaypointDialog {

    /**
     * This interface is used to communicate output from the dialog to the calling objects
     */
    public interface UserWaypointDialogListener {
        void onWaypointChanged(UserWaypoint uwp );
        void onWaypointRemovedFromDatabase(UserWaypoint uwp );
    }

    /**
     * Shows the dialog for editing a user waypoint
     * @param context Context for the dialog
     * @param uwp the initial user waypoint. Use uwp.uid to preload from database if needed
     * @param bInRoute whether the caller keeps the waypoint linked to a route.
     *                 if bInRoute is false and the waypoint is not stored in the database a warning is shown
     * @param bPresetSaveToDb default checkbox state of 'store in database'
     */
    public static void showDialog(Context context, final UserWaypoint uwp, boolean bInRoute, boolean bPresetSaveToDb, final UserWaypointDialogListener listener ) {

        final UserWaypointDao userWaypointDao = DataTools.getDB(context).userWaypointDao();

        final dbUserWaypoint dbUwp;
        // Only a positive uid can exist in the database; with no match dbUwp stays null and the
        // waypoint counts as unsaved.
        if (uwp.uid > 0) dbUwp = userWaypointDao.getById( uwp.uid );
        else dbUwp = null;
        // With the popup preference at "none", a checked popup box shows a warning that it will
        // have no effect.
        final boolean bPopupsSuppressed = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_UserWaypointsPopup", "route").equals("none");

        final DialogUserWaypointBinding ui = DialogUserWaypointBinding.inflate(LayoutInflater.from(context));
        ui.etName.setMaxLength(UserWaypoint.NAME_MAX_LENGTH);

        ui.etName.setText(uwp.getName());
        ui.cbIcon.setSelectedValue(uwp.getIconType().ordinal());
        ui.etRemarks.setText(uwp.getRemarks());
        ui.ctCoordsInput.setCoordsAndFormat(uwp, UnitPrefs.getInstance(context).getCoordsFormat());
        ui.cbShowPopUP.setChecked(uwp.bShowPopup);
        ui.txtShowPopupWarning.setVisibility(bPopupsSuppressed && uwp.bShowPopup ? View.VISIBLE : View.GONE);
        // A waypoint already in the database always starts with the box checked.
        ui.cbSaveToDb.setChecked( dbUwp != null || bPresetSaveToDb );

        ui.cbShowPopUP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                oT.Views.beginAnimation ( ui.getRoot() );
                ui.txtShowPopupWarning.setVisibility( bPopupsSuppressed && isChecked ? View.VISIBLE : View.GONE);
            }
        });

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        builder.setView(ui.getRoot())
                //Positive button initially is self-managed. It can save, confirm but cancel/close, depending on database and current state
                //In order for this to work setOnShowListener has to be used, while button onClickListener must be null at this point
                .setPositiveButton(ui.cbSaveToDb.isChecked() ? R.string.save : R.string.confirm, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dAlertDialog = builder.create();
        //This is needed to disable the dismiss event when clicking on the positive button
        //In order for this to work setOnShowListener has to be used

        dAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                //Rising the keyboard for name entering
                if ( ui.etName.getTextString().length() == 0 ) oT.Device.showKeyboard( context, ui.etName );

                final Button positiveButton = dAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ui.cbSaveToDb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        positiveButton.setText(isChecked ? R.string.save : R.string.confirm);
                    }
                });
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Retrieving the current UI state including the remark and the show popup status
                        final UserWaypoint newUWP = new UserWaypoint( ui.ctCoordsInput.getValue(), ui.etName.getTextString(), UserWaypoint.eIconType.fromInt(ui.cbIcon.getSelectedValue()) );
                        newUWP.setRemarks(ui.etRemarks.getTextString());
                        newUWP.bShowPopup = ui.cbShowPopUP.isChecked();
                        if ( dbUwp != null ) newUWP.uid = dbUwp.uid;

                        //Validation of the input
                        if ( ! ui.ctCoordsInput.hasInput() ||
                                ! newUWP.isValid() ) {
                            oT.Alert.OkOnlyNoTitle( context, R.string.UserWaypoint_invalidInput );
                            return;
                        }

                        //Programmatic logic for callbacks on the owning application
                        if ( newUWP.equals(uwp) && ui.cbSaveToDb.isChecked() == (dbUwp != null) ) dAlertDialog.dismiss();
                        if ( ui.cbSaveToDb.isChecked() )
                        {
                            //Saving to database, rejecting names that already exist
                            if ( userWaypointDao.getCountByName( newUWP.getName() ) > ( (dbUwp != null && newUWP.getName().equalsIgnoreCase(uwp.getName())) ? 1 : 0 ) ) {
                                oT.Alert.OkOnlyNoTitle( context, R.string.UserWaypoint_nameExists );
                                return;
                            }
                            if ( dbUwp == null )
                                Data.Sync.insert( context, "user_wp", newUWP, null );
                            else
                            {
                                // Routes hold copies of the waypoint, so they are updated after
                                // the database row.
                                Data.Sync.update( context, "user_wp", dbUwp.uid, newUWP );
                                UserWaypointTools.updateRoutesWithUserWaypoint(context, newUWP);
                            }

                            UserWaypointTools.updateSearchActivity(context);
                        }
                        else
                            //Not for database but stored there so far
                            if ( ! ui.cbSaveToDb.isChecked() && dbUwp != null )
                            {
                                //Ask for confirmation to remove the waypoint
                                oT.Alert.TwoButtonsNoTitle(context, R.string.UserWaypoint_DeleteConfirm, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        UserWaypointTools.deleteUserWaypoint( context, uwp );
                                        // uid 0 marks the returned waypoint as no longer in the
                                        // database.
                                        newUWP.uid = 0;
                                        if ( listener != null ) listener.onWaypointRemovedFromDatabase(newUWP);

                                        dAlertDialog.dismiss();
                                    }
                                }, null );
                                return;
                            } else
                                //Not connected to route
                                if ( ! ui.cbSaveToDb.isChecked() && ! bInRoute )
                                {
                                    oT.Alert.OkOnly( context, R.string.warning, R.string.UserWaypoint_NotForDbOrRoute, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if ( listener != null && ! newUWP.equals(uwp) ) listener.onWaypointChanged(newUWP);

                                            dAlertDialog.dismiss();
                                        }
                                    });
                                    return;
                                }

                        //Finished processing before dismiss
                        if ( listener != null )
                            if ( !newUWP.equals(uwp) ||
                                    bInRoute && ui.cbSaveToDb.isChecked() == ( dbUwp == null ) ) listener.onWaypointChanged(newUWP);

                        dAlertDialog.dismiss();
                    }
                });
            }
        });
        dAlertDialog.show();
    }
}
