/*
 * Wraps common Android intent actions: passing a value back to the calling activity as a result,
 * opening the dialer, the store page, a browser or an email composer, sharing a file through a
 * FileProvider, and a rating prompt shown at most once per day. Most methods start an activity on
 * the given Context. If that fails, they fall back to a second intent, an alert or a toast. The
 * rating prompt keeps its last-asked timestamp in a config file under the app files folder. Its OK
 * button chains into rateAppOnGooglePlay, which opens the store page and then shows a thank-you
 * dialog.
 */
package co.melvetro.ot.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.Date;

public class clsIntent {
//region Methods (10)

    //region Method - addResult
    public void addResult(Activity act, Intent intentUse, String sVarName, Object objVal) {
        Intent intentRet;

        if (intentUse == null) {
            intentRet = new Intent();
        } else
            intentRet = intentUse;

        // The old key is removed first so a value of a new type replaces it. For a type not listed
        // below, such as Long, the key ends up absent.
        if (intentRet.hasExtra(sVarName))
            intentRet.removeExtra(sVarName);

        if (objVal instanceof String) {
            intentRet.putExtra(sVarName, (String) objVal);
        } else if (objVal instanceof Boolean) {
            intentRet.putExtra(sVarName, (Boolean) objVal);
        } else if (objVal instanceof Integer) {
            intentRet.putExtra(sVarName, (Integer) objVal);
        } else if (objVal instanceof Double) {
            intentRet.putExtra(sVarName, (Double) objVal);
        } else if (objVal instanceof double[]) {
            intentRet.putExtra(sVarName, (double[]) objVal);
        }

        act.setResult(100300, new Intent(intentRet));
    }
    //endregion

    //region Method - askForRatingOnGooglePlay
    public void askForRatingOnGooglePlay(final Context context, final DialogInterface.OnClickListener onOK, final DialogInterface.OnClickListener onNegative, final DialogInterface.OnClickListener onLater) {
        // A null date is treated as never asked. Otherwise the prompt appears only when at least
        // one whole day has passed in UTC.
        Date dtLastAsked = oT.DateTime.StringDateToDate(oT.IO.readAllText(context, "oT/recommendation_last_asked.conf"));
        // ask at most once per day
        if (dtLastAsked == null || oT.DateTime.getDaysDiff(oT.DateTime.getUTCdatetimeAsDate(), dtLastAsked, "UTC") > 0) {
            // The timestamp is written before the dialog is shown, so a dismissed or cancelled
            // prompt still counts as asked for that day.
            oT.IO.writeAllText(context, "oT/recommendation_last_asked.conf", oT.DateTime.getUTCdatetimeAsString());
            (new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog))
                    .setTitle(R.string.dialog_recommendation_Title)
                    .setMessage(R.string.dialog_recommendation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateAppOnGooglePlay(context);
                            // The store is opened before onOK runs; onOK must be non-null.
                            onOK.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton(R.string.dialog_recommendation_Cancel, onNegative)
                    .setNeutralButton(R.string.dialog_recommendation_Later, onLater)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or outside-tap cancellation is routed to onLater with which set
                            // to 0, so onLater must be non-null.
                            onLater.onClick(dialog, 0);
                        }
                    })
                    .create()
                    .show();
        }
    }
    //endregion

    //region Method - dial
    public void dial(Context context, String phoneNumber) {
        // An empty number does nothing. ACTION_DIAL only pre-fills the dialer and places no call.
        if (!phoneNumber.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(callIntent);
        }
    }
    //endregion

    //region Method - openGooglePlayForApp
    public void openGooglePlayForApp(Context context) {
        // Defaults to this app's own package name.
        openGooglePlayForApp(context, context.getPackageName());
    }

    public void openGooglePlayForApp(Context context, String packageName) {
        try {
            // The market: scheme is handled by the store app. If none is installed, the web page
            // is tried, and if that fails too, an error alert is shown.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (android.content.ActivityNotFoundException anfe2) {
                oT.Alert.OkOnly(context, R.string.error, R.string.dialog_GooglePlayNotFound);
            }
        }
    }
    //endregion

    //region Method - openUrl
    public boolean openUrlInBrowser(Context context, String sUrl) {
        // An empty URL returns false without starting anything.
        if (sUrl.isEmpty()) {
            return false;
        } else {
            try {
                Uri url = Uri.parse(sUrl);
                if (url.getScheme() == null) {
                    url = Uri.parse("http://" + sUrl);
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (android.content.ActivityNotFoundException ex) {
                // The {url} placeholder gets the string as passed in, not the http-prefixed form.
                oT.Alert.OkOnlyNoTitle(context, context.getString(R.string.dialog_openURL_activityNotFound).replace("{url}", sUrl));

                return false;
            }
        }
        // true means an activity was started for the URL.
        return true;
    }
    //endregion

    //region Method - rateAppOnGooglePlay
    public void rateAppOnGooglePlay(Context context) {
        openGooglePlayForApp(context);
        // Any exception while showing the thank-you dialog is swallowed, so the store launch is
        // never undone by it.
        try {
            (new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog))
                    .setMessage(R.string.dialog_recommendation_Thanks)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        } catch (Exception ignored) {
        }
    }
    //endregion

    //region Method - sendEmail
    public void sendEmail(Context context, String sTO, String sSubject, String sText) {

        // The mailto: selector limits the chooser to email apps, while the ACTION_SEND intent
        // carries recipient, subject and body.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sTO});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, sText);
        emailIntent.setSelector(selectorIntent);
        try {
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.intent_send_email)));
        } catch (Exception exc) {
            // A failure to start the chooser shows a toast; a failure of the toast itself is
            // swallowed.
            try {
                Toast.makeText(context, context.getString(R.string.intent_send_email_error), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        }
    }

    public void sendEmail(Context context, String sTO, int nResIDtitle, int nResIDtext) {
        sendEmail(context, sTO, context.getString(nResIDtitle), context.getString(nResIDtext));
    }
    //endregion

    //region Method - shareFile
    public void shareFile(Context context, String sFilePath) {
        Uri uri;
        File src, target;
        oT.setupFolders(context);
        // A path outside oT/Export/ is resolved under the files folder and copied there under its
        // own name, e.g. "oT/Data/log.txt" becomes "oT/Export/log.txt". Only the target is handed
        // to the FileProvider.
        if (!sFilePath.contains("oT/Export/")) {
            src = new File(context.getFilesDir(), sFilePath);
            target = new File(context.getFilesDir(), "oT/Export/" + src.getName());
            oT.IO.copyFile(src, target);
        } else
            target = new File(context.getFilesDir(), sFilePath);
        try {
            // The authority is packageName + ".fileprovider". FileProvider throws for files
            // outside its configured paths, and the method then returns without sharing.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", target);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, target.getName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, target.getName());
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is started only when some app can handle the share intent.
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(shareIntent, "Share Text File"));
            }
        }
    }
    //endregion
//endregion
}
