/*
 * Shows the user's favourite bus stops in a list backed by FavoriteListAdapter, with a manual
 * refresh button, pull-to-refresh, an add button and a context-built options menu. Every menu
 * action writes through Preferences and then reloads the adapter, or calls refresh(), which also
 * switches between the list and the empty-state message. The AppFragment hooks drive the
 * lifecycle: onShow reloads and resumes the periodic refresh model, while onHidden pauses it and
 * records the time. preserveView later compares that time against the session timeout. The network
 * warning banner is shown or hidden on show and on network changes.
 */
package com.lorvavex.singbus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.FavoriteListAdapter;
import com.lorvavex.singbus.dialogs.LegendDialog;
import com.lorvavex.singbus.dialogs.PopupOptionDialog;
import com.lorvavex.singbus.dialogs.SelectBusStopDialog;
import com.lorvavex.singbus.dialogs.SortBusStopsDialog;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.PopupOption;
import com.lorvavex.singbus.domain.models.BusTimingRefreshModel;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NetworkHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.views.TextViewWithImages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoritesFragment extends AppFragment {

  /**
   * Minimum time in milliseconds that the refreshing indicator stays up, so a fast refresh does
   * not just flash.
   */
  public static final long REFRESH_ANIMATION_DELAY = 1000L;

  private ListView favoriteListView;
  private TextViewWithImages noFavoriteMessage;
  private FavoriteListAdapter adapter;
  private BusTimingRefreshModel refreshModel;
  private ImageButton refreshButton;
  private SwipeRefreshLayout refreshLayout;
  private ImageButton addButton;
  private ImageButton moreButton;
  /**
   * Elapsed realtime when the screen was last hidden or marked by updatePreserveView; zero means
   * there is no view state to preserve.
   */
  private long lastViewTime;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created once per fragment instance and kept across view recreation; onShow resumes it and
    // onHidden pauses it.
    refreshModel = new BusTimingRefreshModel(getActivity());
    adapter = null;
    lastViewTime = 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, final Bundle savedInstanceState) {
    Logger.debug("FRAG: %s: onCreateView()", this.getClass().getName());
    View view = inflater.inflate(R.layout.fragment_favorites, group, false);
    // The fragment must be hosted by SingBusActivity, since the menu and home-screen actions call
    // its navigation methods.
    final SingBusActivity activity = (SingBusActivity)this.getActivity();

    ImageButton menuButton = view.findViewById(R.id.menu_button);
    menuButton.setOnClickListener((View v) -> {
      activity.openNavigationMenu();
    });
    
    this.refreshLayout = view.findViewById(R.id.refresh_layout);
    this.refreshButton = view.findViewById(R.id.refresh_button);
    this.noFavoriteMessage = view.findViewById(R.id.no_favorite_message);
    this.favoriteListView = view.findViewById(R.id.favorite_list);
    this.addButton = view.findViewById(R.id.add_button);
    this.moreButton = view.findViewById(R.id.more_button);
    // A new adapter is built for every created view; refresh() and the menu actions depend on it,
    // so they are only valid after onCreateView.
    adapter = new FavoriteListAdapter(this, this.favoriteListView, false);
    this.favoriteListView.setAdapter(adapter);

    refreshButton.setOnClickListener((View v) -> {
      long startTime = new Date().getTime();
      // Clickability is restored both when the half-second spin ends and when the refresh callback
      // completes, whichever runs later.
      refreshButton.setClickable(false);
      // Spins one full turn about the button's centre.
      RotateAnimation refreshRotateAnimation = new RotateAnimation(0, 360,
          refreshButton.getWidth() / 2, 
          refreshButton.getHeight() / 2);
      refreshRotateAnimation .setDuration(500);
      refreshRotateAnimation .setRepeatCount(0);
      refreshRotateAnimation .setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
          refreshButton.setClickable(true);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
      });
      refreshButton.startAnimation(refreshRotateAnimation);
      refreshLayout.setRefreshing(true);

      // Pads short refreshes up to REFRESH_ANIMATION_DELAY; for example, a refresh finishing after
      // 300 ms posts the reset 700 ms later, so the indicator shows for about one second.
      adapter.refreshAll(() -> {
        long elapsedTime = new Date().getTime() - startTime;
        if (elapsedTime < REFRESH_ANIMATION_DELAY) {
          // A Handler built with no arguments uses the looper of the calling thread, so the reset
          // is posted there.
          new Handler().postDelayed(() -> {
            refreshLayout.setRefreshing(false); 
            refreshButton.setClickable(true);
          }, REFRESH_ANIMATION_DELAY - elapsedTime);
        } else {
          refreshLayout.setRefreshing(false); 
          refreshButton.setClickable(true);
        }
      });
    });
    this.addButton.setOnClickListener((View v) -> {
      if (this.isDuplicatedClick()) {
        return;
      }
      SelectBusStopDialog dialog = new SelectBusStopDialog(this.getContext(), (BusStop selectedBusStop) -> {
        // Selecting a stop that is already a favourite does nothing.
        Favorite favorite = Preferences.getFavorite(this.getContext(), selectedBusStop.getBusStopId());
        if (favorite == null) {
          favorite = new Favorite();
          favorite.setTitle(selectedBusStop.getTitle());
          favorite.setBusStopID(selectedBusStop.getBusStopId());
          Preferences.addFavorite(this.getContext(), favorite);
          // Uses refresh rather than a plain reload because the first favourite must switch the
          // screen out of its empty state.
          refresh();
        }
      }, false);
      dialog.show();
    });
    this.moreButton.setOnClickListener((View v) -> {
      if (this.isDuplicatedClick()) {
        return;
      }
      List<PopupOption> options = new ArrayList<>();
      // A one-element array lets the option lambdas dismiss a dialog that is constructed before
      // they are; the options list is filled after construction but before show().
      final PopupOptionDialog[] optionsDialog = new PopupOptionDialog[1];
      optionsDialog[0] = new PopupOptionDialog(this.getContext(), options, null);

      String favoriteBusStops = Preferences.getFavoriteBusStopsAsString(this.getContext());
      // List-related options are offered only when at least one favourite exists.
      if (! favoriteBusStops.isEmpty()) {
        options.add(new PopupOption(this.getString(R.string.menu_add_favorite), R.mipmap.add_green, () -> {
          SelectBusStopDialog dialog = new SelectBusStopDialog(this.getContext(), (BusStop selectedBusStop) -> {
            Favorite favorite = Preferences.getFavorite(this.getContext(), selectedBusStop.getBusStopId());
            if (favorite == null) {
              favorite = new Favorite();
              favorite.setTitle(selectedBusStop.getTitle());
              favorite.setBusStopID(selectedBusStop.getBusStopId());
              Preferences.addFavorite(this.getContext(), favorite);
              // A plain reload is enough here because this option exists only when the list is
              // already non-empty.
              adapter.reload();
            }
          }, false);
          dialog.show();
          optionsDialog[0].dismiss();
        }));
        // Each expansion mode is offered only when the adapter reports it would change the current
        // state.
        if (adapter.isFirstExpandedOnlyApplicable()) {
          options.add(new PopupOption(this.getString(R.string.menu_expand_first_favorite), R.mipmap.button_expand_first, () -> {
            Preferences.setAutoExpandFavorites(this.getContext(), "first");
            // Clearing lastViewTime makes preserveView() false, so the new expansion mode applies
            // from a fresh state.
            resetView();
            // The reload runs after resetView so that the adapter sees preserveView() as false.
            adapter.reload();
            optionsDialog[0].dismiss();
          }));
        }
        if (adapter.isAllExpandedApplicable()) {
          options.add(new PopupOption(this.getString(R.string.menu_expand_all_favorites), R.mipmap.button_expand_all, () -> {
            Preferences.setAutoExpandFavorites(this.getContext(), "all");
            resetView();
            adapter.reload();
            optionsDialog[0].dismiss();
          }));
        }
        if (adapter.isAllCollapsedApplicable()) {
          options.add(new PopupOption(this.getString(R.string.menu_collapse_all_favorites), R.mipmap.button_collapse_all, () -> {
            Preferences.setAutoExpandFavorites(this.getContext(), "none");
            resetView();
            adapter.reload();
            optionsDialog[0].dismiss();
          }));
        }
        options.add(new PopupOption(this.getString(R.string.menu_sort_favorites), R.mipmap.sort, () -> {
          // Dismissed before the sort dialog opens; both sort setters call refresh so the list
          // reorders at once.
          optionsDialog[0].dismiss();
          new SortBusStopsDialog(this.getContext(), new SortBusStopsDialog.SortBusStopsListener() {
            public String getSortOrder() {
              return Preferences.getFavoritesSortBy(FavoritesFragment.this.getContext());
            }
            public String getCustomSortOrder() {
              return Preferences.getFavoritesCustomOrder(FavoritesFragment.this.getContext());
            }
            public List<BusStop> getOrderedBusStops() {
              return Preferences.getOrderedFavoriteBusStops(FavoritesFragment.this.getContext(), true);
            }
            public void setSortOrder(String sortOrder) {
              Preferences.setFavoritesSortBy(FavoritesFragment.this.getContext(), sortOrder);
              refresh();
            }
            public void setCustomSortOrder(String order) {
              Preferences.setFavouritesCustomOrder(FavoritesFragment.this.getContext(), order);
              refresh();
            }
          }).show();
        }));
        options.add(new PopupOption(this.getString(R.string.menu_legend), R.mipmap.button_legend, () -> {
          new LegendDialog(this.getContext()).show();
          optionsDialog[0].dismiss();
        }));
      }

      // Offered only while another screen is the startup screen; the navigation menu is rebuilt to
      // reflect the change.
      if (! "favorites".equals(Preferences.getStartupScreen(this.getContext()))) {
        options.add(new PopupOption(this.getString(R.string.menu_set_as_home_screen), R.mipmap.button_home, () -> {
          Preferences.setStartupScreen(this.getContext(), "favorites");
          activity.buildNavigationMenu();
          SnackbarHelper.show(this.getActivity(), this.getString(R.string.msg_favorites_set_as_home_screen));
          optionsDialog[0].dismiss();
        }));
      }

      // Cancel is appended last, so it is always present even when no favourites exist.
      options.add(new PopupOption(this.getContext().getString(R.string.action_cancel), -1, () -> {
        optionsDialog[0].dismiss();        
      }));

      optionsDialog[0].show();
    });
    this.refreshLayout.setColorSchemeResources(R.color.green);
    // The layout has already started its indicator when this runs, so a rejected duplicate must
    // stop it explicitly. The refresh button is hidden for the duration of a pull refresh.
    this.refreshLayout.setOnRefreshListener(() -> {
      if (this.isDuplicatedClick()) {
        refreshLayout.setRefreshing(false);
        return;
      }
      long startTime = new Date().getTime();
      this.refreshButton.setVisibility(View.INVISIBLE);
      adapter.refreshAll(() -> {
        long elapsedTime = new Date().getTime() - startTime;
        if (elapsedTime < REFRESH_ANIMATION_DELAY) {
          new Handler().postDelayed(() -> {
            refreshLayout.setRefreshing(false); 
            refreshButton.setVisibility(View.VISIBLE);
          }, REFRESH_ANIMATION_DELAY - elapsedTime);
        } else {
          refreshLayout.setRefreshing(false); 
          refreshButton.setVisibility(View.VISIBLE);
        }
      });
    });
    // Sets the initial empty or non-empty visibility; the add and more buttons are toggled only by
    // refresh(), which onShow calls.
    this.noFavoriteMessage.setVisibility(View.GONE);
    List<BusStop> savedBusStops = Preferences.getOrderedFavoriteBusStops(activity, false);
    if (savedBusStops.isEmpty()) {
      refreshLayout.setVisibility(View.GONE);
      refreshButton.setVisibility(View.GONE);
      noFavoriteMessage.setVisibility(View.VISIBLE);
    } else {
      refreshLayout.setVisibility(View.VISIBLE);
      refreshButton.setVisibility(View.VISIBLE);
      noFavoriteMessage.setVisibility(View.GONE);
    }

    // Tapping the network warning opens the system wireless settings.
    view.findViewById(R.id.warning_message).setOnClickListener((View v) -> {
      activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    });
    return view;
  }

  /**
   * Reloads the adapter, then re-reads the favourites and swaps the list, refresh button and more
   * button against the empty message and add button.
   */
  public void refresh() {
    adapter.reload();
    List<BusStop> savedBusStops = Preferences.getOrderedFavoriteBusStops(this.getActivity(), false);
    if (savedBusStops.isEmpty()) {
      refreshLayout.setVisibility(View.GONE);
      refreshButton.setVisibility(View.GONE);
      noFavoriteMessage.setVisibility(View.VISIBLE);
      addButton.setVisibility(View.VISIBLE);
      moreButton.setVisibility(View.GONE);
    } else {
      refreshLayout.setVisibility(View.VISIBLE);
      refreshButton.setVisibility(View.VISIBLE);
      noFavoriteMessage.setVisibility(View.GONE);
      addButton.setVisibility(View.GONE);
      moreButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onShow() {
    Logger.debug("#: invoked.");
    super.onShow();
    this.refresh();
    // The model calls back with a full adapter refresh each time it fires, until onHidden pauses
    // it.
    this.refreshModel.resume(() -> {
      adapter.refreshAll();
    });

    View view = this.getView();
    if (view != null) {
      // The banner is visible only while no network is available.
      view.findViewById(R.id.warning_message).setVisibility(
          NetworkHelper.isNetworkAvailable(this.getContext()) ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  protected void onHidden() {
    Logger.debug("#: invoked.");
    refreshModel.pause();
    super.onHidden();
    // Recorded after the model is paused; preserveView measures the session timeout from this
    // time.
    lastViewTime = SystemClock.elapsedRealtime();
  }

  @Override
  protected void onNetworkConfigChanged(boolean available) {
    Logger.debug("#: invoked..");
    View view = this.getView();
    if (view != null) {
      // The banner follows the receiver's stored network state, while the passed flag decides only
      // whether to reload.
      view.findViewById(R.id.warning_message).setVisibility(
          NetworkBroadcastReceiver.isNetworkAvailable() ? View.GONE : View.VISIBLE);
      if (available) {
        refresh();
        }
    }
  }

  public boolean preserveView() {
    // Requires a recorded time newer than the session timeout; for example, with 30 minutes the
    // limit is 30 * 60 * 1000 = 1,800,000 ms, and the 1000L operand makes the final product long.
    boolean result = lastViewTime != 0 && (SystemClock.elapsedRealtime() - lastViewTime) < (Configurations.getSessionTimeoutInMinutes() * 60 * 1000L);
    Logger.debug("#: last view: %s, preserve: %s", this.lastViewTime, result);
    return result;
  }

  public void resetView() {
    // Forces the next preserveView() call to return false until the screen is hidden again or
    // updatePreserveView is called.
    lastViewTime = 0;
  }

  /**
   * This screen offers sorting from its more-options menu, which is rebuilt on every tap, so it has
   * no sort button to show or hide.
   */
  public void refreshSortButton() {
  }

  public void updatePreserveView() {
    // Starts a new preservation window from now, as if the screen had just been hidden.
    lastViewTime = SystemClock.elapsedRealtime();
  }
}
