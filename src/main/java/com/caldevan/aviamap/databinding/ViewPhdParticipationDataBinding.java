/*
 * Binds the view_phd_participation_data layout, whose root is a LinearLayout, to typed fields for
 * its thirteen required children. inflate creates the view tree and hands it to bind. bind looks
 * up each child by id in a fixed order and builds the binding only when all are found. The first
 * absent child ends the search with a NullPointerException naming its id. The fields expose the
 * text views, the containers, the line view and the routeAnalyis view.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.phdsurvey.RouteAnalysisView;

public final class ViewPhdParticipationDataBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. bind casts its argument to LinearLayout, so the layout root
   * must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout ctParticipationData;

  @NonNull
  public final LinearLayout ctRoutes;

  /**
   * Typed only as View, so any view class in the layout satisfies the lookup.
   */
  @NonNull
  public final View line;

  @NonNull
  public final RouteAnalysisView routeAnalyis;

  @NonNull
  public final TextView txtAip;

  @NonNull
  public final TextView txtAipHead;

  @NonNull
  public final TextView txtApp;

  @NonNull
  public final TextView txtAppHead;

  @NonNull
  public final TextView txtDate;

  @NonNull
  public final TextView txtDateHead;

  @NonNull
  public final TextView txtNoContact;

  @NonNull
  public final TextView txtNoParticipationSelected;

  @NonNull
  public final TextView txtTitle;

  /**
   * Private, because only bind constructs a binding, and only after all thirteen lookups returned
   * non-null.
   */
  private ViewPhdParticipationDataBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout ctParticipationData, @NonNull LinearLayout ctRoutes,
      @NonNull View line, @NonNull RouteAnalysisView routeAnalyis, @NonNull TextView txtAip,
      @NonNull TextView txtAipHead, @NonNull TextView txtApp, @NonNull TextView txtAppHead,
      @NonNull TextView txtDate, @NonNull TextView txtDateHead, @NonNull TextView txtNoContact,
      @NonNull TextView txtNoParticipationSelected, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.ctParticipationData = ctParticipationData;
    this.ctRoutes = ctRoutes;
    this.line = line;
    this.routeAnalyis = routeAnalyis;
    this.txtAip = txtAip;
    this.txtAipHead = txtAipHead;
    this.txtApp = txtApp;
    this.txtAppHead = txtAppHead;
    this.txtDate = txtDate;
    this.txtDateHead = txtDateHead;
    this.txtNoContact = txtNoContact;
    this.txtNoParticipationSelected = txtNoParticipationSelected;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPhdParticipationDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPhdParticipationDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. attachToRoot is false and the view is added by
    // hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_phd_participation_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPhdParticipationDataBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of this labelled block. The block ends in a return, so the error
    // path is reached only through a break.
    missingId: {
      id = R.id.ct_participationData;
      ConstraintLayout ctParticipationData = ViewBindings.findChildViewById(rootView, id);
      if (ctParticipationData == null) {
        break missingId;
      }

      id = R.id.ct_routes;
      LinearLayout ctRoutes = ViewBindings.findChildViewById(rootView, id);
      if (ctRoutes == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.routeAnalyis;
      RouteAnalysisView routeAnalyis = ViewBindings.findChildViewById(rootView, id);
      if (routeAnalyis == null) {
        break missingId;
      }

      id = R.id.txt_aip;
      TextView txtAip = ViewBindings.findChildViewById(rootView, id);
      if (txtAip == null) {
        break missingId;
      }

      id = R.id.txt_aipHead;
      TextView txtAipHead = ViewBindings.findChildViewById(rootView, id);
      if (txtAipHead == null) {
        break missingId;
      }

      id = R.id.txt_app;
      TextView txtApp = ViewBindings.findChildViewById(rootView, id);
      if (txtApp == null) {
        break missingId;
      }

      id = R.id.txt_appHead;
      TextView txtAppHead = ViewBindings.findChildViewById(rootView, id);
      if (txtAppHead == null) {
        break missingId;
      }

      id = R.id.txt_date;
      TextView txtDate = ViewBindings.findChildViewById(rootView, id);
      if (txtDate == null) {
        break missingId;
      }

      id = R.id.txt_dateHead;
      TextView txtDateHead = ViewBindings.findChildViewById(rootView, id);
      if (txtDateHead == null) {
        break missingId;
      }

      id = R.id.txt_noContact;
      TextView txtNoContact = ViewBindings.findChildViewById(rootView, id);
      if (txtNoContact == null) {
        break missingId;
      }

      id = R.id.txt_noParticipationSelected;
      // For example, if txt_noParticipationSelected is absent, the search stops here and txt_title
      // is never looked up. The exception then names txt_noParticipationSelected.
      TextView txtNoParticipationSelected = ViewBindings.findChildViewById(rootView, id);
      if (txtNoParticipationSelected == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // A root of any other type fails this cast with ClassCastException rather than with the
      // missing-view error.
      return new ViewPhdParticipationDataBinding((LinearLayout) rootView, ctParticipationData,
          ctRoutes, line, routeAnalyis, txtAip, txtAipHead, txtApp, txtAppHead, txtDate, txtDateHead,
          txtNoContact, txtNoParticipationSelected, txtTitle);
    }
    // getResourceName gives the full resource name of the missing id, so the message identifies
    // the view beyond its bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
