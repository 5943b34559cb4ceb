/*
 * Tracks one-time hints through per-id flag files. showHint checks the flag, shows an alert with a
 * checkbox and sets the flag only when the checkbox is ticked. The reset methods remove one flag
 * file or the whole directory so hints appear again. The class keeps no state of its own; the
 * files hold it all.
 */
package co.melvetro.ot.hints;

import android.content.Context;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

/**
 * One-time hints. Whether a hint was shown is kept as a YN flag file per hint id
 * (oTD.Filenames.HintDummy, under oT/Hints/).
 */
public class clsHints {

    private static String getHintFile(String hintId) {
        // Substitutes the id into the "{id}" placeholder of the filename template. The id must
        // therefore be valid as part of a file name.
        return oTD.Filenames.HintDummy.replace("{id}", hintId);
    }

    public boolean wasHintShown(Context context, String hintId) {
        return oT.readYN(context, getHintFile(hintId));
    }

    public void setHintShown(Context context, String hintId) {
        oT.writeYN(context, getHintFile(hintId), true);
    }

    /**
     * Lets the hint show again.
     */
    public void resetHint(Context context, String hintId) {
        oT.IO.deleteFile(context, getHintFile(hintId));
    }

    /**
     * Lets all hints show again.
     */
    public void resetHints(Context context) {
        // Removes every flag at once by emptying the shared hints directory.
        oT.IO.emptyDirectory(context, oTD.Directories.Hints);
    }

    /**
     * Shows the hint unless it was shown before; it counts as shown once dismissed with
     * "don't show again" checked.
     */
    public void showHint(Context context, String hintId, int messageResId) {
        // Checked before anything is built, so a hint already marked as shown does nothing.
        if (wasHintShown(context, hintId)) return;
        oT.Alert.WithCheckbox(context, context.getString(R.string.hint), context.getString(messageResId),
                context.getString(R.string.hint_DontShowAgain), true, context.getString(R.string.ok), "",
                bChecked -> {
                    // Dismissing with the box unticked writes nothing, so the hint shows again on
                    // the next call.
                    if (bChecked) setHintShown(context, hintId);
                }, null);
    }
}
