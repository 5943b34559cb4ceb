/*
 * Binds the views of the GNSS status layout into typed, final fields so callers can reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * methods, which always end by handing the new root to bind, or passes an already inflated root
 * straight to bind. bind finds each child by its resource id and wraps each of the six container
 * views in its own ViewGnssSatstatusBinding. It builds the object only once every view has been
 * found, and otherwise throws with the name of the first missing id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ActivityGnssstatusBinding implements ViewBinding {
  /**
   * The same view that getRoot returns. The cast in bind requires the layout's root to be a
   * LinearLayout, or bind throws ClassCastException even after every lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The container fields hold nested bindings rather than raw views, so the children of each
   * container are reached through them, for example gnssGpsContainer followed by one of that
   * binding's own fields.
   */
  @NonNull
  public final ViewGnssSatstatusBinding gnssBeidouContainer;

  @NonNull
  public final ViewGnssSatstatusBinding gnssGalileoContainer;

  @NonNull
  public final TextView gnssGeneralstatus;

  @NonNull
  public final ViewGnssSatstatusBinding gnssGlonassContainer;

  @NonNull
  public final ViewGnssSatstatusBinding gnssGpsContainer;

  /**
   * These group status text views are separate views from the container of the same suffix; bind
   * looks up each one on its own by its own id.
   */
  @NonNull
  public final TextView gnssGroupStatusBeidou;

  @NonNull
  public final TextView gnssGroupStatusGalileo;

  @NonNull
  public final TextView gnssGroupStatusGlonass;

  @NonNull
  public final TextView gnssGroupStatusGps;

  @NonNull
  public final TextView gnssGroupStatusQzss;

  @NonNull
  public final TextView gnssGroupStatusSbas;

  /**
   * The lastfix text views are plain TextViews with no nested binding; like every other field,
   * bind has already checked that each one exists.
   */
  @NonNull
  public final TextView gnssLastfixAlt;

  @NonNull
  public final TextView gnssLastfixLat;

  @NonNull
  public final TextView gnssLastfixLng;

  @NonNull
  public final TextView gnssLastfixSatcount;

  @NonNull
  public final TextView gnssLastfixSpeed;

  @NonNull
  public final TextView gnssLastfixStdPosition;

  @NonNull
  public final TextView gnssLastfixTime;

  @NonNull
  public final TextView gnssLastfixWgs84Geoid;

  @NonNull
  public final ViewGnssSatstatusBinding gnssQzssContainer;

  @NonNull
  public final ViewGnssSatstatusBinding gnssSbasContainer;

  /**
   * The constructor is private, so bind is the only way to create an instance, and it calls the
   * constructor only after every lookup has returned a non-null view.
   */
  private ActivityGnssstatusBinding(@NonNull LinearLayout rootView,
      @NonNull ViewGnssSatstatusBinding gnssBeidouContainer,
      @NonNull ViewGnssSatstatusBinding gnssGalileoContainer, @NonNull TextView gnssGeneralstatus,
      @NonNull ViewGnssSatstatusBinding gnssGlonassContainer,
      @NonNull ViewGnssSatstatusBinding gnssGpsContainer, @NonNull TextView gnssGroupStatusBeidou,
      @NonNull TextView gnssGroupStatusGalileo, @NonNull TextView gnssGroupStatusGlonass,
      @NonNull TextView gnssGroupStatusGps, @NonNull TextView gnssGroupStatusQzss,
      @NonNull TextView gnssGroupStatusSbas, @NonNull TextView gnssLastfixAlt,
      @NonNull TextView gnssLastfixLat, @NonNull TextView gnssLastfixLng,
      @NonNull TextView gnssLastfixSatcount, @NonNull TextView gnssLastfixSpeed,
      @NonNull TextView gnssLastfixStdPosition, @NonNull TextView gnssLastfixTime,
      @NonNull TextView gnssLastfixWgs84Geoid,
      @NonNull ViewGnssSatstatusBinding gnssQzssContainer,
      @NonNull ViewGnssSatstatusBinding gnssSbasContainer) {
    this.rootView = rootView;
    this.gnssBeidouContainer = gnssBeidouContainer;
    this.gnssGalileoContainer = gnssGalileoContainer;
    this.gnssGeneralstatus = gnssGeneralstatus;
    this.gnssGlonassContainer = gnssGlonassContainer;
    this.gnssGpsContainer = gnssGpsContainer;
    this.gnssGroupStatusBeidou = gnssGroupStatusBeidou;
    this.gnssGroupStatusGalileo = gnssGroupStatusGalileo;
    this.gnssGroupStatusGlonass = gnssGroupStatusGlonass;
    this.gnssGroupStatusGps = gnssGroupStatusGps;
    this.gnssGroupStatusQzss = gnssGroupStatusQzss;
    this.gnssGroupStatusSbas = gnssGroupStatusSbas;
    this.gnssLastfixAlt = gnssLastfixAlt;
    this.gnssLastfixLat = gnssLastfixLat;
    this.gnssLastfixLng = gnssLastfixLng;
    this.gnssLastfixSatcount = gnssLastfixSatcount;
    this.gnssLastfixSpeed = gnssLastfixSpeed;
    this.gnssLastfixStdPosition = gnssLastfixStdPosition;
    this.gnssLastfixTime = gnssLastfixTime;
    this.gnssLastfixWgs84Geoid = gnssLastfixWgs84Geoid;
    this.gnssQzssContainer = gnssQzssContainer;
    this.gnssSbasContainer = gnssSbasContainer;
  }

  /**
   * This returns the LinearLayout that bind received, so it is the same object that inflate
   * created or that the caller passed in.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGnssstatusBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the layout is inflated standalone, and LayoutInflater
    // then does not apply the root's layout parameters against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGnssstatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag passed to the inflater is always false, so the inflater returns the layout's
    // own root rather than the parent. Attaching, when asked for, is done by the explicit addView
    // below.
    View root = inflater.inflate(R.layout.activity_gnssstatus, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this call throws a NullPointerException
      // before bind ever runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGnssstatusBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // Each step sets id before searching, so a break leaves the id of the first missing view in
    // id. The lookups run in a fixed order, so when several views are missing, only the first one
    // in this order is reported.
    missingId: {
      id = R.id.gnss_beidou_container;
      // findChildViewById searches the descendants of rootView for the id, and a null result
      // triggers the break above.
      View gnssBeidouContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssBeidouContainer == null) {
        break missingId;
      }
      // The nested bind runs at once, before any of the later ids are checked. A failure inside it
      // is not caught here and leaves this method directly.
      ViewGnssSatstatusBinding binding_gnssBeidouContainer = ViewGnssSatstatusBinding.bind(gnssBeidouContainer);

      id = R.id.gnss_galileo_container;
      View gnssGalileoContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssGalileoContainer == null) {
        break missingId;
      }
      ViewGnssSatstatusBinding binding_gnssGalileoContainer = ViewGnssSatstatusBinding.bind(gnssGalileoContainer);

      id = R.id.gnss_generalstatus;
      // The result is typed as TextView by inference. A view of another class under this id fails
      // with a ClassCastException, not with the missing-view message.
      TextView gnssGeneralstatus = ViewBindings.findChildViewById(rootView, id);
      if (gnssGeneralstatus == null) {
        break missingId;
      }

      id = R.id.gnss_glonass_container;
      View gnssGlonassContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssGlonassContainer == null) {
        break missingId;
      }
      ViewGnssSatstatusBinding binding_gnssGlonassContainer = ViewGnssSatstatusBinding.bind(gnssGlonassContainer);

      id = R.id.gnss_gps_container;
      View gnssGpsContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssGpsContainer == null) {
        break missingId;
      }
      ViewGnssSatstatusBinding binding_gnssGpsContainer = ViewGnssSatstatusBinding.bind(gnssGpsContainer);

      id = R.id.gnss_group_status_beidou;
      TextView gnssGroupStatusBeidou = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusBeidou == null) {
        break missingId;
      }

      id = R.id.gnss_group_status_galileo;
      TextView gnssGroupStatusGalileo = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusGalileo == null) {
        break missingId;
      }

      id = R.id.gnss_group_status_glonass;
      TextView gnssGroupStatusGlonass = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusGlonass == null) {
        break missingId;
      }

      id = R.id.gnss_group_status_gps;
      TextView gnssGroupStatusGps = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusGps == null) {
        break missingId;
      }

      id = R.id.gnss_group_status_qzss;
      TextView gnssGroupStatusQzss = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusQzss == null) {
        break missingId;
      }

      id = R.id.gnss_group_status_sbas;
      TextView gnssGroupStatusSbas = ViewBindings.findChildViewById(rootView, id);
      if (gnssGroupStatusSbas == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_alt;
      TextView gnssLastfixAlt = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixAlt == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_lat;
      TextView gnssLastfixLat = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixLat == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_lng;
      TextView gnssLastfixLng = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixLng == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_satcount;
      TextView gnssLastfixSatcount = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixSatcount == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_speed;
      TextView gnssLastfixSpeed = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixSpeed == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_std_position;
      TextView gnssLastfixStdPosition = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixStdPosition == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_time;
      TextView gnssLastfixTime = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixTime == null) {
        break missingId;
      }

      id = R.id.gnss_lastfix_wgs84_geoid;
      TextView gnssLastfixWgs84Geoid = ViewBindings.findChildViewById(rootView, id);
      if (gnssLastfixWgs84Geoid == null) {
        break missingId;
      }

      id = R.id.gnss_qzss_container;
      View gnssQzssContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssQzssContainer == null) {
        break missingId;
      }
      ViewGnssSatstatusBinding binding_gnssQzssContainer = ViewGnssSatstatusBinding.bind(gnssQzssContainer);

      id = R.id.gnss_sbas_container;
      View gnssSbasContainer = ViewBindings.findChildViewById(rootView, id);
      if (gnssSbasContainer == null) {
        break missingId;
      }
      ViewGnssSatstatusBinding binding_gnssSbasContainer = ViewGnssSatstatusBinding.bind(gnssSbasContainer);

      // This line is reached only when all twenty-one children were found. The cast is the last
      // check, on the class of the root itself.
      return new ActivityGnssstatusBinding((LinearLayout) rootView, binding_gnssBeidouContainer,
          binding_gnssGalileoContainer, gnssGeneralstatus, binding_gnssGlonassContainer,
          binding_gnssGpsContainer, gnssGroupStatusBeidou, gnssGroupStatusGalileo,
          gnssGroupStatusGlonass, gnssGroupStatusGps, gnssGroupStatusQzss, gnssGroupStatusSbas,
          gnssLastfixAlt, gnssLastfixLat, gnssLastfixLng, gnssLastfixSatcount, gnssLastfixSpeed,
          gnssLastfixStdPosition, gnssLastfixTime, gnssLastfixWgs84Geoid, binding_gnssQzssContainer,
          binding_gnssSbasContainer);
    }
    // This point is reached only through a break. getResourceName turns the int id into a readable
    // name in the package:type/name form, so the message names the view, not a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so a caller that wants to handle a
    // layout without one of these views has to catch that exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
