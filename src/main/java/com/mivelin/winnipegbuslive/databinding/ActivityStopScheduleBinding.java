/*
 * Holds typed references to the stop-schedule screen's root ConstraintLayout and its thirteen
 * required child views. A caller either uses inflate, which builds the tree from
 * R.layout.activity_stop_schedule and passes it to bind, or calls bind on a tree it already has.
 * bind looks up each child id in a fixed order and then either returns a fully filled instance or
 * throws. Because the constructor is private and only bind calls it, no field of a constructed
 * binding is ever null, and no field changes after construction.
 */
package com.mivelin.winnipegbuslive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.mivelin.winnipegbuslive.R;

public final class ActivityStopScheduleBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout adContainer;

  @NonNull
  public final ConstraintLayout linearLayout;

  /**
   * This class only holds the reference; nothing here forwards lifecycle calls to the map.
   */
  @NonNull
  public final MapView liteModeMap;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout mapViewContainer;

  @NonNull
  public final Toolbar schedToolbar;

  @NonNull
  public final TextView scheduleNotice;

  @NonNull
  public final TextView stopSchedKey;

  @NonNull
  public final TextView stopSchedName;

  @NonNull
  public final TableLayout table;

  /**
   * A second Toolbar, separate from schedToolbar; bind fails unless both ids are present.
   */
  @NonNull
  public final Toolbar toolbar;

  private ActivityStopScheduleBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout adContainer, @NonNull ConstraintLayout linearLayout,
      @NonNull MapView liteModeMap, @NonNull LinearLayout loading,
      @NonNull ProgressBar loadingProgress, @NonNull TextView loadingText,
      @NonNull LinearLayout mapViewContainer, @NonNull Toolbar schedToolbar,
      @NonNull TextView scheduleNotice, @NonNull TextView stopSchedKey,
      @NonNull TextView stopSchedName, @NonNull TableLayout table, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.linearLayout = linearLayout;
    this.liteModeMap = liteModeMap;
    this.loading = loading;
    this.loadingProgress = loadingProgress;
    this.loadingText = loadingText;
    this.mapViewContainer = mapViewContainer;
    this.schedToolbar = schedToolbar;
    this.scheduleNotice = scheduleNotice;
    this.stopSchedKey = stopSchedKey;
    this.stopSchedName = stopSchedName;
    this.table = table;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStopScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout params from a parent and stays
    // detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStopScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it. Attaching is done
    // separately below, so the returned root is always the inflated layout itself rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_stop_schedule, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStopScheduleBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // The lookups run in this fixed order, so only the first missing view is reported. For
    // example, if both loading and table are absent, the message names loading and table is never
    // searched.
    missingId: {
      id = R.id.ad_container;
      LinearLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.lite_mode_map;
      MapView liteModeMap = ViewBindings.findChildViewById(rootView, id);
      if (liteModeMap == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.mapViewContainer;
      LinearLayout mapViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapViewContainer == null) {
        break missingId;
      }

      id = R.id.schedToolbar;
      Toolbar schedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (schedToolbar == null) {
        break missingId;
      }

      id = R.id.schedule_notice;
      TextView scheduleNotice = ViewBindings.findChildViewById(rootView, id);
      if (scheduleNotice == null) {
        break missingId;
      }

      id = R.id.stopSchedKey;
      TextView stopSchedKey = ViewBindings.findChildViewById(rootView, id);
      if (stopSchedKey == null) {
        break missingId;
      }

      id = R.id.stopSchedName;
      TextView stopSchedName = ViewBindings.findChildViewById(rootView, id);
      if (stopSchedName == null) {
        break missingId;
      }

      id = R.id.table;
      TableLayout table = ViewBindings.findChildViewById(rootView, id);
      if (table == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout. Any other root type throws
      // ClassCastException here, even after all thirteen lookups succeeded.
      return new ActivityStopScheduleBinding((ConstraintLayout) rootView, adContainer, linearLayout,
          liteModeMap, loading, loadingProgress, loadingText, mapViewContainer, schedToolbar,
          scheduleNotice, stopSchedKey, stopSchedName, table, toolbar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message; for example, a failed map lookup reports
    // lite_mode_map.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
