/*
 * Holds direct references to a terrain control panel: a color legend, three text buttons, an auto
 * indicator view, an altitude slider and its status label. Both inflate overloads build
 * R.layout.view_terrain_control and hand its root to bind(). bind() resolves all seven children by
 * id in a fixed order and stops at the first one absent with a NullPointerException naming it. The
 * constructor runs only after every lookup succeeds, so every public field of a returned instance
 * is non-null.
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

import co.melvetro.ot.graphics.legend.ColorLegendView;

import com.google.android.material.slider.Slider;
import com.caldevan.aviamap.R;

public final class ViewTerrainControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The color legend
   */
  @NonNull
  public final ColorLegendView colorLegend;

  @NonNull
  public final TextView pbAuto;

  /**
   * The indicator of auto alt
   */
  @NonNull
  public final View pbAutoIndicator;

  @NonNull
  public final TextView pbHigher;

  @NonNull
  public final TextView pbLower;

  /**
   * The slider for altitude adjustment
   */
  @NonNull
  public final Slider sbAlt;

  /**
   * The status label of alt adjustment
   */
  @NonNull
  public final TextView txtAlt;

  private ViewTerrainControlBinding(@NonNull LinearLayout rootView,
      @NonNull ColorLegendView colorLegend, @NonNull TextView pbAuto, @NonNull View pbAutoIndicator,
      @NonNull TextView pbHigher, @NonNull TextView pbLower, @NonNull Slider sbAlt,
      @NonNull TextView txtAlt) {
    this.rootView = rootView;
    this.colorLegend = colorLegend;
    this.pbAuto = pbAuto;
    this.pbAutoIndicator = pbAutoIndicator;
    this.pbHigher = pbHigher;
    this.pbLower = pbLower;
    this.sbAlt = sbAlt;
    this.txtAlt = txtAlt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTerrainControlBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater ignores the root's layout_ attributes, so the caller must give
    // layout params when adding the view later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTerrainControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but not attaching gives the root params that fit parent; attaching
    // happens on the next line, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_terrain_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTerrainControlBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the shared error path below,
    // carrying the last id tried.
    missingId: {
      // The color legend
      id = R.id.colorLegend;
      ColorLegendView colorLegend = ViewBindings.findChildViewById(rootView, id);
      if (colorLegend == null) {
        break missingId;
      }

      id = R.id.pbAuto;
      TextView pbAuto = ViewBindings.findChildViewById(rootView, id);
      if (pbAuto == null) {
        break missingId;
      }

      // The indicator of auto alt
      id = R.id.pbAutoIndicator;
      View pbAutoIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pbAutoIndicator == null) {
        break missingId;
      }

      id = R.id.pbHigher;
      TextView pbHigher = ViewBindings.findChildViewById(rootView, id);
      if (pbHigher == null) {
        break missingId;
      }

      id = R.id.pbLower;
      TextView pbLower = ViewBindings.findChildViewById(rootView, id);
      if (pbLower == null) {
        break missingId;
      }

      // The slider for altitude adjustment
      id = R.id.sbAlt;
      // The lookup is generic, so the cast to Slider happens at this assignment; a view of another
      // type under this id throws ClassCastException rather than giving null.
      Slider sbAlt = ViewBindings.findChildViewById(rootView, id);
      if (sbAlt == null) {
        break missingId;
      }

      // The status label of alt adjustment
      id = R.id.txtAlt;
      TextView txtAlt = ViewBindings.findChildViewById(rootView, id);
      if (txtAlt == null) {
        break missingId;
      }

      // The root cast needs the layout root to be a LinearLayout, matching the type getRoot()
      // returns.
      return new ViewTerrainControlBinding((LinearLayout) rootView, colorLegend, pbAuto,
          pbAutoIndicator, pbHigher, pbLower, sbAlt, txtAlt);
    }
    // Only reached after a break, so id always holds the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
