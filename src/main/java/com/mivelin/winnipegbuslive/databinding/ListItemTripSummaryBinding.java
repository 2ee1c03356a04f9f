/*
 * Holds typed references to one trip-summary row: a ConstraintLayout root with three TextViews and
 * a symbols LinearLayout. Unlike the screen bindings, it offers only the three-argument inflate,
 * so every caller must state the parent and whether to attach. bind then resolves the four ids in
 * order and returns a complete binding or throws.
 */
package com.mivelin.winnipegbuslive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.mivelin.winnipegbuslive.R;

public final class ListItemTripSummaryBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView duration;

  /**
   * A container only; this class adds no children to it, so anything shown inside is added through
   * this reference.
   */
  @NonNull
  public final LinearLayout symbols;

  @NonNull
  public final TextView timeSpan;

  @NonNull
  public final TextView walkingTime;

  private ListItemTripSummaryBinding(@NonNull ConstraintLayout rootView, @NonNull TextView duration,
      @NonNull LinearLayout symbols, @NonNull TextView timeSpan, @NonNull TextView walkingTime) {
    this.rootView = rootView;
    this.duration = duration;
    this.symbols = symbols;
    this.timeSpan = timeSpan;
    this.walkingTime = walkingTime;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemTripSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attaching false gives the row the parent's layout params without
    // adding it. The row is added only when attachToParent is true, which then requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.list_item_trip_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemTripSummaryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // The order is duration, symbols, timeSpan, walkingTime. If symbols and walkingTime are both
    // absent, only symbols is reported.
    missingId: {
      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.symbols;
      LinearLayout symbols = ViewBindings.findChildViewById(rootView, id);
      if (symbols == null) {
        break missingId;
      }

      id = R.id.timeSpan;
      TextView timeSpan = ViewBindings.findChildViewById(rootView, id);
      if (timeSpan == null) {
        break missingId;
      }

      id = R.id.walkingTime;
      TextView walkingTime = ViewBindings.findChildViewById(rootView, id);
      if (walkingTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root is not a ConstraintLayout.
      return new ListItemTripSummaryBinding((ConstraintLayout) rootView, duration, symbols,
          timeSpan, walkingTime);
    }
    // Reached only through a break, with id holding the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
