/*
 * Handles privacy consent and shows the legal small print dialog. Consent is kept in two places: a
 * yes/no flag written through oT.writeYN and read through oT.readYN, and the usage-statistics
 * boolean in the default SharedPreferences. askForPrivacyConsent prompts only while the flag is
 * not set. Accepting sets the flag, stores the checkbox choice and notifies the listener.
 * Declining clears both and finishes the activity. revokeConsent clears both and then ends the
 * process. showSmallPrintDialog is independent of consent and only builds and displays HTML text.
 */
package co.melvetro.ot.legal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class clsLegal {

    /**
     * The listener is called on the accept path and the already-consented path, but not on
     * decline.
     */
    public void askForPrivacyConsent(Activity context, int privacyConsentExtraStringResource, String privacyUrl, oTD.OnPrivacyConsentGrantedListener onPrivacyConsentGrantedListener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (!isConsentGiven(context)) {
            // The user has not accepted the privacy requirements yet, so ask for consent
            final SharedPreferences.Editor editor = preferences.edit();
            // The message is the introduction, a blank line, the caller's extra text, a blank
            // line, the policy label, a newline and then the URL. A null privacyUrl falls back to
            // a built-in address.
            String text = context.getString(R.string.dialog_privacy_consent_introduction)
                    + "\n\n"
                    + context.getString(privacyConsentExtraStringResource)
                    + "\n\n"
                    + context.getString(R.string.dialog_privacy_consent_link_to_privacy_policy)
                    + "\n"
                    + (privacyUrl == null ? "app.example/PrivacyPolicy.html" : privacyUrl);
            // The label order pairs the first callback with the accept button and the second with
            // decline. The usage-data text labels the checkbox.
            oT.Alert.WithCheckbox(context, context.getString(R.string.welcome), text, context.getString(R.string.dialog_privacy_consent_sent_usage_data), false, false, context.getString(R.string.dialog_privacy_consent_accept), context.getString(R.string.dialog_privacy_consent_decline),
                    new oTD.OnCheckboxAlertButtonClick() {
                        @Override
                        public void OnClick(boolean CheckboxState) {
                            // Accepted
                            oT.writeYN(context, "oT/privacy_consent_given.conf", true);

                            // The checkbox becomes the statistics preference, so a user can accept
                            // the privacy terms while still declining usage statistics.
                            editor.putBoolean("pref_SendUsageStatistics", CheckboxState);
                            editor.apply();

                            // The listener receives CheckboxState directly rather than re-reading
                            // the preference, so it does not depend on the asynchronous apply()
                            // having finished.
                            onPrivacyConsentGrantedListener.OnPrivacyConsentGranted(CheckboxState);
                        }
                    },
                    new oTD.OnCheckboxAlertButtonClick() {
                        @Override
                        public void OnClick(boolean CheckboxState) {
                            // Writing false keeps isConsentGiven false, so the next call to
                            // askForPrivacyConsent shows the dialog again.
                            oT.writeYN(context, "oT/privacy_consent_given.conf", false);

                            editor.putBoolean("pref_SendUsageStatistics", false);
                            editor.apply();
                            // Decline closes the calling activity, and no consent callback is
                            // made.
                            context.finish();
                        }
                    });
        } else {
            // On the already-consented path, the stored statistics choice is passed to the
            // listener, defaulting to false if the key was never written.
            onPrivacyConsentGrantedListener.OnPrivacyConsentGranted(preferences.getBoolean("pref_SendUsageStatistics", false));
        }
    }

    public void revokeConsent(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Statistics are switched off and the consent flag is reset before the kill. On the next
        // start, askForPrivacyConsent then prompts again.
        editor.putBoolean("pref_SendUsageStatistics", false);
        editor.apply();

        oT.writeYN(context, "oT/privacy_consent_given.conf", false);

        // After revoking the consent the app is killed; no code runs after this statement
        Process.killProcess(Process.myPid());
    }

    public boolean isConsentGiven(Context context) {
        // Only the flag decides consent here; the statistics preference is not consulted.
        return oT.readYN(context, "oT/privacy_consent_given.conf");
    }

    /**
     * The caller supplies the disclaimer resource, and includesSubscriptions picks which small
     * print variant leads the text. The pieces are joined with HTML breaks and bold headings, then
     * converted through oT.getFromHtml before being shown.
     */
    public void showSmallPrintDialog(Context context, int disclaimerStringResource, boolean includesSubscriptions) {
        // Concatenate the content for small print, disclaimer and terms and conditions
        final String content = (includesSubscriptions
                ? context.getString(R.string.small_print_withSubscriptions)
                : context.getString(R.string.small_print)
        )
                + "<br/><br/><b>" + context.getString(R.string.disclaimer_title) + "</b><br/>"
                + context.getString(disclaimerStringResource)
                + "<br/><br/><b>" + context.getString(R.string.terms_and_conditions_title) + "</b><br/>"
                + context.getString(R.string.terms_and_conditions);

        // Inflate the view containing the small print and apply the content
        @SuppressLint("InflateParams") final View smallPrintView = View.inflate(context, R.layout.dialog_small_print, null);
        ((TextView) smallPrintView.findViewById(R.id.small_print_text)).setText(oT.getFromHtml(content));

        // Assemble the dialog and display it to the user
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        // The positive button's listener is empty; clicking it only dismisses the dialog, as an
        // alert button does by default.
        builder.setTitle(context.getString(R.string.small_print_title)).setView(smallPrintView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
