/*
 * Checks and requests Android runtime permissions for fine location and, on API 33 and above,
 * notification posting, and reports the outcome through OnPermissionListener callbacks. A public
 * request method stores its listener in a field and calls requestPermission. That method reports
 * an existing grant at once, shows a rationale alert whose OK button starts the system request, or
 * starts the request directly. The activity must then forward its permission result to the
 * matching handle method, where the request code (42001 or 42002) selects which stored listener
 * gets the verdict. Calling a request method again replaces the stored listener for that
 * permission.
 */
package co.melvetro.ot.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

public class clsPermissions {
	
    /**
     * Receives the outcome of one request; either method may run synchronously inside the request
     * call when no system prompt is needed.
     */
    public interface OnPermissionListener {
		void onPermissionGranted();
		void onPermissionDenied();
	}
    
	/**
	 * Kept between requestLocationPermission and handleRequestLocationPermissionResult, because
	 * the system result arrives in a later activity callback.
	 */
	private OnPermissionListener onLocationPermissionListener = null;
	/**
	 * Holds the notification wrapper built in requestNotificationsPermission, not the caller's
	 * listener, so channel setup also runs on the result path.
	 */
	private OnPermissionListener onNotificationPermissionListener = null;

	/**
	 * Adapter with an empty onPermissionDenied for callers that only act on a grant; its type also
	 * turns the last alert argument to true.
	 */
	public abstract static class OnDoWithPermissionListener implements OnPermissionListener {
        @Override
        public void onPermissionDenied() {
		}
	}
	
	public boolean isPermissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public boolean isFineLocationPermissionGranted(Context context) {
		return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	/**
	 * With showRationale set and a rationale due, the request waits until the user presses OK in
	 * the alert; if building the alert throws, the listener gets onPermissionDenied and no request
	 * is made.
	 */
	private void requestPermission(final Activity activity, final String permission, boolean showRationale, final int rationaleId, final int requestCode, final OnPermissionListener onSystemPermissionListener) {
		if (!isPermissionGranted(activity, permission))
			if (showRationale) {
				List<String> ps = new ArrayList<String>();
		        ps.add(permission);
		        final String[] permissions = ps.toArray(new String[0]);
		        // True after an earlier denial; when false, the system dialog is requested at once
		        // without the alert.
		        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
					try {
						oT.Alert.ThreeButtons(
								activity,
								"",
								activity.getString(rationaleId), 
								activity.getString(R.string.ok), 
								"", 
								"", 
								(dialog, which) -> {
											ActivityCompat.requestPermissions(activity, permissions, requestCode);
							}, 
							null,
							null, 
							onSystemPermissionListener == null || onSystemPermissionListener instanceof OnDoWithPermissionListener
						);
					} catch (Exception e) {
						if (onSystemPermissionListener != null) onSystemPermissionListener.onPermissionDenied();
						e.printStackTrace();
					}
		        else 
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
			} else {
			}
		else {
			// Already granted: the callback fires synchronously and no dialog appears.
			if (onSystemPermissionListener != null) onSystemPermissionListener.onPermissionGranted();
		}
	}
	
	/**
	 * Rechecks the live permission state first, so a current grant wins over grantResults; an
	 * empty grantResults array counts as a denial and shows the rationale alert, whose OK button
	 * reports onPermissionDenied.
	 */
	private void handleRequestPermissionResult(final Activity activity, final String permission, int[] grantResults,int rationaleId, final OnPermissionListener onSystemPermissionListener) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				oT.Alert.ThreeButtons(
						activity,
						"",
						activity.getString(rationaleId), 
						activity.getString(R.string.ok), 
						"", 
						"", 
						(dialog, which) -> {if (onSystemPermissionListener != null) onSystemPermissionListener.onPermissionDenied();}, 
						null,
						null, 
						onSystemPermissionListener == null || onSystemPermissionListener instanceof OnDoWithPermissionListener
				);
			else if (onSystemPermissionListener != null) onSystemPermissionListener.onPermissionGranted();
		}  else if (onSystemPermissionListener != null) onSystemPermissionListener.onPermissionGranted();
	}
	
	public void requestLocationPermission(final Activity activity, boolean showRationale, final int rationaleId, final OnPermissionListener onLocationPermissionListener)  {
		this.onLocationPermissionListener  = onLocationPermissionListener;
		// 42001 must match the code checked in handleRequestLocationPermissionResult.
		requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, showRationale, rationaleId, 42001, onLocationPermissionListener);
	}
	
	public void requestNotificationsPermission(final Activity activity, boolean showRationale, final int rationaleId, final OnPermissionListener onSystemPermissionListener)  {
		// Wraps the caller's listener so the notification channel is set up on both grant and
		// denial; on denial a setup failure is logged and the denial is still forwarded.
		OnPermissionListener oppl = new OnPermissionListener () {
			@Override
			public void onPermissionGranted() {
				oT.Device.setupNotificationChannel(activity);
				if (onSystemPermissionListener!=null) onSystemPermissionListener.onPermissionGranted();
			}

			@Override
			public void onPermissionDenied() {
				try {
					oT.Device.setupNotificationChannel(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (onSystemPermissionListener!=null) onSystemPermissionListener.onPermissionDenied();
			}
		};
		
		// Below API 33 notifications need no runtime permission, so the grant path runs at once
		// and nothing is stored or requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			oppl.onPermissionGranted();
		} else {
			this.onNotificationPermissionListener  = oppl;
			requestPermission(activity, Manifest.permission.POST_NOTIFICATIONS, showRationale, rationaleId, 42002, oppl);
		}
	}
	
	public void handleRequestLocationPermissionResult(final Activity activity, int rationaleId, int requestCode, String[] permissions, int[] grantResults) {
	    // Results with other codes are ignored, so one activity callback can hand every result to
	    // both handlers.
	    if (requestCode == 42001) 
	    	handleRequestPermissionResult(activity, Manifest.permission.ACCESS_FINE_LOCATION, grantResults, rationaleId, onLocationPermissionListener);
	}

	public void handleRequestNotificationsPermissionResult(final Activity activity, int rationaleId, int requestCode, String[] permissions, int[] grantResults) {
		// Mirrors the version check in requestNotificationsPermission; on older devices no
		// listener was stored for 42002.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			if (requestCode == 42002)
		    	handleRequestPermissionResult(activity, Manifest.permission.POST_NOTIFICATIONS, grantResults, rationaleId, onNotificationPermissionListener);
	}
}
