/*
 * Drives the aircraft model screens from MainActivity's menu under Robolectric, clicking through
 * real views and dialogs. Activities started by another are only recorded, so next builds each one
 * from the recorded intent after checking its class. Rows are found among the list's children,
 * with the default model as the selected row, and row actions go through the long-press popup
 * menu. After saving, the tests read the aircraft model DAO back to check what was stored.
 */
package com.caldevan.aviamap.acmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import co.melvetro.views.material.MaterialComboBox;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import co.melvetro.views.material.MaterialTextInput;
import co.melvetro.api.StandIn;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.ui.AircraftActivity;
import com.caldevan.aviamap.acmodel.ui.AircraftsActivity;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.RouteJobsTest;
import com.caldevan.aviamap.util.DataTools;
import java.io.File;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/** Aircraft models from the main menu: list, copy, edit and save. */
@RunWith(RobolectricTestRunner.class)
public class AircraftsTest {

	@BeforeClass
	public static void natives() {
		// Loads the native library by absolute path, once before the tests.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	private static void idle() {
		// Runs the tasks already due on the main looper; it does not move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the screen the activity started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// This is null if nothing was started, which then fails at getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The recorded intent must target the expected class before the activity is built from it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity to resumed and visible, and the idle lets the work posted
		// during that run.
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	private static ViewGroup list(AircraftsActivity a) {
		return a.findViewById(R.id.aircrafts_list);
	}

	/** Long-presses a row and picks the item of its popup menu with that title. */
	private static void rowMenu(View row, String title) {
		// A long press on the row's ripple container opens its popup menu, which the shadow
		// application records as the latest popup.
		row.findViewById(R.id.listItem_rippleContainer).performLongClick();
		idle();
		ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// Titles are compared with each adapter item's toString. performItemClick gets no view and
		// uses the position as the id.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		// No item with that title fails the test.
		throw new AssertionError("no menu item " + title);
	}

	private static ListView find(PopupWindow w) {
		View v = w.getContentView();
		while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
		return (ListView) v;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.listItem_title)).getText().toString();
	}

	/** The row of the default aircraft (the selected one). */
	private static View defaultRow(AircraftsActivity a) {
		// The list is fetched again at each step, and the first selected child wins.
		for (int i = 0; i < list(a).getChildCount(); i++)
			if (list(a).getChildAt(i).isSelected()) return list(a).getChildAt(i);
		throw new AssertionError("no default row");
	}

	private static AircraftsActivity openList(MainActivity main) {
		// Goes through onOptionsItemSelected with a fake item, as a menu tap would.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_aircrafts));
		return next(main, AircraftsActivity.class);
	}

	/** Opens the default aircraft in the editor and sets its climb mode. */
	private static AircraftActivity editDefault(AircraftsActivity aircrafts, AircraftModel.eClimbCalcMode mode) {
		// A click on the row opens the editor.
		defaultRow(aircrafts).findViewById(R.id.listItem_rippleContainer).performClick();
		AircraftActivity editor = next(aircrafts, AircraftActivity.class);
		((MaterialComboBox) editor.findViewById(R.id.cb_climbCalcMode)).setValue(mode.getValue());
		idle();
		return editor;
	}

	/** Tests of this class share the database: each starts from what the others left. */
	@Test
	public void copyEditAndSaveAnAircraft() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idle();
		AircraftsActivity aircrafts = openList(main);
		int rows = list(aircrafts).getChildCount();
		// The copy is expected to carry the default's title with " (2)" appended, for example
		// "Trainer" gives "Trainer (2)".
		String name = title(defaultRow(aircrafts)) + " (2)";

		rowMenu(defaultRow(aircrafts), "Copy");
		// The copy adds exactly one row.
		assertEquals(rows + 1, list(aircrafts).getChildCount());
		View copy = null;
		// copy stays null if no row has that name, and the click below then fails.
		for (int i = 0; i < list(aircrafts).getChildCount(); i++)
			if (title(list(aircrafts).getChildAt(i)).equals(name)) copy = list(aircrafts).getChildAt(i);

		copy.findViewById(R.id.listItem_rippleContainer).performClick();
		AircraftActivity editor = next(aircrafts, AircraftActivity.class);
		((MaterialTextInput) editor.findViewById(R.id.aircraft_cruiseSpeed)).setText("120");
		// Simple climb mode: Calculate gives the profile of a constant climb (20 min at 70 kt)
		((MaterialTextInput) editor.findViewById(R.id.aircraft_ceiling)).setText("12000");
		((MaterialTextInput) editor.findViewById(R.id.txt_constant_climb_rate)).setText("600");
		((MaterialTextInput) editor.findViewById(R.id.txt_constant_climb_speed)).setText("70");
		// The loop below polls up to 500 × 20 ms = 10 s while the status view stays visible.
		editor.findViewById(R.id.aircraft_calculate).performClick();
		LineChart profile = editor.findViewById(R.id.chart_climb_profile);
		for (int i = 0; i < 500 && editor.findViewById(R.id.aircraft_calculated_status).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(View.GONE, editor.findViewById(R.id.aircraft_calculated_status).getVisibility());
		// In the first data set's last entry, x must match 70 kt × 20 min = 23.33 NM and y the
		// 12000 ft top, which 600 ft/min reaches in 20 min.
		List<Entry> climb = profile.getData().getDataSets().get(0).getEntries();
		assertEquals(23.33, climb.get(climb.size() - 1).getX(), 0.05);
		assertEquals(12000, climb.get(climb.size() - 1).getY(), 1);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_acmodel_save));
		idle();

		List<dbAircraftModel> stored = DataTools.getDB(main).aircraftModelDao().getByName(name);
		// Cruise speed is stored in m/s: 120 kt × 1852 / 3600 = 61.73 m/s.
		assertEquals(120 * 1852 / 3600.0, stored.get(0).data.getCruiseSpeed(), 0.01);
	}

	/** Deleting the default aircraft that the active route flies: another model takes both places. */
	@Test
	public void deletingTheDefaultAircraftMovesRouteAndDefault() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idle();
		AircraftsActivity aircrafts = openList(main);
		// The current default, which the active route is then made to fly.
		long deleted = AircraftTools.getDefaultAircraftId(main);
		ActiveRoute.get(main).setAircraftModelId(main, deleted);
		// A copy is made first, so another model is left after the delete.
		rowMenu(defaultRow(aircrafts), "Copy");
		// The row count is taken after the copy.
		int rows = list(aircrafts).getChildCount();

		rowMenu(defaultRow(aircrafts), "Delete");
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(rows - 1, list(aircrafts).getChildCount());
		long now = AircraftTools.getDefaultAircraftId(main);
		// The new default differs from the deleted one and still exists in the database.
		assertTrue(now != deleted && DataTools.getDB(main).aircraftModelDao().getById(now) != null);
		// The active route moved to the new default.
		assertEquals(now, ActiveRoute.get(main).getAircraftModelId(main));
		// The selected row shows the new default, since the first id stored under its title is
		// that default.
		assertEquals(now, DataTools.getDB(main).aircraftModelDao().getFirstIdByName(title(defaultRow(aircrafts))).longValue());
	}

	/** Four handbook climb rates in the advanced climb mode give, once calculated, the climb charts and a stored model. */
	@Test
	public void advancedClimbFromFulcrumsWithCharts() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idle();
		AircraftsActivity aircrafts = openList(main);
		String name = title(defaultRow(aircrafts));
		AircraftActivity editor = editDefault(aircrafts, AircraftModel.eClimbCalcMode.Advanced);

		String[][] handbook = {{"800", "0"}, {"650", "3000"}, {"500", "6000"}, {"350", "9000"}};   // ft/min at ft, ISA, 1111 kg, 70 kt
		// Each point opens the add dialog and fills in speed 70, its altitude, ISA deviation 0,
		// mass 1111 and its climb rate.
		for (String[] point : handbook) {
			editor.findViewById(R.id.aircraft_climb_addFulcrum_first).performClick();
			idle();   // the dialog's buttons get their handlers once it shows
			AlertDialog dialog = null;
			// Dialogs from earlier points stay in the shown list, so the one still showing with
			// the fulcrum fields is taken. If none matches, dialog stays null and the test fails
			// below.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.climbFulcrum_VEAS) != null) dialog = (AlertDialog) d;
			((MaterialTextInput) dialog.findViewById(R.id.climbFulcrum_VEAS)).setText("70");
			((MaterialTextInput) dialog.findViewById(R.id.climbFulcrum_altitude)).setText(point[1]);
			((MaterialTextInput) dialog.findViewById(R.id.climbFulcrum_temperature_isaDeviation)).setText("0");
			((MaterialTextInput) dialog.findViewById(R.id.climbFulcrum_mass)).setText("1111");
			((MaterialTextInput) dialog.findViewById(R.id.climbFulcrum_climbrate)).setText(point[0]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// The dialog closes only when its input is accepted.
			assertTrue("fulcrum accepted", !dialog.isShowing());
		}
		// One list child per fulcrum.
		assertEquals(4, ((ViewGroup) editor.findViewById(R.id.aircraft_climb_list_first)).getChildCount());

		RouteJobsTest.dragTo(editor, editor.findViewById(R.id.aircraft_calculate));   // the editor is taller than the screen
		editor.findViewById(R.id.aircraft_calculate).performClick();
		CombinedChart climbrates = editor.findViewById(R.id.chart_climbrate);
		LineChart profile = editor.findViewById(R.id.chart_climb_profile);
		// Polls up to 10 s until both charts have data.
		for (int i = 0; i < 500 && (climbrates.getData() == null || profile.getData() == null); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("climb rate chart", climbrates.getData() != null && climbrates.getData().getDataSetCount() > 0);
		assertTrue("climb profile chart", profile.getData() != null && profile.getData().getDataSetCount() > 0);
		RouteJobsTest.dragTo(editor, profile);
		RouteJobsTest.dragTo(editor, climbrates);

		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_acmodel_save));
		idle();
		AircraftModel stored = DataTools.getDB(main).aircraftModelDao().getByName(name).get(0).data;
		assertEquals(AircraftModel.eClimbCalcMode.Advanced, stored.getClimbCalcMode());
		// All four points land in the first fulcrum section.
		assertEquals(4, stored.getClimbrateFulcrums().get(0).size());
	}

	/** The Off climb mode has no coefficients to calculate: the model saves as it is. */
	@Test
	public void climbModeOffSavesWithoutCalculating() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idle();
		AircraftsActivity aircrafts = openList(main);
		String name = title(defaultRow(aircrafts));
		AircraftActivity editor = editDefault(aircrafts, AircraftModel.eClimbCalcMode.Off);
		// Saved straight after choosing Off, with no Calculate click.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_acmodel_save));
		idle();
		assertEquals(AircraftModel.eClimbCalcMode.Off, DataTools.getDB(main).aircraftModelDao().getByName(name).get(0).data.getClimbCalcMode());
	}
}
