/*
 * Tracks whether a fragment's screen is currently shown and turns resume, pause and external show
 * and hide calls into the onShow and onHidden hooks, firing each one only on a real change of
 * state. Nothing is dispatched until onActivityCreated has run. The visible flag is kept across
 * recreation through the saved state bundle. Subclasses also get network-change forwarding and a
 * shared guard that debounces rapid clicks.
 */
package com.lorvavex.singbus.fragments;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.lorvavex.singbus.domain.Configurations;

public class AppFragment extends Fragment {

  /**
   * True between an onShow and the following onHidden; restored from saved state.
   */
  private boolean visible = false;
  /**
   * Set once in onActivityCreated; until then show, hide and network changes are ignored so hooks
   * never run before the view exists.
   */
  private boolean viewCreated = false;
  /**
   * Elapsed-realtime timestamp of the last click that was let through; zero before any click.
   */
  private long lastClickTime = 0;

  /**
   * Fires onHidden only on a visible-to-hidden transition, so repeated calls are harmless.
   */
  public void hide() {
    if (viewCreated && visible) {
      visible = false;
      onHidden();
    }
  }

  public void show() {
    if (viewCreated && (! visible)) {
      visible = true;
      onShow();
    }
  }

  /**
   * Forwards network changes only after the view exists, whatever the visible state.
   */
  public void networkConfigChanged(boolean available) {
    if (viewCreated) {
      onNetworkConfigChanged(available);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("visible", visible);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      visible = savedInstanceState.getBoolean("visible");
    }
    // Marks the view as ready only after any saved visible flag has been restored.
    viewCreated = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fragment hidden through a fragment transaction stays hidden on resume, so show is skipped.
    if (!isHidden()) {
      show();
    }
  }

  @Override
  public void onPause() {
    // Hides before the superclass pause so that subclass onHidden work runs while the fragment is
    // still resumed.
    if (!isHidden()) {
      hide();
    }
    super.onPause();
  }

  /**
   * Returns true for a click that lands within the configured interval after the last accepted
   * one. Rejected clicks do not move the timestamp. For example, with a 500 ms interval, a click
   * 300 ms after an accepted one is rejected, and a click 600 ms after it is accepted and restarts
   * the window.
   */
  protected boolean isDuplicatedClick() {
    boolean result = false;
    if ((SystemClock.elapsedRealtime() - lastClickTime) < Configurations.getDuplicatedClickIntervalInMilliseconds()) {
      result = true;
    } else {
      lastClickTime = SystemClock.elapsedRealtime();
    }
    return result;
  }

  protected void onHidden() {}
  protected void onShow() {}
  protected void onNetworkConfigChanged(boolean available) {}
}
