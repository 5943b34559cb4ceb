/*
 * Immutable description of a licensable product: its SKU, kind, trial settings, the packages that
 * contain it, string resources for its name and default price, and flags for API sync and
 * individual purchase. Every field is final and set once in the constructors, and the shorter
 * constructor delegates to the full one.
 */
package co.melvetro.api.licensing;

import java.util.List;

public class Product {

    public enum eType {Product, Consumable, Subscription}

    ;

    public final String SKU;
    public final eType type;
    /**
     * Stored as given; neither constructor checks the range of this or PreTrialFreebies.
     */
    public final int TrialDays;
    public final int PreTrialFreebies;
    /**
     * SKUs of the packages that include this product.
     */
    public final List<String> SKU_Packages;

    public final int defaultPriceStringID;										//String resource of the default price
    public final int iProductName;                                                  //String resource of the product name
    public final boolean bSyncWithAPI;
    /**
     * Defaults to true when the eight-argument constructor is used.
     */
    public final boolean bPackageCanBePurchasedIndividually;

    public Product(String mSKU,
                   int mTrialDays,
                   int mPreTrialFreebies,
                   List<String> mSKU_Packages,
                   eType mType,
                   int mDefaultPriceStringID,
                   int mProductName,
                   boolean mSyncWithAPI) {
        // Delegates with bPackageCanBePurchasedIndividually set to true, so the two constructors
        // differ only in that flag.
        this(mSKU,
                mTrialDays,
                mPreTrialFreebies,
                mSKU_Packages,
                mType,
                mDefaultPriceStringID,
                mProductName,
                mSyncWithAPI,
                true);
    }

    public Product(String mSKU,
                   int mTrialDays,
                   int mPreTrialFreebies,
                   List<String> mSKU_Packages,
                   eType mType,
                   int mDefaultPriceStringID,
                   int mProductName,
                   boolean mSyncWithAPI,
                   boolean mPackageCanBePurchasedIndividually) {
        SKU = mSKU;
        type = mType;
        TrialDays = mTrialDays;
        PreTrialFreebies = mPreTrialFreebies;
        // The list reference is stored as given, so later changes to the caller's list show
        // through this field despite it being final.
        SKU_Packages = mSKU_Packages;

        defaultPriceStringID = mDefaultPriceStringID;
        iProductName = mProductName;
        bSyncWithAPI = mSyncWithAPI;
        bPackageCanBePurchasedIndividually = mPackageCanBePurchasedIndividually;
    }
}
