package com.lorvavex.singbus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.ColorScheme;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.NavigationMenuItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.DBHelper;
import com.lorvavex.singbus.util.GoogleDriveHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.TaskHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * The host's part, shared by the start command and the tests: stand-in servers, a location fix,
 * launching SingBusActivity as the launcher or an intent does, running the main looper while
 * network and database work completes, and the taps, gestures and checks the tests share.
 */
public final class Harness {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Harness() { }

    /**
     * Each test on a phone the app was just installed on (a new preference database, no network
     * time, Drive client, history or location requests kept from another test), in touch mode;
     * the activities it started are finished after it. Use as {@code @Rule}.
     */
    public static final class NewInstall extends ExternalResource {
        @Override
        protected void before() {
            reset();
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        }

        @Override
        protected void after() {
            Collections.reverse(started);
            for (ActivityController<?> controller : started) {
                controller.close();
            }
            started.clear();
            reset();
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        }
    }

    /** Forgets what the app keeps for the process, as a new install would, and deletes its preferences. */
    public static void reset() {
        SQLiteDatabase preferences = ReflectionHelpers.getStaticField(DBHelper.class, "preferenceDatabase");
        if (preferences != null) {
            preferences.close();
            ReflectionHelpers.setStaticField(DBHelper.class, "preferenceDatabase", null);
        }
        app().deleteDatabase(app().getString(R.string.db_name_pref));
        setNetworkTime(null);
        NavigationHistory.clear();
        ReflectionHelpers.setStaticField(GoogleDriveHelper.class, "drive", null);
        ReflectionHelpers.setStaticField(GoogleDriveHelper.class, "listener", null);
        GoogleDriveHelper.disconnect();
        ColorScheme.setColorScheme(null);
        ReflectionHelpers.setStaticField(NetworkBroadcastReceiver.class, "callback", null);
        for (String requester : new String[] {LocationHelper.REQUESTER_APP, LocationHelper.REQUESTER_BUS_ARRIVAL,
                LocationHelper.REQUESTER_DESTINATION_TRACKER, LocationHelper.REQUESTER_JOURNEY_TRACKER}) {
            LocationHelper.stopLocationUpdates(app(), requester);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String string(int id) {
        return app().getString(id);
    }

    /** The launcher's intent, or the given action with string extras (key, value, ...). */
    public static Intent intent(String action, String... extras) {
        Intent intent = action == null
                ? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                : new Intent(action).setClass(app(), SingBusActivity.class);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Starts the app with the intent and lets its start-up work (time calibration, first requests) end. */
    public static ActivityController<SingBusActivity> launch(Intent intent) {
        StandInServers.startAll();
        ActivityController<SingBusActivity> controller = start(SingBusActivity.class, intent);
        finishTasks();
        settle(1000);
        return controller;
    }

    /** Starts one of the app's activities with the intent the app sent for it. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        settle(300);
        return controller;
    }

    /** Waits until the background tasks the app queued so far (TaskHelper runs them in order) have ended. */
    public static void finishTasks() {
        boolean[] done = {false};
        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run() {
            }

            @Override
            public void afterRun() {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0], 10000);
    }

    /** Delivers an intent as the system does to the running singleTop activity: paused, new intent, resumed. */
    public static void newIntent(ActivityController<?> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
        settle(1000);
    }

    /** Grants location and gives the platform location manager a fix, as a device would. */
    public static void setLocation(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setLocationEnabled(true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadow.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(location);
        }
    }

    /** The device moves and gets a fix there once the given time since the last one has passed. */
    public static void moveTo(double latitude, double longitude, long afterMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        setLocation(latitude, longitude);
        settle(1000);
    }

    /** The app's clock as an SNTP calibration that found the given local time leaves it; null: none made. */
    public static void setNetworkTime(LocalDateTime time) {
        long adjustment = time == null ? 0 : time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - new Date().getTime();
        ReflectionHelpers.setStaticField(TimeHelper.class, "sntpTimeAdjustment", adjustment);
        ReflectionHelpers.setStaticField(TimeHelper.class, "sntpTimeCalibrated", time != null);
    }

    /** Runs the main looper for about the given time while background threads do their work. */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > timeoutMillis) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            settle(50);
        }
    }

    /** Runs the assertion until it holds, while the app works, for up to 15 s. */
    public static void eventually(Runnable assertion) {
        for (long waited = 0; ; waited += 100) {
            try {
                assertion.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (waited > 15000) {
                    throw e;
                }
            }
            settle(100);
        }
    }

    /**
     * Runs the app for the given time, drawing the window every 50 ms as the device does: the
     * drawer's slide advances only when it is drawn.
     */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 50) {
            settle(50);
            root.draw(canvas);
        }
    }

    /** Opens the drawer and taps the entry with the given title. */
    public static void openFromDrawer(SingBusActivity activity, String title) {
        activity.openNavigationMenu();
        frames(activity, 500);
        ListView menu = activity.findViewById(R.id.navigation_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((NavigationMenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                // Rows below the fold are not laid out here: the row is taken as the adapter makes it.
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.panel).performClick();
                frames(activity, 500);
                settle(1000);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** The texts of the text views shown under the given view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first shown text view under root with the given text, or null. */
    public static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root: the nearest view that takes the tap gets the click. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + texts(root), view);
        while (!view.isClickable() && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Clicks the view and lets the app do what the click started. */
    public static void tap(View view) {
        view.performClick();
        finishTasks();
        settle(500);
    }

    /** Taps the link with the given text in a text view built by RichTextHelper. */
    public static void clickLink(TextView view, String linkText) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + linkText + " in " + text);
    }

    /** Touches the view through its window: a tap (0, 0) or a fling by dx, dy pixels. */
    public static void touch(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + Math.min(view.getHeight() / 2f, 40);
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(1500);
    }

    /**
     * A finger pulls the list down far enough to refresh. The layout starts the refresh when its
     * spinner's move into place ends, which a drawn frame reports and this host does not: it is
     * reported here as that frame would.
     */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        assertTrue(layout.isRefreshing());
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }

    /** Searches the open stop picker for a stop and picks it. */
    public static void pick(String title) {
        EditText keywords = dialog().findViewById(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText(title);
        settle(1000);
        click(dialog().findViewById(R.id.search_result), title);
    }

    /** The latest dialog's window. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static GoogleMap map(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        settle(100);
        return map[0];
    }

    public static boolean isSelectedTab(View tab) {
        return tab.getBackground().getConstantState()
                == tab.getContext().getDrawable(R.drawable.background_tab_selected).getConstantState();
    }

    /** Makes the stop a favourite with the given title, showing the given services (none: all). */
    public static void favourite(String busStopId, String title, String... services) {
        Favorite favorite = new Favorite();
        favorite.setBusStopID(busStopId);
        favorite.setTitle(title);
        Preferences.addFavorite(app(), favorite);
        if (services.length > 0) {
            Preferences.setFavoriteBusStopServiceNumbers(app(), busStopId, Arrays.asList(services));
        }
    }

    /** The posted notification with the given title, or null. */
    public static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A service of the app, handed the intents the app starts it with as the system would. */
    public static final class Started<T extends Service> {
        private final Class<T> type;
        private ServiceController<T> controller;
        private int startId;

        public Started(Class<T> type) {
            this.type = type;
            controller = Robolectric.buildService(type).create();
        }

        public T get() {
            return controller.get();
        }

        public void start(Intent intent) {
            controller.get().onStartCommand(intent, 0, ++startId);
        }

        /** Hands over the intents the app sent (to a new instance once it stopped itself) and lets it work. */
        public void deliver() {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        controller = Robolectric.buildService(type).create();
                    }
                    start(intent);
                }
            }
            settle(1500);
        }

        /** Sends a notification action's intent, as a tap does. */
        public void send(PendingIntent intent) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            deliver();
        }
    }

    /**
     * An HTTP proxy that the app's arrival requests go through while it is installed. It passes
     * them on to the stand-in and keeps each answer with its time, or answers with its own body, a
     * status, or a dropped connection.
     */
    public static final class Relay extends ProxySelector {
        private final HttpServer server;
        private final ProxySelector before = ProxySelector.getDefault();
        final List<String> answers = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        /** 200 answers, 0 drops the connection, any other is sent as the status. */
        volatile int status = 200;
        /** Sent instead of the stand-in's answer when set. */
        volatile String body;

        public Relay() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
            ProxySelector.setDefault(this);
        }

        public void remove() {
            ProxySelector.setDefault(before);
            server.stop(0);
        }

        @Override
        public List<Proxy> select(URI uri) {
            boolean arrivals = "http".equals(uri.getScheme()) && uri.getPath().contains("BusArrival");
            return List.of(arrivals ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException ex) {
        }

        private void handle(HttpExchange exchange) throws IOException {
            if (status != 200) {
                if (status != 0) {
                    exchange.sendResponseHeaders(status, -1);
                }
                exchange.close();
                return;
            }
            String answer = body;
            if (answer == null) {
                HttpURLConnection stand = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                stand.setRequestProperty("AccountKey", exchange.getRequestHeaders().getFirst("AccountKey"));
                try (InputStream in = stand.getInputStream()) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            times.add(System.currentTimeMillis());
            answers.add(answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        /** Minutes to each bus of the last answer (for the given stop), by service. */
        Map<String, List<Long>> lastAnswer(String... stopId) throws Exception {
            int last = answers.size() - 1;
            while (stopId.length > 0 && !new JSONObject(answers.get(last)).getString("BusStopCode").equals(stopId[0])) {
                last--;
            }
            Map<String, List<Long>> answer = new HashMap<>();
            JSONArray services = new JSONObject(answers.get(last)).getJSONArray("Services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                List<Long> minutes = new ArrayList<>();
                for (String bus : new String[] {"NextBus", "NextBus2", "NextBus3"}) {
                    String at = service.getJSONObject(bus).getString("EstimatedArrival");
                    if (!at.isEmpty()) {
                        minutes.add((OffsetDateTime.parse(at).toInstant().toEpochMilli() - times.get(last)) / 60000);
                    }
                }
                answer.put(service.getString("ServiceNo"), minutes);
            }
            return answer;
        }
    }

    /**
     * An answer for stop 14141 with service 2's buses in the given minutes (and a half): the first
     * on its way at Teluk Gate, the others not yet left (scheduled), none wheelchair accessible.
     */
    public static String answer(int... minutes) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(8));
        StringBuilder service = new StringBuilder("{\"ServiceNo\":\"2\",\"Operator\":\"SBST\"");
        for (int i = 0; i < 3; i++) {
            String at = i < minutes.length ? format.format(now.plusSeconds(minutes[i] * 60L + 30)) : "";
            service.append(",\"NextBus").append(i == 0 ? "" : String.valueOf(i + 1)).append("\":{\"OriginCode\":\"62009\",")
                    .append("\"DestinationCode\":\"47009\",\"EstimatedArrival\":\"").append(at).append("\",")
                    .append(i == 0 ? "\"Latitude\":\"1.293\",\"Longitude\":\"103.859\"" : "\"Latitude\":\"0.0\",\"Longitude\":\"0.0\"")
                    .append(",\"VisitNumber\":\"1\",\"Load\":\"LSD\",\"Feature\":\"\",\"Type\":\"DD\",\"Monitored\":")
                    .append(i == 0 ? 1 : 0).append("}");
        }
        return "{\"BusStopCode\":\"14141\",\"Services\":[" + service + "}]}";
    }
}
