/*
 * Runs the research survey end to end through the UI. A licensed user with the sample AIP
 * installed starts MainActivity and accepts the survey dialog. The user plans two routes by
 * following the dialogs and the toolbar survey control, uploads, is sent to the rating page and
 * finishes. PhDAnalysisActivity then fetches the single participation back. until polls the main
 * looper, message reads dialog text from either the platform or the oT message view, and press
 * clicks a button on the latest dialog. dropLicence needs ctx, which only licensedUserWithAip
 * sets.
 */
package com.caldevan.aviamap.phdsurvey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import co.melvetro.api.StandIn;
import co.melvetro.api.licensing.PurchaseState;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.RouteJobsTest;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The research study: asked at start, plan a route, upload it to the stand-in server, finish; then the analysis screen. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobTest {
	private static final String USER = "study@example.org";
	private Context ctx;

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** The licence fixture does not outlive the test (the licensing state is cached process-wide). */
	@After
	public void dropLicence() {
		// Saves a newly built PurchaseState for the licence SKU over the one given a token in
		// licensedUserWithAip. ctx must have been set by that method, so every test has to call it
		// first.
		Data.Licensing.savePurchaseState(ctx, new PurchaseState(Data.Licensing.pLicense.SKU));
	}

	/**
	 * Polls up to 200 times, each time sleeping 25 ms and then running everything due on the main
	 * looper: about 5 seconds at most. The final assert fails the test on a timeout.
	 */
	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String message(Dialog d) {
		// Platform-layout dialogs show their text in android.R.id.message, and oT's own dialogs
		// use oT_alert_msg. Either view may be absent, so each missing one adds an empty string
		// and the two texts are joined.
		TextView t = d.findViewById(android.R.id.message), custom = d.findViewById(co.melvetro.ot.R.id.oT_alert_msg);
		return (t == null ? "" : t.getText().toString()) + (custom == null ? "" : custom.getText().toString());
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// A click's effects, such as the next dialog, are posted to the main looper and exist only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The survey control on the main screen's toolbar, titled with the current step; null when not shown. */
	private static MenuItemImpl surveyControl(MainActivity main) {
		// Idles first so a pending menu rebuild has reached the toolbar before its items are read.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = main.ui.toolbar.getMenu();
		// The control is matched by title, which must equal the current step's dialog title, and
		// only among visible items. A hidden item therefore counts as absent, and callers get
		// null.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(PhDSurvey.getSurveyDialogTitle(main))) return (MenuItemImpl) menu.getItem(i);
		return null;
	}

	/** A licensed user who has used the app a while, with the Frankfurt AIP tile installed. */
	private void licensedUserWithAip() throws Exception {
		ctx = StandIn.start();
		// Creates the parent folder of each file written below. For "oT/x" the parent is oT
		// itself, which the privacy consent file needs.
		for (String file : new String[]{"oT/x", oTD.Filenames.UserAccount, "promotions/x", co.melvetro.aip.Data.Filenames.aipIndex})
			new File(ctx.getFilesDir(), file).getParentFile().mkdirs();
		oT.writeYN(ctx, "oT/privacy_consent_given.conf", true);
		Data.AccountHandler.setUserAccount(ctx, USER);
		oT.IO.writeAllText(ctx, "promotions/counter.conf", "8");
		// Reads the stored state for the licence SKU, gives it a token, marks it as pushed to the
		// API and saves it back.
		PurchaseState licence = Data.Licensing.getPurchaseState(ctx, Data.Licensing.pLicense.SKU);
		licence.purchaseToken = "licence";
		licence.bPushedPurchaseToAPI = true;
		Data.Licensing.savePurchaseState(ctx, licence);

		// Installed before MainActivity is built, so the airports named in the survey dialogs can
		// be looked up at launch.
		RouteJobsTest.installSampleAip(ctx);
	}

	@Test
	public void askedAtStartPlanUploadRateAndFinish() throws Exception {
		licensedUserWithAip();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		until(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).contains("plan 2 routes"));
		press(DialogInterface.BUTTON_POSITIVE);                                        // take part
		until(() -> message(ShadowDialog.getLatestDialog()).contains("EGELSBACH (EDFE)"));   // step 1: plan EDFE -> EDDF
		press(DialogInterface.BUTTON_POSITIVE);
		PhdSurveyState state = PhdSurveyState.getInstance(main);
		// The active route must use the aircraft that PhdSurveyState holds for the study.
		assertEquals(state.getAircraftUid(), ActiveRoute.get(main).getAircraftModelId(main));   // planned with the study aircraft

		// invoke runs the menu item's action as a tap would. surveyControl returns null once the
		// survey has ended, so it may only be invoked while a step is active.
		surveyControl(main).invoke();   // the survey button: the route is planned, continue
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> message(ShadowDialog.getLatestDialog()).contains("to EGELSBACH (EDFE)"));   // step 2: plan EDDF -> EDFE
		press(DialogInterface.BUTTON_POSITIVE);
		surveyControl(main).invoke();
		press(DialogInterface.BUTTON_POSITIVE);
		// Two presses: the first confirms the upload, the second accepts the follow-up contact
		// question with its box left ticked. The analysis screen checks this contact at the end.
		press(DialogInterface.BUTTON_POSITIVE);    // upload, follow-up contact allowed (its box is ticked)
		until(() -> state.getStepType() == PhdSurveyState.StepType.RouteToRate);
		// The rating page is opened in a browser intent whose data ends with the participation id.
		assertEquals("https://survey.example/?id=" + state.getParticipationId(), shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(message(ShadowDialog.getLatestDialog()).contains("from FRANKFURT/MAIN (EDDF) to FRANKFURT/MAIN (EDDF)"));   // the route to rate is shown
		// The route to rate becomes the active route; its second leg is the FFM navaid.
		assertEquals("FFM", ActiveRoute.get(main).getLeg(1).getNavaid().ident);
		press(DialogInterface.BUTTON_POSITIVE);

		surveyControl(main).invoke();   // rated: continue, which ends the survey
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(state.participated());
		// After the survey has ended, no visible toolbar item carries the survey title.
		assertNull(surveyControl(main));
		assertEquals(main.getString(R.string.phd_survey_finished_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

		// the researcher's analysis screen (PhD build) fetches the participation from the server
		PhDAnalysisActivity analysis = Robolectric.buildActivity(PhDAnalysisActivity.class).setup().get();
		analysis.findViewById(R.id.btn_update).performClick();
		// The count text ends with ": 1" once exactly one participation has been fetched from the
		// server.
		until(() -> ((TextView) analysis.findViewById(R.id.txt_participationsCount)).getText().toString().endsWith(": 1"));
		((ViewGroup) analysis.findViewById(R.id.list_participations)).getChildAt(0).findViewById(R.id.listItem_rippleContainer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the participation hides txt_noContact, because contact was allowed during the
		// upload.
		assertEquals(View.GONE, analysis.findViewById(R.id.txt_noContact).getVisibility());
	}
}
