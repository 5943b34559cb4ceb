/*
 * Starts the app with a tile already chosen but none of its data installed, waits for the update
 * notification, then opens the update dialog from that notification's intent and confirms it.
 * Confirming must finish the dialog activity, start DownloadService and write the tile's map,
 * terrain and AIP files into the download task list. until() advances the paused main-looper clock
 * as it polls, so delayed posts are run.
 */
package com.caldevan.aviamap.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import co.melvetro.api.StandIn;
import co.melvetro.ot.downloadmanager.DownloadService;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J17 update check: data of a chosen tile newer on the server is announced at the start and downloaded from the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	private static void until(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			// idleFor moves the main looper's clock forward 100 ms each round, running delayed
			// posts that a plain idle would leave waiting; with up to 1500 rounds that covers 150
			// s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(what, done.getAsBoolean());
	}

	@Test
	public void updateAnnouncedAtTheStartIsDownloadedFromTheDialog() throws Exception {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		HashMap<String, MapSettings.SelectedTileMode> tiles = new HashMap<>();
		tiles.put("N55E5N50E10", MapSettings.SelectedTileMode.BaseZoomLevels);   // chosen before; none of its data installed yet; the AIP cycle is the bundled one
		// The tile choice is stored before MainActivity is built, so the start's update check
		// finds it.
		MapSettings.getInstance(app).setSelectedTiles(app, tiles);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 is the one carrying the map update.
		until("update notification", () -> shadowOf(notifications).getNotification(2) != null);
		Notification update = shadowOf(notifications).getNotification(2);
		// The expected text is the string resource with {cycle} replaced by the server's cycle.
		assertEquals(app.getString(R.string.notification_UpdateAvailable_Msg_Maps).replace("{cycle}", "23.01.2025"),
				shadowOf(update).getContentText().toString());

		// The saved intent is what the notification would open, so the dialog activity is built
		// exactly as a tap would start it.
		Intent dialogIntent = shadowOf(update.contentIntent).getSavedIntent();
		UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup().get();
		// The confirm dialog is shown during the activity's setup and is the newest dialog.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) confirm.findViewById(R.id.download_confirm_msg)).getText().toString();
		assertTrue(message, message.startsWith("New maps of 23.01.2025 are available ("));
		((CompoundButton) confirm.findViewById(R.id.download_confirm_wifi)).setChecked(false);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedService leaves the intent queued, so getNextStartedService can still
		// check its class below.
		until("downloads started", () -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(dialog.isFinishing());
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The task list must name the tile's AIP, terrain and map files.
		String tasks = oT.IO.readAllText(app, "oT/DownloadManager/download_status.json");
		for (String file : new String[]{"N55E5N50E10.aia", "N55E5N50E10.gdf", "N55E5N50E10_z7_z8.mbtiles"})
			assertTrue(file, tasks.contains(file));
	}
}
