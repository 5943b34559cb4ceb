/*
 * A settings row for withdrawing privacy consent. Its summary shows a privacy policy address taken
 * from an XML attribute, falling back to a built-in value. Clicking the row asks for confirmation
 * before consent is revoked through the shared legal helper.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

public class PrivacyConsentPreference extends Preference {
    /**
     * This fallback is kept when the attribute is missing, and also with the single-argument
     * constructor, which never calls setup.
     */
    private String sPrivacyPolicyURL = "app-vendor.example/PrivacyPolicy.html";

    public PrivacyConsentPreference(Context context) {
        super(context);
    }

    public PrivacyConsentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public PrivacyConsentPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PrivacyConsentPreference);
        try {
            // getText returns null for a missing attribute, so toString throws and the catch keeps
            // the fallback address.
            sPrivacyPolicyURL = a.getText(R.styleable.PrivacyConsentPreference_privacy_policy_url).toString();
        }
        catch (Exception e) {
            //Use default url.
        }
        a.recycle();
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getString(R.string.prefTitle_Privacy_RevokeConsent);
    }

    @Override
    public CharSequence getSummary() {
        // The address is substituted for the {privacy_policy_url} placeholder on every read; text
        // without the placeholder is returned unchanged.
        return getContext().getString(R.string.prefDescr_Privacy_RevokeConsent).replace("{privacy_policy_url}", sPrivacyPolicyURL);
    }

    @Override
    protected void onClick() {
        // Only the listener passed here revokes consent; the second listener slot is null, so the
        // other choice revokes nothing.
        oT.Alert.TwoButtons(getContext(), R.string.prefTitle_Privacy_RevokeConsent, R.string.prefAlert_Privacy_RevokeConsent, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                oT.Legal.revokeConsent(PrivacyConsentPreference.this.getContext());
            }
        }, null);
    }
}
