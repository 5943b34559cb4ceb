/*
 * Settings entry that shows the synced data and opens a sync settings screen. Clicking stores the
 * subclass's EasySync in a static field, which the nested activity and fragment read because they
 * hold no reference to the preference. When that field is null, the activity finishes and the
 * fragment methods return early. The fragment wires the enable, strategy, interval, reset and
 * status preferences to EasySync, and while started it listens for sync and query results to
 * refresh the summaries.
 */
package co.melvetro.api.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import co.melvetro.api.R;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.account.OnUserAccountListener;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;
import co.melvetro.ot.settings.SettingsActivity;
import co.melvetro.ot.settings.SettingsFragment;

import java.util.List;

public abstract class EasySyncPreference extends Preference {
   /**
    * Shared with the nested activity and fragment; within this code it is assigned only in
    * onClick.
    */
   private static EasySync easySync;

   @Override
   public CharSequence getTitle() {
      return getContext().getString(R.string.prefScreen_Sync);
   }

   @Override
   public CharSequence getSummary() {
      return getContext().getString(R.string.prefDescr_Sync).replace("{data}", getEasySync().getSyncableList2Display(getContext(), true));
   }

   @Override
   protected void onClick() {
      super.onClick();
      // Must be set before the activity starts, because the activity checks it in onCreate.
      easySync = this.getEasySync();
      Intent intent = new Intent(getContext(), SyncSettingsActivity.class);
      getContext().startActivity(intent);
   }

   protected abstract EasySync getEasySync();

   public EasySyncPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
   public EasySyncPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   public EasySyncPreference(Context context) {
      super(context);
   }

   public static class SyncSettingsActivity extends SettingsActivity {
      @Override
      protected SettingsFragment getSettingsFragment(String prefFilter) {
         return new SyncSettingsFragment();
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // With no EasySync there is nothing to configure, so the screen closes.
         if (easySync == null) finish();
      }
   }

   public static class SyncSettingsFragment extends SettingsFragment {
      private Preference statusPreference  = null;
      private CheckBoxPreference syncEnabledPref = null;
      private final AccountHandler accountHandler = new AccountHandler();
      /**
       * Used in the status text; it stays "/" unless an account is reported.
       */
      private String sUserAccount = "/";
      private final PreferenceSyncListener syncListener = new PreferenceSyncListener();

      @Override
      protected int getPrefXml() {
         return R.xml.preferences_sync;
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
         // The callback only stores the account name, and an unavailable account leaves the
         // default.
         accountHandler.doWithUserAccount(getActivity(), new OnUserAccountListener() {
            @Override
            public void onAccountAvailable(Context ctx, String userAccount) {
               sUserAccount = userAccount;
            }

            @Override
            public void onAccountUnavailable(Context ctx) {
            }
         });
         super.onCreate(savedInstanceState);
      }

      @Override
      protected void setupPrefScreen(SharedPreferences sharedPreferences, String pref) {
         if (easySync == null) return;

         // Keys are built by concatenation, so this one is "pref_Sync_Status", matching the switch
         // cases below.
         statusPreference = findPreference("pref_" + "Sync" + "_Status");
         syncEnabledPref = (CheckBoxPreference) findPreference("pref_" + "Sync" + "_Enabled");
         // Forces the checkbox off when sync is not permitted, before the calls below read the
         // stored value.
         if (!easySync.isSyncPermitted(context))
         {
            syncEnabledPref.setChecked(false);
         }
         // Runs the change handler by hand so the interval and status enable states and the
         // strategy summary match the stored values; when Enabled is true this also starts a sync.
         onSharedPreferenceChanged(sharedPreferences, "pref_" + "Sync" + "_Enabled");
         onSharedPreferenceChanged(sharedPreferences, "pref_" + "Sync" + "_Strategy");

         // Returning true consumes the click after unchecking, which blocks enabling without
         // permission; returning false lets the normal toggle proceed. The alert's button opens
         // the licensing screen and closes the settings.
         syncEnabledPref.setOnPreferenceClickListener(preference -> {
            if (!easySync.isSyncPermitted(context))
            {
               oT.Alert.OkOnlyNoTitle(context, R.string.sync_missing_purchase, (di, i) -> {
                  easySync.openLicensingScreen(getActivity());
                  getActivity().finish();
               });
               syncEnabledPref.setChecked(false);
               return true;
            }
            return false;
         });

         Preference resetPref = findPreference("pref_" + "Sync" + "_Reset");
         // Only the yes button acts: it unchecks sync and then resets. Summaries refresh on
         // success, and nothing happens on failure.
         resetPref.setOnPreferenceClickListener(preference -> {
            oT.Alert.TwoButtons(context, R.string.prefTitle_Sync_Reset, R.string.sync_reset_confirm, co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no,
                  (di, i) -> {
                     syncEnabledPref.setChecked(false);
                     easySync.resetAndDisableSync(context, new OnResetAndDisableListener() {
                        @Override
                        public void onSuccess(Context context) {
                           updateSummaryTexts(sharedPreferences);
                        }

                        @Override
                        public void onFailure(Context context) {
                        }
                     });
                  }, null);
            return true;
         });

         statusPreference.setOnPreferenceClickListener(preference -> {
            oT.Alert.OkOnlyNoTitle(context, preference.getSummary().toString());
            return true;
         });
      }

      @Override
      protected void updateSummaryTexts(SharedPreferences sharedPreferences) {
         // The sharedPreferences argument is not read here, which is why the listener below passes
         // null.
         if (easySync == null) return;

         var sSummary = context.getString(R.string.prefDescr_Sync_Enabled).replace("{data}", easySync.getSyncableList2Display(context, true));
         syncEnabledPref.setSummary(sSummary);

         java.util.Date initialSyncDate = easySync.getInitialSyncDate(context);
         // With no initial sync date the status entry is removed; otherwise it is added back, so
         // it shows only once that date exists.
         if (initialSyncDate == null)
         {
            getPreferenceScreen().removePreference(statusPreference);
         }
         else
         {
            getPreferenceScreen().addPreference(statusPreference);
            var sSyncables = easySync.getSyncableList2Display(context, false).trim();
            // Each {name} placeholder is replaced with that syncable's row count; a syncable A
            // with 12 rows turns {A} into 12.
            for (var name : easySync.getSyncableNames())
            {
               sSyncables = sSyncables.replace("{" + name + "}", String.valueOf(easySync.getDbAdapter(context, name).getCount()));
            }
            java.util.Date syncDate = easySync.getSyncDate(context);
            // Both dates use this same pattern and are labelled UTC.
            clsDateFormat df = new clsDateFormat("yyyy-MM-dd HH:mm:ss");
            sSummary = context.getString(R.string.prefDescr_Sync_Status)
                  .replace("{user_account}", sUserAccount)
                  .replace("{initial_sync}", oT.DateTime.getDateAsString(initialSyncDate, df) + " UTC")
                  .replace("{sync_date}", oT.DateTime.getDateAsString(syncDate, df) + " UTC")
                  .replace("{syncables}", sSyncables);
            statusPreference.setSummary(sSummary);
         }
      }

      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
         if (easySync == null) return;

         switch (key) {
            case "pref_" + "Sync" + "_Enabled":
               // Defaults to true when the key has never been stored.
               boolean bEnabled = sharedPreferences.getBoolean(key, true);
               findPreference("pref_" + "Sync" + "_Interval").setEnabled(bEnabled);
               statusPreference.setEnabled(bEnabled);
               if (bEnabled) {
                  // Turning sync on resets the out-of-date alert and starts a sync at once.
                  easySync.resetAppOutOfDateAlert();
                  easySync.syncWithAPI(context, true);
               }
               break;
            case "pref_" + "Sync" + "_Strategy":
               ListPreference listPref = (ListPreference) findPreference(key);
               listPref.setSummary(listPref.getEntry());
               break;
            case "pref_" + "Sync" + "_Interval":
               // EasySync gets this context before automatic sync is rescheduled for the new
               // interval.
               easySync.setContextForAutoSync(context);
               easySync.scheduleAutoSync();
               break;
         }
      }

      @Override
      public void onStart() {
         super.onStart();
         // The listener is registered only between onStart and onStop, so sync events refresh the
         // summaries only while the screen is visible.
         if (easySync != null) easySync.addListener(syncListener);
      }

      @Override
      public void onStop() {
         super.onStop();
         if (easySync != null) easySync.removeListener(syncListener);
      }

      private class PreferenceSyncListener implements SyncListener.SyncAction, SyncListener.Query {
         @Override
         public void onSyncFinished(Context ctx, boolean bSuccess) {
            // Null is passed because updateSummaryTexts reads no preferences.
            updateSummaryTexts(null);
         }

         @Override
         public void onQueryFinished(Context ctx, List<String> changed) {
            updateSummaryTexts(null);
         }

         @Override
         public void onQueryFailed(Context ctx) {
         }
      }
   }
}
