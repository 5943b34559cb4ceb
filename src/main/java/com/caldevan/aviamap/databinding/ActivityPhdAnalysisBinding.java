/*
 * Binds the activity_phd_analysis layout to typed fields. inflate builds the view tree, and bind
 * looks up each required child by id, so every field of a constructed binding is non-null. bind
 * checks the ten children in a fixed order and stops at the first one missing. That missing child
 * becomes a NullPointerException that names its id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.ClearableEditText;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.phdsurvey.ParticipationDataView;

public final class ActivityPhdAnalysisBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the view it is given to ConstraintLayout,
   * so the layout root must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClearMap;

  @NonNull
  public final ImageButton btnHelp;

  @NonNull
  public final ImageButton btnUpdate;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView listParticipations;

  @NonNull
  public final ParticipationDataView participationDataView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtParticipationsCount;

  @NonNull
  public final ClearableEditText txtSearch;

  /**
   * Private, because bind is the only place that creates a binding, and it does so only after
   * every lookup has succeeded.
   */
  private ActivityPhdAnalysisBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClearMap, @NonNull ImageButton btnHelp,
      @NonNull ImageButton btnUpdate, @NonNull Guideline guideline,
      @NonNull RecyclerView listParticipations,
      @NonNull ParticipationDataView participationDataView, @NonNull ProgressBar progressBar,
      @NonNull Toolbar toolbar, @NonNull TextView txtParticipationsCount,
      @NonNull ClearableEditText txtSearch) {
    this.rootView = rootView;
    this.btnClearMap = btnClearMap;
    this.btnHelp = btnHelp;
    this.btnUpdate = btnUpdate;
    this.guideline = guideline;
    this.listParticipations = listParticipations;
    this.participationDataView = participationDataView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.txtParticipationsCount = txtParticipationsCount;
    this.txtSearch = txtSearch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhdAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhdAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it while attachToRoot stays false.
    // Attaching is then done by hand, which requires parent to be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_phd_analysis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhdAnalysisBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below instead of
    // returning.
    missingId: {
      id = R.id.btn_clearMap;
      ImageButton btnClearMap = ViewBindings.findChildViewById(rootView, id);
      if (btnClearMap == null) {
        break missingId;
      }

      id = R.id.btn_help;
      ImageButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btn_update;
      ImageButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.list_participations;
      RecyclerView listParticipations = ViewBindings.findChildViewById(rootView, id);
      if (listParticipations == null) {
        break missingId;
      }

      id = R.id.participationDataView;
      ParticipationDataView participationDataView = ViewBindings.findChildViewById(rootView, id);
      if (participationDataView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txt_participationsCount;
      TextView txtParticipationsCount = ViewBindings.findChildViewById(rootView, id);
      if (txtParticipationsCount == null) {
        break missingId;
      }

      id = R.id.txt_search;
      ClearableEditText txtSearch = ViewBindings.findChildViewById(rootView, id);
      if (txtSearch == null) {
        break missingId;
      }

      // A root of any other type fails this cast with ClassCastException, not with the
      // missing-view error.
      return new ActivityPhdAnalysisBinding((ConstraintLayout) rootView, btnClearMap, btnHelp,
          btnUpdate, guideline, listParticipations, participationDataView, progressBar, toolbar,
          txtParticipationsCount, txtSearch);
    }
    // For example, if btn_update is absent, id still holds R.id.btn_update and the message ends
    // with that view's full resource name. Views later in the order are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
