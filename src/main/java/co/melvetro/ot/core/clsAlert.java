/*
 * Shows Material alert dialogs: button alerts, an alert with a checkbox, and a single-line text
 * input. The String-based button variants funnel into ThreeButtons, and the resource-ID variants
 * first resolve their IDs with owner.getString on the calling thread, then forward to a String
 * variant. Building each dialog runs inside oT.Threading.runOnUiThread; in ThreeButtons and
 * WithCheckbox, exceptions raised while building or showing are logged and recorded, not thrown.
 * An empty title or button label leaves that element out, while the OK button is always present.
 */
package co.melvetro.ot.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.R;
import co.melvetro.ot.databinding.AlertTextInputBinding;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class clsAlert {

    /**
     * A null listener is replaced by a no-op, so each shown button still just closes the dialog.
     * Title, CancelButton and MiddleButton must be non-null; a null there, or a null Msg, throws
     * inside the try and is only logged, so no dialog appears.
     */
    public void ThreeButtons(Context owner, String Title, String Msg, String OKButton, String CancelButton, String MiddleButton, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick, DialogInterface.OnClickListener OnMiddleOKClick, boolean Cancelable) {

        oT.Threading.runOnUiThread(()->{

            try {

                // Showing a dialog over a finishing Activity can fail, so the request is dropped
                // without notice.
                if (owner instanceof Activity && ((Activity)owner).isFinishing()) return;

                //Show the standard MaterialDialog alert
                MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(owner, R.style.ThemeAlertDialog).setMessage(Msg.trim()).setCancelable(Cancelable).setPositiveButton(OKButton, OnOKClick != null ? OnOKClick : (di, i) -> {
                    //No action by default, the dialog just closes
                });

                //Add the title if needed
                if (!Title.isEmpty())
                    bld.setTitle(Title);

                //Add the Cancel If needed
                if (!CancelButton.isEmpty())
                    bld.setNegativeButton(CancelButton, OnCancelClick != null ? OnCancelClick : (di, i) -> {
                    });

                //Add the middle button if needed
                if (!MiddleButton.isEmpty())
                    bld.setNeutralButton(MiddleButton, OnMiddleOKClick != null ? OnMiddleOKClick : (di, i) -> {
                    });

                // With Cancelable false, back and outside taps are ignored and only a button
                // closes the dialog.
                AlertDialog Ad = bld.create();
                Ad.show();
            }catch (Exception ex){
                oT.Logging.log(Log.ERROR,"clsAlert: Unexpected error on showing simple alert." );
                oT.Logging.recordException(ex);
            }
        });
    }
    /**
     * All five IDs are resolved before anything else, so each must be a valid string resource;
     * owner.getString throws on an invalid ID in the caller's thread, outside the logging try. To
     * leave a button out, use the String overload with an empty label.
     */
    public void ThreeButtons(Context owner, int TitleIDS, int MsgIDS, int OKButtonIDS, int CancelButtonIDS, int MiddleButtonIDS, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick, DialogInterface.OnClickListener OnMiddleOKClick, boolean Cancelable) {
        ThreeButtons(owner, owner.getString(TitleIDS), owner.getString(MsgIDS), owner.getString(OKButtonIDS), owner.getString(CancelButtonIDS), owner.getString(MiddleButtonIDS), OnOKClick, OnCancelClick, OnMiddleOKClick, Cancelable);
    }


    /**
     * No middle button, and back or an outside tap closes the dialog.
     */
    public void TwoButtons(Context owner, String Title, String Msg, String OKButton, String CancelButton, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        ThreeButtons(owner, Title, Msg, OKButton, CancelButton, "", OnOKClick, OnCancelClick, null, true);
    }
    public void TwoButtons(Context owner, int TitleIDS, int MsgIDS, int OKButtonIDS, int CancelButtonIDS, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        TwoButtons(owner, owner.getString(TitleIDS), owner.getString(MsgIDS), owner.getString(OKButtonIDS), owner.getString(CancelButtonIDS), OnOKClick, OnCancelClick);
    }

    /**
     * Same as TwoButtons but not cancelable, so only a button press closes the dialog.
     */
    public void TwoButtonsNotCancelable(Context owner, String Title, String Msg, String OKButton, String CancelButton, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        ThreeButtons(owner, Title, Msg, OKButton, CancelButton, "", OnOKClick, OnCancelClick, null, false);
    }
    public void TwoButtonsNotCancelable(Context owner, int TitleIDS, int MsgIDS, int OKButtonIDS, int CancelButtonIDS, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        TwoButtonsNotCancelable(owner, owner.getString(TitleIDS), owner.getString(MsgIDS), owner.getString(OKButtonIDS), owner.getString(CancelButtonIDS), OnOKClick, OnCancelClick);
    }

    public void TwoButtonsNoTitle(Context owner, String Message, String OKButton, String CancelButton, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        TwoButtons(owner, "", Message, OKButton, CancelButton, OnOKClick, OnCancelClick);
    }
    public void TwoButtonsNoTitle(Context owner, int MessageIDS, int OKButtonIDS, int CancelButtonIDS, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        TwoButtonsNoTitle(owner, owner.getString(MessageIDS), owner.getString(OKButtonIDS), owner.getString(CancelButtonIDS), OnOKClick, OnCancelClick);
    }

    /**
     * Goes straight to ThreeButtons because TwoButtonsNoTitle is always cancelable.
     */
    public void TwoButtonsNoTitleNotCancelable(Context owner, String Msg, String OKButton, String CancelButton, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        ThreeButtons(owner, "", Msg, OKButton, CancelButton, "", OnOKClick, OnCancelClick, null, false);
    }
    public void TwoButtonsNoTitleNotCancelable(Context owner, int MsgIDS, int OKButtonIDS, int CancelButtonIDS, DialogInterface.OnClickListener OnOKClick, DialogInterface.OnClickListener OnCancelClick) {
        TwoButtonsNoTitleNotCancelable(owner, owner.getString(MsgIDS), owner.getString(OKButtonIDS), owner.getString(CancelButtonIDS), OnOKClick, OnCancelClick);
    }


    public void OkOnly(Context owner, String Title, String Msg, DialogInterface.OnClickListener OnOKClick) {
        // The OK label comes from R.string.ok and the cancel label is empty, so only the positive
        // button is shown.
        TwoButtons(owner, Title, Msg, owner.getString(R.string.ok), "", OnOKClick, null);
    }
    public void OkOnly(Context owner, int TitleIDS, int MsgIDS, DialogInterface.OnClickListener OnOKClick) {
        OkOnly(owner, owner.getString(TitleIDS), owner.getString(MsgIDS), OnOKClick);
    }

    public void OkOnlyNotCancelable(Context owner, String Title, String Msg, DialogInterface.OnClickListener OnOKClick) {
        TwoButtonsNotCancelable(owner, Title, Msg, owner.getString(R.string.ok), "", OnOKClick, null);
    }
    public void OkOnlyNotCancelable(Context owner, int TitleIDS, int MsgIDS, DialogInterface.OnClickListener OnOKClick) {
        OkOnlyNotCancelable(owner, owner.getString(TitleIDS), owner.getString(MsgIDS), OnOKClick);
    }

    public void OkOnly(Context owner, String Title, String Msg) {
        // Passes a no-op listener, which ThreeButtons would also substitute for null.
        OkOnly(owner, Title, Msg, (di, i) -> {
        });
    }
    public void OkOnly(Context owner, int TitleIDS, int MsgIDS) {
        OkOnly(owner, owner.getString(TitleIDS), owner.getString(MsgIDS));
    }

    public void OkOnlyNotCancelable(Context owner, String Title, String Msg) {
        OkOnlyNotCancelable(owner, Title, Msg, (di, i) -> {
        });
    }

    public void OkOnlyNotCancelable(Context owner, int TitleIDS, int MsgIDS) {
        OkOnlyNotCancelable(owner, owner.getString(TitleIDS), owner.getString(MsgIDS));
    }

    public void OkOnlyNoTitle(Context owner, int MsgIDS) {
        // The message ID is resolved here and the title is empty, so no title row is added.
        OkOnly(owner, "", owner.getString(MsgIDS));
    }
    public void OkOnlyNoTitle(Context owner, int MsgIDS, DialogInterface.OnClickListener OnOKClick) {
        OkOnly(owner, "", owner.getString(MsgIDS), OnOKClick);
    }

    public void OkOnlyNoTitle(Context owner, String Msg) {
        OkOnly(owner, "", Msg);
    }
    public void OkOnlyNoTitle(Context owner, String Msg, DialogInterface.OnClickListener OnOKClick) {
        OkOnly(owner, "", Msg, OnOKClick);
    }

    public void OkOnlyNoTitleNotCancelable(Context owner, int MsgIDS) {
        // Empty title, OK only and not cancelable: the OK button is the only way out.
        OkOnlyNotCancelable(owner, "", owner.getString(MsgIDS));
    }
    public void OkOnlyNoTitleNotCancelable(Context owner, int MsgIDS, DialogInterface.OnClickListener OnOKClick) {
        OkOnlyNotCancelable(owner, "", owner.getString(MsgIDS), OnOKClick);
    }

    public void OkOnlyNoTitleNotCancelable(Context owner, String Msg) {
        OkOnlyNotCancelable(owner, "", Msg);
    }
    public void OkOnlyNoTitleNotCancelable(Context owner, String Msg, DialogInterface.OnClickListener OnOKClick) {
        OkOnlyNotCancelable(owner, "", Msg, OnOKClick);
    }


    public void WithCheckbox(Context owner, String Title, String Msg, String CheckBoxText, boolean DefaultCheckboxValue, String OKButton, String CancelButton, oTD.OnCheckboxAlertButtonClick OnOKClick, oTD.OnCheckboxAlertButtonClick OnCancelClick) {
        // Cancelable variant of the overload below.
        WithCheckbox(owner, Title, Msg, CheckBoxText, DefaultCheckboxValue, true, OKButton, CancelButton, OnOKClick, OnCancelClick);
    }

    /**
     * OnOKClick is called on OK with the checkbox state read at click time, so it must be
     * non-null. The cancel callback is wired only when OnCancelClick is non-null: through the
     * cancel listener if cancelable, and to a neutral button if CancelButton is non-empty.
     */
    public void WithCheckbox(Context owner, String Title, String Msg, String CheckBoxText, boolean DefaultCheckboxValue, boolean cancelable, String OKButton, String CancelButton, oTD.OnCheckboxAlertButtonClick OnOKClick, oTD.OnCheckboxAlertButtonClick OnCancelClick) {

        oT.Threading.runOnUiThread(()->{

            try {

                // Inflated without a parent because the dialog hosts it through setView.
                @SuppressLint("InflateParams") View v = View.inflate(owner, R.layout.alert_checkbox, null);
                CheckBox chk = v.findViewById(R.id.oT_alert_checkbox);
                // Set before showing so the callbacks report the default when the user leaves the
                // box untouched.
                chk.setChecked(DefaultCheckboxValue);
                chk.setText(CheckBoxText);

                oT.Views.setFieldText(v, R.id.oT_alert_msg, Msg);

                //Show the standard MaterialDialog alert
                MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(owner, R.style.ThemeAlertDialog).setView(v).setCancelable(cancelable).setPositiveButton(OKButton, (di, i) -> OnOKClick.OnClick(((CheckBox) v.findViewById(R.id.oT_alert_checkbox)).isChecked()));

                //Add the title if needed
                if (!Title.isEmpty()) bld.setTitle(Title);

                //Add the Cancel If needed
                if (OnCancelClick != null) {
                    // The cancel listener runs only on back or an outside tap, not after a
                    // button press.
                    if (cancelable)
                        bld.setOnCancelListener(di-> OnCancelClick.OnClick(((CheckBox) v.findViewById(R.id.oT_alert_checkbox)).isChecked()));
                    // The cancel action sits in the neutral slot; with an empty label there is no
                    // cancel button even when a callback is given.
                    if (!CancelButton.isEmpty())
                        bld.setNeutralButton(CancelButton, (di, i) -> OnCancelClick.OnClick(((CheckBox) v.findViewById(R.id.oT_alert_checkbox)).isChecked()));
                }
                AlertDialog Ad = bld.create();
                Ad.show();
            } catch (Exception ex) {
                oT.Logging.log(Log.ERROR, "clsAlert: Unexpected error on showing alert with checkbox.");
                oT.Logging.recordException(ex);
            }
        });
    }

    // region ===== Text Input Dialog ======

    /**
     * Shows an input dialog using the given title, default value and input hint.
     *
     * @param owner        Current Owner
     * @param hint         Input hint to display
     * @param defaultValue Default text to display
     * @param listener     Interface to be notified of user actions.
     */

    public void TextInputDialog(Context owner, String title, String hint, String defaultValue, String okButton, String cancelButton, oTD.OnTextInputAlertListener listener) {

        // Unlike the other builders, this block has no try, so a failure while inflating or
        // showing is not caught here.
        oT.Threading.runOnUiThread(()-> {

            AlertTextInputBinding layVal = AlertTextInputBinding.inflate(LayoutInflater.from(owner));
            //Input Line
            layVal.txtValue.setInputType(InputType.TYPE_CLASS_TEXT);
            layVal.txtValue.setHint(hint);
            // The default value pre-fills the field, so pressing OK without editing confirms it
            // unchanged.
            layVal.txtValue.setText(defaultValue);

            // The positive button gets a null listener here and a real one after show, replacing
            // the built-in behaviour that would dismiss on every press. The negative button
            // cancels first and then calls onCancel; a back press also cancels but does not call
            // onCancel.
            AlertDialog dlgCat = new MaterialAlertDialogBuilder(owner, R.style.ThemeAlertDialog).setTitle(title).setView(layVal.getRoot()).setPositiveButton(okButton, null).setNegativeButton(owner.getString(R.string.cancel), (di, i) -> {
                di.cancel();
                if (listener != null) listener.onCancel(owner);
            }).create();

            //Set the OK button event with overrides
            dlgCat.setOnShowListener(di -> {

                //Automatically show the keyboard
                oT.Device.showKeyboard(owner, layVal.txtValue);
                //Override the OK button to intercept errors or process
                dlgCat.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // Read at click time, so it holds the user's edits.
                    String newText = layVal.txtValue.getText().toString();
                    // With no listener the dialog simply closes; with one, onConfirm returning
                    // false keeps it open for another try.
                    if (listener != null) {
                        //Validate, if rejected keep the dialog open
                        if (!listener.onConfirm(owner, newText)) return;
                    }
                    //OK and no extra processing, close dialog
                    dlgCat.dismiss();
                });
            });
            // Showing fires the OnShowListener above; the OK override is set there because
            // getButton returns null before the dialog is shown.
            dlgCat.show();
        });
    }
    // endregion
}
