/*
 * Checks by reflection that resources and code agree, with each test collecting every mismatch
 * before a single assertion. The first test finds the generated binding classes by walking
 * target/classes and calls each one's static inflate. The second maps every field of several R
 * classes back to a resource type and name. The third inflates menus and looks up the item ids the
 * app uses. All share one context themed with MaterialComponents, so Material widgets can inflate.
 */
package com.caldevan.aviamap.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftTools;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts and menus against the bindings and the classes that look views and items up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
			com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);

	/** Every compiled binding inflates its layout and finds each view it binds, of the class it casts to. */
	@Test
	public void everyCompiledBindingInflates() throws Exception {
		// as MainActivity's start does before any route or aircraft view shows
		AircraftTools.addMissingAircraftModel(context, null);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failed = new ArrayList<>();
		int count = 0;
		// Class.forName also initialises each class.
		for (String name : bindingClasses(new File("target/classes"), "")) {
			Class<?> c = Class.forName(name);
			ViewGroup parent = new FrameLayout(context);
			Object binding;
			try {
				Method m;
				try {
					// Ordinary layouts have the three-argument inflate. Passing false leaves the
					// parent empty.
					m = c.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
					binding = m.invoke(null, inflater, parent, false);
				} catch (NoSuchMethodException e) {
					// a <merge> layout: it inflates into the parent
					m = c.getMethod("inflate", LayoutInflater.class, ViewGroup.class);
					binding = m.invoke(null, inflater, parent);
				}
				assertNotNull(name, ((ViewBinding) binding).getRoot());
				count++;
			} catch (InvocationTargetException e) {
				// Unwraps to the innermost cause and records it with its top stack frame, so one
				// broken layout does not hide the rest. Any other exception ends the test at once.
				Throwable t = e;
				while (t.getCause() != null) t = t.getCause();
				failed.add(c.getSimpleName() + ": " + t + " at " + t.getStackTrace()[0]);
			}
		}
		assertTrue(String.join("\n", failed), failed.isEmpty());
		// The floor of 70 catches a scan that found few or no classes, for example when
		// target/classes is missing.
		assertTrue("bindings inflated: " + count, count >= 70);
	}

	/**
	 * Recurses into each directory, extending the package name by its name.
	 */
	private static List<String> bindingClasses(File dir, String pkg) {
		List<String> out = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null) return out;
		for (File f : files) {
			String n = f.getName();
			if (f.isDirectory()) out.addAll(bindingClasses(f, pkg + n + "."));
			else if (pkg.endsWith(".databinding.") && n.endsWith("Binding.class") && !n.contains("$"))
				out.add(pkg + n.substring(0, n.length() - 6));
		}
		return out;
	}

	/** Every field of the hand-written R classes names a built resource of its own type and name. */
	@Test
	public void everyRFieldResolves() throws Exception {
		android.content.res.Resources res = context.getResources();
		List<String> wrong = new ArrayList<>();
		for (String pkg : new String[]{"com.caldevan.aviamap", "co.melvetro.ot", "co.melvetro.api", "co.melvetro.aip", "co.melvetro.views"})
			for (Class<?> type : Class.forName(pkg + ".R").getClasses()) {
				// styleable holds attribute arrays and indices rather than resource ids, so it is
				// skipped.
				if (type.getSimpleName().equals("styleable")) continue;
				for (java.lang.reflect.Field f : type.getFields()) {
					String name;
					try {
						// Dots in resource names become underscores in R field names, for example
						// a style Theme.Dark maps to Theme_Dark.
						name = res.getResourceTypeName(f.getInt(null)) + "/" + res.getResourceEntryName(f.getInt(null)).replace('.', '_');
					} catch (android.content.res.Resources.NotFoundException e) {
						// An id with no resource behind it is reported as missing and never
						// matches.
						name = "missing";
					}
					if (!name.equals(type.getSimpleName() + "/" + f.getName())) wrong.add(pkg + ".R." + type.getSimpleName() + "." + f.getName() + " -> " + name);
				}
			}
		// The message starts with the number of mismatches.
		assertTrue(wrong.size() + "\n" + String.join("\n", wrong), wrong.isEmpty());
	}

	/** Each menu holds the items its users find by id (findItem would return null otherwise). */
	@Test
	public void menusHoldTheItemsTheCodeLooksUp() {
		// In each row the menu resource comes first, followed by the item ids looked up in it.
		int[][] menus = {
				{R.menu.menu_waypoint_buttonbar, R.id.action_add_waypoint, R.id.action_remove_waypoint,
						R.id.action_delete_user_waypoint, R.id.action_hide_aircraft},
				{R.menu.menu_map_management, R.id.action_storage_location},
				{co.melvetro.ot.R.menu.info, co.melvetro.ot.R.id.action_help, co.melvetro.ot.R.id.action_check4Update,
						co.melvetro.ot.R.id.action_feedback},
		};
		for (int[] m : menus) {
			// A PopupMenu supplies an empty Menu to inflate into.
			Menu menu = new PopupMenu(context, new FrameLayout(context)).getMenu();
			new MenuInflater(context).inflate(m[0], menu);
			for (int i = 1; i < m.length; i++)
				assertNotNull(context.getResources().getResourceEntryName(m[i]), menu.findItem(m[i]));
		}
		// the route manager's toolbar brings its menu from the layout
		Toolbar toolbar = ActivityRouteManagementBinding.inflate(LayoutInflater.from(context)).toolbar;
		assertNotNull(toolbar.getMenu().findItem(R.id.action_clear));
	}
}
