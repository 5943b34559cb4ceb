/*
 * Binds the views of the dialog_download_status layout. Its root is a RelativeLayout holding two
 * ProgressBars (overall and task), TextViews for overall data, overall files, status, task
 * filename and task speed, and the oTDownloadsWifiOnly CheckBox. Inflate builds the tree and
 * passes its root to bind, which finds all eight children by ID before calling the private
 * constructor, so a constructed binding never holds a null view. Callers update progress and text
 * through the public fields.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class DialogDownloadStatusBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView oTDownloadsOverallData;

  @NonNull
  public final TextView oTDownloadsOverallFiles;

  @NonNull
  public final ProgressBar oTDownloadsOverallProgressbar;

  @NonNull
  public final TextView oTDownloadsStatus;

  @NonNull
  public final TextView oTDownloadsTaskFilename;

  @NonNull
  public final ProgressBar oTDownloadsTaskProgressbar;

  @NonNull
  public final TextView oTDownloadsTaskSpeed;

  @NonNull
  public final CheckBox oTDownloadsWifiOnly;

  /**
   * Only bind calls this, after confirming each argument is non-null.
   */
  private DialogDownloadStatusBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView oTDownloadsOverallData, @NonNull TextView oTDownloadsOverallFiles,
      @NonNull ProgressBar oTDownloadsOverallProgressbar, @NonNull TextView oTDownloadsStatus,
      @NonNull TextView oTDownloadsTaskFilename, @NonNull ProgressBar oTDownloadsTaskProgressbar,
      @NonNull TextView oTDownloadsTaskSpeed, @NonNull CheckBox oTDownloadsWifiOnly) {
    this.rootView = rootView;
    this.oTDownloadsOverallData = oTDownloadsOverallData;
    this.oTDownloadsOverallFiles = oTDownloadsOverallFiles;
    this.oTDownloadsOverallProgressbar = oTDownloadsOverallProgressbar;
    this.oTDownloadsStatus = oTDownloadsStatus;
    this.oTDownloadsTaskFilename = oTDownloadsTaskFilename;
    this.oTDownloadsTaskProgressbar = oTDownloadsTaskProgressbar;
    this.oTDownloadsTaskSpeed = oTDownloadsTaskSpeed;
    this.oTDownloadsWifiOnly = oTDownloadsWifiOnly;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no parent, and the root is left detached.
   */
  @NonNull
  public static DialogDownloadStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // AttachToRoot is false here so the returned view is the layout root that bind casts, not
    // parent; parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_download_status, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadStatusBinding bind(@NonNull View rootView) {
    // Keeps the last ID tried, which after a break identifies the missing view for the error
    // message.
    int id;
    missingId: {
      id = R.id.oT_downloads_overall_data;
      // Each lookup searches below rootView, and any null exits the labelled block. For example,
      // with oT_downloads_overall_data and oT_downloads_overall_files present but
      // oT_downloads_overall_progressbar absent, id stays at the progressbar ID and the remaining
      // five IDs are never checked.
      TextView oTDownloadsOverallData = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsOverallData == null) {
        break missingId;
      }

      id = R.id.oT_downloads_overall_files;
      TextView oTDownloadsOverallFiles = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsOverallFiles == null) {
        break missingId;
      }

      id = R.id.oT_downloads_overall_progressbar;
      ProgressBar oTDownloadsOverallProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsOverallProgressbar == null) {
        break missingId;
      }

      id = R.id.oT_downloads_status;
      TextView oTDownloadsStatus = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsStatus == null) {
        break missingId;
      }

      id = R.id.oT_downloads_task_filename;
      TextView oTDownloadsTaskFilename = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsTaskFilename == null) {
        break missingId;
      }

      id = R.id.oT_downloads_task_progressbar;
      ProgressBar oTDownloadsTaskProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsTaskProgressbar == null) {
        break missingId;
      }

      id = R.id.oT_downloads_task_speed;
      TextView oTDownloadsTaskSpeed = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsTaskSpeed == null) {
        break missingId;
      }

      id = R.id.oT_downloads_wifi_only;
      CheckBox oTDownloadsWifiOnly = ViewBindings.findChildViewById(rootView, id);
      if (oTDownloadsWifiOnly == null) {
        break missingId;
      }

      // Only reached once all eight lookups succeed; the cast requires the passed root to be a
      // RelativeLayout.
      return new DialogDownloadStatusBinding((RelativeLayout) rootView, oTDownloadsOverallData,
          oTDownloadsOverallFiles, oTDownloadsOverallProgressbar, oTDownloadsStatus,
          oTDownloadsTaskFilename, oTDownloadsTaskProgressbar, oTDownloadsTaskSpeed,
          oTDownloadsWifiOnly);
    }
    // GetResourceName gives the ID's full resource name, so the NullPointerException names the
    // absent view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
