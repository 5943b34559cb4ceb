/*
 * Builds and runs the modal editor for a single user waypoint, filling the form from the given
 * waypoint and from its database record when it has a uid. On confirm it rebuilds a waypoint from
 * the form, validates it, then inserts, updates or deletes the database record, pushes changes to
 * stored routes and the search screen, and reports the result through the listener. The positive
 * button's handler is attached only after the dialog is shown, so failed validation or a pending
 * confirmation keeps the dialog open.
 */
package com.caldevan.aviamap.waypoints.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.databinding.DialogUserWaypointBinding;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;

public class UserWaypointDialog {

    public interface UserWaypointDialogListener {
        void onWaypointChanged(UserWaypoint uw);
        void onWaypointRemovedFromDatabase(UserWaypoint uw);
    }

    public static void showDialog(Context context, UserWaypoint userWaypoint, boolean bInRoute, boolean bPresetSaveToDb, UserWaypointDialogListener listener)
    {
        UserWaypointDao userWaypointDao = DataTools.getDB(context).userWaypointDao();
        // Only a positive uid is looked up; a non-null dbUWP later means the waypoint already
        // exists in the database.
        dbUserWaypoint dbUWP = userWaypoint.uid> 0 ? userWaypointDao.getById(userWaypoint.uid): null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Popups count as switched off only when the preference is "none"; while that holds, the
        // warning text is shown whenever this waypoint's popup box is ticked.
        boolean bPopupsSuppressed = prefs.getString("pref_UserWaypointsPopup", "route").equals("none");

        DialogUserWaypointBinding ui = DialogUserWaypointBinding.inflate(LayoutInflater.from(context));
        ui.etName.setMaxLength(UserWaypoint.NAME_MAX_LENGTH);
        ui.etName.setText(userWaypoint.getName());
        ui.cbIcon.setSelectedValue(userWaypoint.getIconType().ordinal());
        ui.etRemarks.setText(userWaypoint.getRemarks());
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);
        ui.ctCoordsInput.setCoordsAndFormat(userWaypoint, unitPrefs.getCoordsFormat());
        ui.cbShowPopUP.setChecked(userWaypoint.bShowPopup);
        ui.txtShowPopupWarning.setVisibility(bPopupsSuppressed && userWaypoint.bShowPopup? View.VISIBLE: View.GONE);
        // Save-to-database starts ticked if a record exists or the caller asks for it.
        ui.cbSaveToDb.setChecked(dbUWP != null || bPresetSaveToDb);

        ui.cbShowPopUP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                oT.Views.beginAnimation(ui.getRoot());
                ui.txtShowPopupWarning.setVisibility(bPopupsSuppressed && isChecked? View.VISIBLE: View.GONE);
            }
        });

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        // The positive listener is null here and replaced in onShow, because a builder listener
        // would dismiss the dialog on every click, even on invalid input.
        builder.setView(ui.getRoot())
                .setPositiveButton(ui.cbSaveToDb.isChecked()? R.string.save: R.string.confirm, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        final AlertDialog dAlertDialog = builder.create();
        dAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Opens the keyboard only for an unnamed waypoint, where typing a name is the
                // first step.
                if(ui.etName.getTextString().length() == 0)
                    oT.Device.showKeyboard(context, ui.etName);

                Button b = dAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ui.cbSaveToDb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Keeps the positive label in step with the checkbox: Save when storing,
                        // Confirm otherwise.
                        b.setText(isChecked? R.string.save: R.string.confirm);
                    }
                });

                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Built fresh from the form, so the constructor and setRemarks normalize
                        // the typed text before validation.
                        UserWaypoint newUWP = new UserWaypoint(ui.ctCoordsInput.getValue(), ui.etName.getTextString(), UserWaypoint.eIconType.fromInt(ui.cbIcon.getSelectedValue()));
                        newUWP.setRemarks(ui.etRemarks.getTextString());
                        newUWP.bShowPopup = ui.cbShowPopUP.isChecked();
                        // Carrying the stored uid makes equals and the later update refer to the
                        // same record.
                        if(dbUWP != null)
                            newUWP.uid = dbUWP.uid;

                        // Rejects empty coordinates or a name that normalized to null; the dialog
                        // stays open.
                        if(!ui.ctCoordsInput.hasInput() || !newUWP.isValid())
                            oT.Alert.OkOnlyNoTitle(context, com.caldevan.aviamap.R.string.UserWaypoint_invalidInput);
                        else
                        {
                            if(newUWP.equals(userWaypoint) && ui.cbSaveToDb.isChecked() == (dbUWP != null))
                                dAlertDialog.dismiss();

                            if(ui.cbSaveToDb.isChecked())
                            {
                                // Allows one existing match only when editing a stored waypoint
                                // whose name is unchanged apart from case, since that match is the
                                // record itself. E.g. renaming stored "Alpha" to "alpha" tolerates
                                // a count of 1, while a new waypoint named "Alpha" fails at a
                                // count of 1.
                                if(userWaypointDao.getCountByName(newUWP.getName()) > (dbUWP!= null && newUWP.getName().equalsIgnoreCase(userWaypoint.getName())? 1 : 0))
                                {
                                    oT.Alert.OkOnlyNoTitle(context, com.caldevan.aviamap.R.string.UserWaypoint_nameExists);
                                    // Returning leaves the dialog open so the user can pick
                                    // another name.
                                    return;
                                }
                                else
                                {
                                    if(dbUWP == null)
                                        Data.Sync.insert(context, "user_wp", newUWP, null);
                                    else {
                                        Data.Sync.update(context, "user_wp", dbUWP.uid, newUWP);
                                        // Only the update path pushes the new data to every stored
                                        // route, saving each one that reports a change.
                                        UserWaypointTools.updateRoutesWithUserWaypoint(context, newUWP);
                                    }
                                    UserWaypointTools.updateSearchActivity(context);
                                }
                            }
                            else
                            {
                                // Unticking save for a stored waypoint asks for confirmation
                                // before deleting it; returning keeps the editor open until the
                                // user answers, and No leaves everything unchanged.
                                if(!ui.cbSaveToDb.isChecked() && dbUWP != null)
                                {
                                    oT.Alert.TwoButtonsNoTitle(context, com.caldevan.aviamap.R.string.UserWaypoint_DeleteConfirm, R.string.yes, R.string.no,
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i)
                                                {
                                                    // Deletes using the original waypoint's uid, then
                                                    // zeroes the new copy's uid so listeners see it as
                                                    // no longer stored.
                                                    UserWaypointTools.deleteUserWaypoint(context, userWaypoint);
                                                    newUWP.uid = 0;
                                                    if(listener != null)
                                                        listener.onWaypointRemovedFromDatabase(newUWP);
                                                    dAlertDialog.dismiss();
                                                }
                                            }, null);
                                    return;
                                }
                                else if(!ui.cbSaveToDb.isChecked() && !bInRoute)
                                {
                                    // A waypoint neither saved nor part of a route gets only a
                                    // warning; after OK the caller still receives any change.
                                    oT.Alert.OkOnly(context, R.string.warning, com.caldevan.aviamap.R.string.UserWaypoint_NotForDbOrRoute, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            if(listener != null && !newUWP.equals(userWaypoint))
                                                listener.onWaypointChanged(newUWP);
                                            dAlertDialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                            }

                            // Notifies when the fields differ, or when an in-route waypoint's save
                            // box no longer matches whether a record existed, e.g. a route point
                            // just saved to the database.
                            if(listener != null && (!newUWP.equals(userWaypoint) || (bInRoute && ui.cbSaveToDb.isChecked() == (dbUWP == null))))
                                listener.onWaypointChanged(newUWP);
                            dAlertDialog.dismiss();
                        }
                    }
                });
            }
        });
        dAlertDialog.show();
    }
}
