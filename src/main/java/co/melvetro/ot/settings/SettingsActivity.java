/*
 * A base settings activity. Subclasses provide the fragment for a screen key; onCreate installs it
 * as the whole content. A static reference tracks the top-level instance and is cleared when that
 * instance is destroyed.
 */
package co.melvetro.ot.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts a SettingsFragment. The intent extra EXTRA_PREF_SCREEN names a nested preference screen
 * to open directly; without it the top-level screen is shown and this activity becomes the
 * rootSettingsActivity that the fragments use for activity results.
 */
public abstract class SettingsActivity extends AppCompatActivity {
    public static final String EXTRA_PREF_SCREEN = "prefScreen";
    /**
     * Static, so it is shared by all instances. It is kept only while that activity lives, and
     * onDestroy clears it.
     */
    static Activity rootSettingsActivity = null;

    protected abstract SettingsFragment getSettingsFragment(String prefScreen);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefScreen = getIntent().getStringExtra(EXTRA_PREF_SCREEN);
        // A missing extra is treated like an empty one, which selects the top-level screen.
        if (prefScreen == null) prefScreen = "";
        // A nested screen becomes the root only when no root exists yet. One opened from the top
        // level leaves the top-level activity as the root.
        if (prefScreen.isEmpty() || rootSettingsActivity == null) rootSettingsActivity = this;
        // Replaced on every creation too, so a recreated activity opens the same screen again.
        SettingsFragment fragment = getSettingsFragment(prefScreen);
        fragment.setPrefScreen(prefScreen);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this instance is the root, so a nested screen closing does not drop the
        // top-level reference.
        if (rootSettingsActivity == this) rootSettingsActivity = null;
        super.onDestroy();
    }
}
