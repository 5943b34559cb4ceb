/*
 * Opens the licence screen from the main menu and reads its product rows off the ViewPager2 pages
 * by walking the whole decor-view tree, because each row reuses the same view ids. One test
 * gathers prices from both tabs and checks that the licence is not recorded as purchased; the
 * other taps the sync module's row and expects a dialog saying the licence is needed first.
 * settle() gives work done off the main thread time to post back between page switches.
 */
package com.caldevan.aviamap.licensing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import co.melvetro.api.StandIn;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The licence screen from the main menu; the billing stand-in holds no purchase. */
@RunWith(RobolectricTestRunner.class)
public class LicensingJobTest {
	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	private static void views(View v, int id, List<View> out) {
		// Depth-first in tree order, starting with v itself; every match is kept, so repeated ids
		// across rows all appear.
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, out);
	}

	private static List<String> texts(LicensingActivity screen, int id) {
		List<View> found = new ArrayList<>();
		views(screen.getWindow().getDecorView(), id, found);
		List<String> out = new ArrayList<>();
		// Every match is cast to TextView, so an id used by another kind of view throws
		// ClassCastException.
		for (View v : found) out.add(((TextView) v).getText().toString());
		return out;
	}

	private static void settle() throws InterruptedException {
		// Twenty rounds of a 20 ms sleep followed by an idle, about 400 ms in all, let posts from
		// other threads arrive and then run on the main looper.
		for (int i = 0; i < 20; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
	}

	/** Main menu -> licence screen, turned to the modular tab. */
	private static LicensingActivity openModularTab() throws Exception {
		// Called before MainActivity is built, as in the other job tests.
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_license));
		Intent next = shadowOf(main).getNextStartedActivity();
		// The menu item must start LicensingActivity itself, checked by class name before the
		// screen is built from that intent.
		assertEquals(LicensingActivity.class.getName(), next.getComponent().getClassName());
		LicensingActivity screen = Robolectric.buildActivity(LicensingActivity.class, next).setup().get();
		settle();
		((ViewPager2) screen.findViewById(co.melvetro.api.R.id.pager)).setCurrentItem(1, false);
		settle();
		return screen;
	}

	@Test
	public void licenceScreenFromMenuShowsEachProductUnpaid() throws Exception {
		LicensingActivity screen = openModularTab();
		List<String> prices = texts(screen, co.melvetro.api.R.id.txtPrice);
		// Page 1 is showing here, so its buttons must offer the buy-licence text.
		assertTrue(texts(screen, co.melvetro.api.R.id.button).contains(screen.getString(R.string.licensing_License_BuyLicense)));
		((ViewPager2) screen.findViewById(co.melvetro.api.R.id.pager)).setCurrentItem(0, false);   // the pager holds only the page shown
		settle();
		// Prices from page 1 were gathered first; this adds page 0's, since both pages are never
		// held together.
		prices.addAll(texts(screen, co.melvetro.api.R.id.txtPrice));
		// Each default price must appear on one of the two pages; the message prints every price
		// that was found.
		for (int price : new int[]{R.string.licensing_Professional_DefaultPrice, R.string.licensing_License_DefaultPrice, R.string.licensing_Sync_DefaultPrice, R.string.licensing_Weather_DefaultPrice})
			assertTrue(prices.toString(), prices.contains(screen.getString(price)));
		assertFalse(Data.Licensing.isPurchased(screen, Data.Licensing.pLicense));
	}

	@Test
	public void moduleSubscriptionNeedsTheLicenceFirst() throws Exception {
		LicensingActivity screen = openModularTab();
		List<View> names = new ArrayList<>();
		views(screen.getWindow().getDecorView(), co.melvetro.api.R.id.txtName, names);
		// A name is matched by its displayed title and its parent, the row, is clicked; if no
		// title matches nothing is clicked and the dialog check fails.
		for (View name : names)
			if (((TextView) name).getText().toString().equals(screen.getString(R.string.licensing_Sync_Title)))
				((View) name.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The newest dialog is read, so it must be the one the row click opened.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(screen.getString(R.string.licensing_Subscription_licenseRequired), message.getText().toString());
	}
}
