/*
 * Holds typed references to the trip-overview layout's root ConstraintLayout and its one required
 * child, the tripOverviewContainer LinearLayout. inflate builds the tree and hands it to bind.
 * bind either returns a binding with both references set or throws when the container id is
 * absent.
 */
package com.mivelin.winnipegbuslive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.mivelin.winnipegbuslive.R;

public final class ActivityTripOverviewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout tripOverviewContainer;

  private ActivityTripOverviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout tripOverviewContainer) {
    this.rootView = rootView;
    this.tripOverviewContainer = tripOverviewContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTripOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching leave the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTripOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; when attachToParent is true, parent must be non-null
    // or addView throws.
    View root = inflater.inflate(R.layout.activity_trip_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTripOverviewBinding bind(@NonNull View rootView) {
    int id = R.id.tripOverviewContainer;
    LinearLayout tripOverviewContainer = ViewBindings.findChildViewById(rootView, id);
    if (tripOverviewContainer == null) {
      // With only one view to check, the failure is thrown inline rather than through a labelled
      // break, and it still names the resource in full.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
    return new ActivityTripOverviewBinding((ConstraintLayout) rootView, tripOverviewContainer);
  }
}
