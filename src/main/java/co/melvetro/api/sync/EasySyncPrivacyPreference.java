/*
 * Privacy consent entry whose click asks the user to confirm revoking consent, with the dialog
 * text extended by a note about sync. On yes, it resets and disables sync through the subclass's
 * EasySync and then revokes consent, whether the reset succeeds or fails.
 */
package co.melvetro.api.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.settings.PrivacyConsentPreference;

public abstract class EasySyncPrivacyPreference extends PrivacyConsentPreference {

   public EasySyncPrivacyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
   public EasySyncPrivacyPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public EasySyncPrivacyPreference(Context context) {
      super(context);
   }

   @Override
   protected void onClick() {
      // Two string resources are trimmed and joined with a single space to form the message.
      oT.Alert.TwoButtons(getContext(), getContext().getString(R.string.prefTitle_Privacy_RevokeConsent),
            getContext().getString(R.string.prefAlert_Privacy_RevokeConsent).trim() + " " + getContext().getString(co.melvetro.api.R.string.prefAlert_Privacy_RevokeConsent_Sync).trim(),
            getContext().getString(R.string.yes),
            getContext().getString(R.string.no),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                  // Consent is revoked only after the reset reports back, in both outcomes;
                  // choosing no does nothing.
                  getEasySync().resetAndDisableSync(getContext(), new OnResetAndDisableListener() {
                     @Override
                     public void onSuccess(Context context) {
                        oT.Legal.revokeConsent(EasySyncPrivacyPreference.this.getContext());
                     }

                     @Override
                     public void onFailure(Context context) {
                        oT.Legal.revokeConsent(EasySyncPrivacyPreference.this.getContext());
                     }
                  });
               }
            },
            null);
   }

   /**
    * Supplies the EasySync instance whose sync is reset when consent is revoked.
    */
   protected abstract EasySync getEasySync();
}
