package co.melvetro.api;

public final class R
{
	private R()
	{
	}

	public static final class string
	{
		// region:Licensing
		public static int
				// Licensing.
				premium_purchase_state_pending = 2132018348,
				premium_purchase_state_purchased = 2132018350,
				premium_purchase_state_price_unknown = 2132018349,
				premium_purchase_state_BetaTester = 2132018347,

				premium_tab_professional = 2132018352,
				premium_tab_modular = 2132018351,

				premium_dialog_error = 2132018343,

				premium_info_pricesMayVary = 2132018346,

				premium_dialog_purchase_pending = 2132018344,
				premium_dialog_already_owned = 2132018342,
				premium_dialog_thankyou_purchase_pending = 2132018345,

				premium_demo = 2132018341,

				premium_trialStarts_missingAccount_Title = 2132018354,
				premium_trialStarts_missingAccount = 2132018353,

				subscription_Subscribe = 2132018484,
				subscription_Subscribe_withTrial = 2132018485,
				subscription_Change = 2132018482,
				subscription_Manage = 2132018483,

				subscription_period_P3M = 2132018489,
				subscription_period_P6M = 2132018491,
				subscription_period_P1Y = 2132018488,
				subscription_period_P1M = 2132018486,
				subscription_period_P4W = 2132018490,
				subscription_period_P1W = 2132018487,

				licensing_remainingTrialInfo_trialNotStarted = 2132017882,
				licensing_remainingTrialInfo_trialEnded = 2132017880,
				licensing_remainingTrialInfo_trialLeft = 2132017881,

				licensing_purchase_provideAccount = 2132017877,
				licensing_purchase_accountNotProvided = 2132017876,
				licensing_purchaseAlreadyInUse = 2132017873,
				licensing_purchaseAlreadyInUse_SwitchUserAccount = 2132017874,
				licensing_purchaseAlreadyInUse_TransferPurchase = 2132017875,

				licensing_userAccount_info_provideAccount = 2132017883,
				licensing_Discount = 2132017841,

				licensing_purchased_allPackageAddOns = 2132017878,
				licensing_purchased_partOfPackage = 2132017879;
		// endregion

		// region:Sync
		public static int
				// Sync Options.
				prefTitle_Sync_Enabled = 2132018319,
				prefTitle_Sync_Interval = 2132018320,
				prefTitle_Sync_Strategy = 2132018322,
				prefTitle_Sync_Reset = 2132018321,
				prefDescr_Sync_Enabled = 2132018205,
				prefDescr_Sync_Interval = 2132018206,
				prefDescr_Sync_Reset = 2132018207,
				prefDescr_Sync_Status = 2132018208,
				prefMesge_Sync_Interval = 2132018226,
				prefAlert_Privacy_RevokeConsent_Sync = 2132018046,
				prefDeflt_Sync_Enabled = 2132018086,
				prefDeflt_ConflictStrategy = 2132018067,

				// Sync Misc.
				sync_keep_local = 2132018495,
				sync_keep_server = 2132018496,
				sync_conflict_title = 2132018494,
				sync_conflict = 2132018493,
				sync_similar_exists = 2132018508,
				sync_maxCountExceeded_item = 2132018497,
				sync_maxCountExceeded_title = 2132018499,
				sync_maxCountExceeded_msg = 2132018498,
				sync_provideAccount_Title = 2132018502,
				sync_provideAccount = 2132018501,
				sync_missing_purchase = 2132018500,
				sync_app_out_of_date = 2132018492,
				sync_server_reset = 2132018506,
				sync_server_reset_title = 2132018507,
				sync_reset_confirm = 2132018503,
				sync_reset_failed = 2132018504,
				sync_reset_success = 2132018505;
		// endregion

		public static int prefScreen_Sync = 2132018237, prefDescr_Sync = 2132018204;

		private string()
		{
		}
	}

	public static final class array
	{
		// region:Sync
		public static int
				// Sync Misc.
				prefValues_Sync_Strategy = 2130903116,
				prefEntries_Sync_Strategy = 2130903095;
		// endregion

		private array()
		{
		}
	}

	public static final class layout
	{
		public static int
				activity_licensing = 2131558434,
				tab_licensing = 2131558587,
				view_license_item = 2131558604;

		private layout()
		{
		}
	}

	public static final class xml
	{
		public static int preferences_sync = 2132213772;

		private xml()
		{
		}
	}

	public static final class id
	{
		public static int
				licensing_product_list = 2131362529,
				licensing_useraccount = 2131362530,
				licensing_info = 2131362528,
				licensing_container = 2131362527,

				txtPrice = 2131362976,
				txtName = 2131362972,
				txtDiscount = 2131362962,
				txtDescription = 2131362960,
				button = 2131362115,
				barrier = 2131362086,

				tabstrip = 2131362891,
				pager = 2131362708;

		private id()
		{
		}
	}

	public static final class style
	{
		public static int licensing_widthLimiter = 2132084352;

		private style()
		{
		}
	}
}
