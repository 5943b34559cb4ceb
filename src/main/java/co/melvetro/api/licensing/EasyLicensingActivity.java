/*
 * An abstract activity shows purchasable products in a tabbed pager, with one fragment for each
 * LicensingTab the subclass returns. A subclass supplies the licensing object, the tabs, the
 * account handler and the disclaimer value. onCreate builds the pager adapter. onStart initializes
 * licensing and then refreshes prices in every fragment the adapter has created. A tap on a row
 * passes through PurchaseItem.doIfEligibleToPurchase to buy, which may first ask for a user
 * account before launchPurchase runs. The adapter keeps the fragments it creates, and refreshes at
 * activity level reach each fragment's views through that list.
 */
package co.melvetro.api.licensing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import co.melvetro.api.R;
import co.melvetro.api.databinding.ActivityLicensingBinding;
import co.melvetro.api.databinding.TabLicensingBinding;
import co.melvetro.api.databinding.ViewLicenseItemBinding;
import co.melvetro.api.sync.EasySync;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.account.OnUserAccountListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.views.EdgeToEdgeActivity;
import co.melvetro.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class EasyLicensingActivity extends EdgeToEdgeActivity implements EdgeToEdgeActivity.ApplyInsetsListener {
    /**
     * Set to this in onCreate, so it is null before then; lambdas and callbacks below capture it
     * instead of the shadowed Context parameters.
     */
    protected EasyLicensingActivity context;
    /**
     * Recorded from the first inset pass that has not yet handled the bottom edge. Fragments apply
     * it as a bottom margin only if it is above zero when their view is created.
     */
    private int bottomInset = 0;
    /**
     * Created in onCreate; onStart, buy and onUserAccountProvided route their refreshes through
     * it.
     */
    private LicensingPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ToolbarMode.NoShadow);
        ActivityLicensingBinding binding = ActivityLicensingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        context = this;
        // The adapter calls getLicensingTabs() while it is built, so the subclass must already be
        // able to return its tabs at this point.
        pagerAdapter = new LicensingPagerAdapter(this);
        binding.pager.setAdapter(pagerAdapter);
        binding.tabstrip.setViewPager(binding.pager);
        binding.tabstrip.setShouldExpand(true);
        if (pagerAdapter.getItemCount() == 1) {
            //If there is only one fragment to show, we don't show the tab strip
            binding.tabstrip.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public InsetsHandled onApplyInsets(Insets insets, InsetsHandled handled) {
        // Claims the bottom inset only if no earlier listener took it, and marks it handled so
        // later ones skip it. The value is applied later as a margin inside each fragment, not
        // here.
        if (!handled.bottom) {
            bottomInset = insets.bottom;
            handled.bottom = true;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Initialize licensing and fill the adapter when done...
        getEasyLicensing().initialize(context, true, bOK -> {
            // On failure the rows keep the texts that updatePriceAndDescription set when each
            // fragment was created.
            if (bOK) {
                pagerAdapter.updatePricesAndDescriptions();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the account handler together with the accountNotProvided
        // message id, whatever the requestCode.
        getAccountHandler().handleActivityResult(context, requestCode, resultCode, data, R.string.licensing_purchase_accountNotProvided);
    }

    /**
     * Called through a fragment once an item is eligible. When useAPI is true, the purchase starts
     * only after the account handler supplies an account. Otherwise the listener runs directly
     * with an empty account string, so launchPurchase starts at once.
     */
    protected void buy(final PurchaseItem purchaseItem) {
        // Captured because inside the anonymous listener the name context means the callback's own
        // parameter, not this activity field.
        EasyLicensingActivity finalContext = context;
        OnUserAccountListener listener = new OnUserAccountListener() {
            @Override
            public void onAccountAvailable(Context context, String sUserAccount) {
                EasyLicensingActivity.this.getEasyLicensing().launchPurchase(finalContext, purchaseItem.product, purchaseItem.iPurchaseThankYouMsg, new OnPurchaseFinishedListener() {
                    @Override
                    public void OnFailure(Product product, String sError) {
                        if (purchaseItem.onPurchaseFinishedListener != null)
                            purchaseItem.onPurchaseFinishedListener.OnFailure(product, sError);
                    }

                    @Override
                    public void OnSuccess(Product product, boolean wasPreviouslyOwned) {
                        // Every created fragment is refreshed before the item's own listener runs,
                        // so rows already show the new state when the caller is notified.
                        pagerAdapter.updatePricesAndDescriptions();
                        if (purchaseItem.onPurchaseFinishedListener != null)
                            purchaseItem.onPurchaseFinishedListener.OnSuccess(product, wasPreviouslyOwned);
                    }
                });
            }

            @Override
            public void onAccountUnavailable(Context context) {
                oT.Alert.OkOnlyNoTitleNotCancelable(context, R.string.licensing_purchase_accountNotProvided);
            }
        };
        // useAPI decides whether an account is needed before buying; the empty string stands for
        // no account on the direct path.
        if (getEasyLicensing().useAPI(context))
            getAccountHandler().doWithUserAccount(context, R.string.licensing_purchase_provideAccount, listener);
        else
            listener.onAccountAvailable(context, "");
    }

    /**
     * Called after an account is given. Unlike onStart, it refreshes both prices and info sections
     * whatever the initialize result is.
     */
    protected void onUserAccountProvided() {
        getEasyLicensing().initialize(context, true, bOK -> {
            pagerAdapter.updatePricesAndDescriptions();
            pagerAdapter.updateInfoSections();
        });
    }

    protected abstract EasyLicensing getEasyLicensing();

    /**
     * Read once by the adapter and again by each fragment in onCreateView. The fragment looks up
     * the index the adapter gave it in its own call, so both calls must return the tabs in the
     * same order.
     */
    protected abstract List<LicensingTab> getLicensingTabs();

    protected abstract AccountHandler getAccountHandler();

    /**
     * The int returned here is handed to the small-print dialog each fragment opens from its info
     * text.
     */
    protected abstract int getDisclaimer();

    /**
     * Renders the purchase rows of one tab. The index is saved with the state because the
     * framework recreates fragments through the no-argument constructor, where setTabIndex is
     * never called.
     */
    public static class LicensingFragment extends Fragment {
        private static final String SAVED_STATE_TAB_INDEX = "SAVED_STATE_TAB_INDEX";
        /**
         * Pairs each item with its inflated row, so refreshes can rewrite texts without inflating
         * again.
         */
        private final List<Pair<PurchaseItem, ViewLicenseItemBinding>> lPurchaseItems = new ArrayList<>();
        private int tabIndex;
        private EasyLicensingActivity context;
        private TabLicensingBinding ui;
        /**
         * Only ever switched on while rows are built; it chooses the small-print text and is
         * passed to the dialog.
         */
        private boolean bIsAnyItemSubscription = false;

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putInt(SAVED_STATE_TAB_INDEX, tabIndex);
            super.onSaveInstanceState(outState);
        }

        public void setTabIndex(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The host must be an EasyLicensingActivity, or this cast throws.
            context = (EasyLicensingActivity) getActivity();
            ui = TabLicensingBinding.inflate(inflater, container, false);
            List<LicensingTab> tabData = context.getLicensingTabs();
            if (savedInstanceState != null)
                tabIndex = savedInstanceState.getInt(SAVED_STATE_TAB_INDEX, tabIndex);
            // Clamps a stale index to the last tab: with 3 tabs, a saved index of 4 becomes 2.
            // With no tabs the index becomes -1 and an empty layout is returned without any
            // listeners.
            if (tabIndex >= tabData.size())
                tabIndex = tabData.size() - 1;
            if (tabIndex < 0)
                return ui.getRoot();
            LicensingTab tab = tabData.get(tabIndex);
            // Cleared in case the view is rebuilt for the same fragment instance; otherwise
            // bindings of discarded views would still be refreshed.
            lPurchaseItems.clear();
            ui.licensingProductList.removeAllViews();
            for (PurchaseItem item : tab.purchaseItems) {
                bIsAnyItemSubscription = bIsAnyItemSubscription || item.product.type == Product.eType.Subscription;
                // The final true attaches each row straight to the product list container.
                ViewLicenseItemBinding v = ViewLicenseItemBinding.inflate(inflater, ui.licensingProductList, true);
                lPurchaseItems.add(new Pair<>(item, v));
                v.txtName.setText(item.product.iProductName);
                // Hidden up front; updatePriceAndDescription decides again with current discount
                // data.
                if (!item.bShowDiscount)
                    v.txtDiscount.setVisibility(View.GONE);
                updatePriceAndDescription(item, v);
                // Three cases. A subscription that is already purchased hands off to the
                // subscription call. An owned non-subscription package, or any item for a tester,
                // does nothing. Anything else goes through the item's eligibility check and then
                // buy.
                v.getRoot().setOnClickListener(view -> {
                    EasyLicensing easyLicensing = context.getEasyLicensing();
                    if (item.product.type == Product.eType.Subscription && easyLicensing.isPurchased(context, item.product)) {
                        easyLicensing.openGooglePlayForSubscription(context, item.product);
                    } else if ((item.product.type != Product.eType.Subscription && easyLicensing.isPackagePaidFor(context, item.product)) || easyLicensing.isTester(context)) {
                        return;
                    } else {
                        item.doIfEligibleToPurchase(context, easyLicensing, context::buy);
                    }
                });
            }
            AccountHandler accountHandler = context.getAccountHandler();
            // Wired only when no account exists at view creation. Tapping asks for an account and,
            // once it is given, reloads licensing through the activity.
            if (!accountHandler.isUserAccountAvailable(context)) {
                ui.licensingUseraccount.setOnClickListener(view -> accountHandler.doWithUserAccount(context, R.string.licensing_userAccount_info_provideAccount, new OnUserAccountListener() {
                    @Override
                    public void onAccountAvailable(Context context, String sUserAccount) {
                        // Qualified with the fragment's field because the callback's parameter,
                        // also named context, shadows it.
                        EasyLicensingActivity.LicensingFragment.this.context.onUserAccountProvided();
                    }

                    @Override
                    public void onAccountUnavailable(Context context) {
                    }
                }));
            }
            // Runs after the loop because the small-print choice depends on
            // bIsAnyItemSubscription, which the loop computes.
            updateInfoSection();
            ui.licensingInfo.setOnClickListener(view -> oT.Legal.showSmallPrintDialog(context, context.getDisclaimer(), bIsAnyItemSubscription));
            // Zero means no inset has been recorded yet, so no margin is set.
            if (context.bottomInset > 0)
                oT.Views.setBottomMargin(ui.licensingContainer, context.bottomInset);
            return ui.getRoot();
        }

        /**
         * Returns early while the view has not been created, which lets the adapter call it on
         * every fragment it knows. getUserAccount must not return null, since isEmpty is called on
         * it. An empty account shows the missing-account text; otherwise {email} in the template
         * is replaced with the account.
         */
        void updateInfoSection() {
            if (ui == null)
                return;
            String sUserAccount = context.getAccountHandler().getUserAccount(context);
            String sUserAccountInfo;
            if (sUserAccount.isEmpty())
                sUserAccountInfo =  context.getString(co.melvetro.ot.R.string.userAccount_info_accountMissing);
            else
                sUserAccountInfo =  context.getString(co.melvetro.ot.R.string.userAccount_info).replace("{email}", sUserAccount);
            ui.licensingUseraccount.setText(sUserAccountInfo);
            // Small print plus a newline, followed by the prices-may-vary note only when
            // isAnyPriceMissing is true.
            String sInfo = context.getString(bIsAnyItemSubscription ? co.melvetro.ot.R.string.small_print_withSubscriptions : co.melvetro.ot.R.string.small_print) + "\n";
            if (context.getEasyLicensing().isAnyPriceMissing(context))
                sInfo += context.getString(R.string.premium_info_pricesMayVary);
            ui.licensingInfo.setText(sInfo);
        }

        @SuppressLint("SetTextI18n")
        private void updatePricesAndDescriptions() {
            for (Pair<PurchaseItem, ViewLicenseItemBinding> item : lPurchaseItems) {
                updatePriceAndDescription(item.first, item.second);
            }
        }

        @SuppressLint("SetTextI18n")
        private void updatePriceAndDescription(PurchaseItem purchaseItem, ViewLicenseItemBinding v) {
            EasyLicensing easyLicensing = context.getEasyLicensing();
            v.txtPrice.setText(easyLicensing.getPurchseSateToDisplay(context, purchaseItem.product));
            v.txtDescription.setText(purchaseItem.getDescription(context, easyLicensing));
            if (purchaseItem.product.type == Product.eType.Subscription) {
                easyLicensing.setSubscribeString(context, purchaseItem.product, v.button);
            } else if (purchaseItem.iButtonText != null && !easyLicensing.isPermanentlyPermitted(context, purchaseItem.product)) {
                v.button.setText(purchaseItem.iButtonText);
                v.button.setVisibility(View.VISIBLE);
            } else
                v.button.setVisibility(View.GONE);

            //Show discount only when it applies and not if already purchased or if tester.
            if (purchaseItem.bShowDiscount && !easyLicensing.isPackagePaidFor(context, purchaseItem.product) && !easyLicensing.isTester(context)) {
                String sDiscountPercent = easyLicensing.getDiscountPercentString(context, purchaseItem.product);
                // An empty percent string means there is no discount to show. A non-empty value s
                // turns a template such as "Save {discount}" into "Save s".
                if (!sDiscountPercent.isEmpty()) {
                    v.txtDiscount.setVisibility(View.VISIBLE);
                    String sDiscount = context.getString(R.string.licensing_Discount);
                    sDiscount = sDiscount.replace("{discount}", sDiscountPercent);
                    v.txtDiscount.setText(sDiscount);
                } else
                    v.txtDiscount.setVisibility(View.GONE);
            } else
                v.txtDiscount.setVisibility(View.GONE);
        }
    }

    /**
     * Adds each fragment it creates to fragments and never removes one. The refresh loops catch
     * errors per fragment, so one failing fragment does not stop the rest from updating.
     */
    private class LicensingPagerAdapter extends FragmentStateAdapter implements PagerSlidingTabStrip.PagerSlidingViewPagerAdapter {
        List<LicensingFragment> fragments = new ArrayList<>();
        /**
         * Taken once at construction; getItemCount and getPageTitle both read this list.
         */
        List<LicensingTab> tabData = getLicensingTabs();

        public LicensingPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            LicensingFragment f = new LicensingFragment();
            f.setTabIndex(position);
            fragments.add(f);
            return f;
        }

        @Override
        public int getItemCount() {
            return tabData.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int iTitle = tabData.get(position).iTitle;
            // A title id of 0 gives an empty tab label instead of a resource lookup.
            if (iTitle == 0)
                return "";
            return context.getString(iTitle);
        }

        public void updateInfoSections() {
            for (LicensingFragment f : fragments) {
                try {
                    f.updateInfoSection();
                } catch (Exception ignored) {
                }
            }
        }

        private void updatePricesAndDescriptions() {
            for (LicensingFragment f : fragments) {
                try {
                    f.updatePricesAndDescriptions();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * One tab: a title id, where 0 means no label, and its items. The one-argument constructor
     * starts with an empty list to fill; the two-argument one keeps the list it is given.
     */
    public static class LicensingTab {
        public int iTitle;
        public List<PurchaseItem> purchaseItems;

        public LicensingTab(int iTitle) {
            this.iTitle = iTitle;
            purchaseItems = new ArrayList<>();
        }

        public LicensingTab(int iTitle, List<PurchaseItem> purchaseItems) {
            this.iTitle = iTitle;
            this.purchaseItems = purchaseItems;
        }
    }

    /**
     * One product row: the product, the discount flag, the description, thank-you and button ids,
     * and an optional listener that buy checks for null before calling.
     */
    public static class PurchaseItem {
        public Product product;
        public boolean bShowDiscount;
        public int iProductDescription;
        public int iPurchaseThankYouMsg;
        public Integer iButtonText;  // if null, the button is not displayed
        public OnPurchaseFinishedListener onPurchaseFinishedListener;

        public PurchaseItem(Product product, boolean bShowDiscount, Integer iButtonText, int iProductDescription, int iPurchaseThankYouMsg, OnPurchaseFinishedListener onPurchaseFinishedListener) {
            this.product = product;
            this.bShowDiscount = bShowDiscount;
            this.iButtonText = iButtonText;
            this.iProductDescription = iProductDescription;
            this.iPurchaseThankYouMsg = iPurchaseThankYouMsg;
            this.onPurchaseFinishedListener = onPurchaseFinishedListener;
        }

        /**
         * Fills {discount} and then collapses double spaces left by an empty percent: "Save
         * {discount} now" with "" becomes "Save  now" and then "Save now". This is a single pass,
         * so three spaces become two.
         */
        protected SpannableStringBuilder getDescriptionAndDiscount(Context context, EasyLicensing easyLicensing) {
            String sDesc = context.getString(iProductDescription);
            if (sDesc.contains("{discount}")) {
                sDesc = sDesc.replace("{discount}", easyLicensing.getDiscountPercentString(context, product));
                sDesc = sDesc.replace("  ", " ");
            }
            return new SpannableStringBuilder(sDesc);
        }

        protected SpannableStringBuilder getRemainingTrialInfoText(Context context, EasyLicensing easyLicensing, Product product) {
            SpannableStringBuilder ret = new SpannableStringBuilder();
            // An empty string means there is no trial info, and an empty builder is returned;
            // otherwise the text is appended in italics.
            String sRemainingTrialInfo = easyLicensing.getRemainingTrialInfo(context, product);
            if (!sRemainingTrialInfo.isEmpty())
                ret.append(sRemainingTrialInfo, new StyleSpan(android.graphics.Typeface.ITALIC), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ret;
        }

        public SpannableStringBuilder getDescription(Context context, EasyLicensing easyLicensing) {
            SpannableStringBuilder desc = getDescriptionAndDiscount(context, easyLicensing);
            SpannableStringBuilder remainingTrialInfo = getRemainingTrialInfoText(context, easyLicensing, product);
            // The trial text is added after a blank line only when there is some, so products
            // without a trial get no trailing newlines.
            if (remainingTrialInfo.length() > 0) {
                desc.append("\n\n");
                desc.append(remainingTrialInfo);
            }
            return desc;
        }

        /**
         * The base item is always eligible and calls the listener at once; subclasses override
         * this to add checks first.
         */
        public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener listener) {
            listener.isEligible(this);
        }

        public interface DoIfEligibleToPurchaseListener {
            void isEligible(PurchaseItem purchaseItem);
        }
    }

    /**
     * An inner class, so it needs an enclosing activity to reach getAccountHandler and
     * onUserAccountProvided. Its button text is null, so non-subscription products get no button.
     * On success it enables sync and runs syncWithAPI before notifying the caller's listener.
     */
    public class SyncPurchaseItem extends PurchaseItem {
        /**
         * Message and title passed to doWithUserAccount. The account prompt happens only when both
         * are non-null.
         */
        private final Integer sProvideAccountMsg;
        private final Integer sProvideAccountTitle;

        public SyncPurchaseItem(Context context, EasySync easySync, Product product, boolean bShowDiscount, int iProductDescription, int iPurchaseThankYouMsg, Integer sProvideAccountMsg, Integer sProvideAccountTitle, OnPurchaseFinishedListener onPurchaseFinishedListener) {
            super(product, bShowDiscount, null, iProductDescription, iPurchaseThankYouMsg,
                    new OnPurchaseFinishedListener() {
                        @Override
                        public void OnFailure(Product product, String sError) {
                            if (onPurchaseFinishedListener != null)
                                onPurchaseFinishedListener.OnFailure(product, sError);
                        }

                        @Override
                        public void OnSuccess(Product product, boolean wasPreviouslyOwned) {
                            easySync.setSyncEnabled(context, true);
                            easySync.syncWithAPI(context, true);
                            if (onPurchaseFinishedListener != null)
                                onPurchaseFinishedListener.OnSuccess(product, wasPreviouslyOwned);
                        }
                    });
            this.sProvideAccountMsg = sProvideAccountMsg;
            this.sProvideAccountTitle = sProvideAccountTitle;
        }

        /**
         * Passes null for both prompt values, so eligibility falls back to the base behaviour with
         * no account prompt.
         */
        public SyncPurchaseItem(Context context, EasySync easySync, Product product, boolean bShowDiscount, int iProductDescription, int iPurchaseThankYouMsg, OnPurchaseFinishedListener onPurchaseFinishedListener) {
            //noinspection DataFlowIssue
            this(context, easySync, product, bShowDiscount, iProductDescription, iPurchaseThankYouMsg, null, null, onPurchaseFinishedListener);
        }


        @Override
        public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener listener) {
            AccountHandler accountHandler = getAccountHandler();
            // All three must be non-null to use the account gate; otherwise the base method
            // approves at once.
            if (sProvideAccountMsg != null && sProvideAccountTitle != null && accountHandler != null) {
                if (accountHandler.isUserAccountAvailable(context)) {
                    listener.isEligible(this);
                } else {
                    // Captured because inside the anonymous listener this refers to the listener,
                    // not the item.
                    PurchaseItem pi = this;
                    accountHandler.doWithUserAccount(context, sProvideAccountMsg, sProvideAccountTitle, new OnUserAccountListener() {
                        @Override
                        public void onAccountAvailable(Context context, String sUserAccount) {
                            // Licensing is reloaded before the purchase continues, so fragments
                            // reflect the new account. If the user declines, nothing happens and
                            // no purchase starts.
                            EasyLicensingActivity.this.onUserAccountProvided();
                            listener.isEligible(pi);
                        }

                        @Override
                        public void onAccountUnavailable(Context context) {

                        }
                    });
                }
            } else
                super.doIfEligibleToPurchase(context, easyLicensing, listener);
        }

    }
}
