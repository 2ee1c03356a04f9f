/*
 * Holds typed references to the trip-planner layout's root ConstraintLayout, five TextViews and
 * the tripsRv RecyclerView. inflate builds the tree from R.layout.activity_trip_planner and passes
 * it to bind. bind checks the six ids in a fixed order and returns a complete binding, or throws
 * an exception naming the first absent id. The binding holds no other state.
 */
package com.mivelin.winnipegbuslive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.mivelin.winnipegbuslive.R;

public final class ActivityTripPlannerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView from;

  @NonNull
  public final TextView fromEntry;

  @NonNull
  public final TextView leaveText;

  @NonNull
  public final TextView to;

  @NonNull
  public final TextView toEntry;

  /**
   * Only the reference is kept; this class sets no adapter or layout manager on the list.
   */
  @NonNull
  public final RecyclerView tripsRv;

  private ActivityTripPlannerBinding(@NonNull ConstraintLayout rootView, @NonNull TextView from,
      @NonNull TextView fromEntry, @NonNull TextView leaveText, @NonNull TextView to,
      @NonNull TextView toEntry, @NonNull RecyclerView tripsRv) {
    this.rootView = rootView;
    this.from = from;
    this.fromEntry = fromEntry;
    this.leaveText = leaveText;
    this.to = to;
    this.toEntry = toEntry;
    this.tripsRv = tripsRv;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTripPlannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTripPlannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout params; attaching is decided separately so that the
    // return value is always the inflated root.
    View root = inflater.inflate(R.layout.activity_trip_planner, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTripPlannerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // For example, if fromEntry is missing, id still holds R.id.fromEntry at the break, and
    // leaveText, to, toEntry and trips_rv are never looked up.
    missingId: {
      id = R.id.from;
      TextView from = ViewBindings.findChildViewById(rootView, id);
      if (from == null) {
        break missingId;
      }

      id = R.id.fromEntry;
      TextView fromEntry = ViewBindings.findChildViewById(rootView, id);
      if (fromEntry == null) {
        break missingId;
      }

      id = R.id.leaveText;
      TextView leaveText = ViewBindings.findChildViewById(rootView, id);
      if (leaveText == null) {
        break missingId;
      }

      id = R.id.to;
      TextView to = ViewBindings.findChildViewById(rootView, id);
      if (to == null) {
        break missingId;
      }

      id = R.id.toEntry;
      TextView toEntry = ViewBindings.findChildViewById(rootView, id);
      if (toEntry == null) {
        break missingId;
      }

      id = R.id.trips_rv;
      RecyclerView tripsRv = ViewBindings.findChildViewById(rootView, id);
      if (tripsRv == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new ActivityTripPlannerBinding((ConstraintLayout) rootView, from, fromEntry, leaveText,
          to, toEntry, tripsRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
