package com.aldezo.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldezo.main.activities.ActivityStart;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Common test support: the stand-in server on 127.0.0.1, the app started from its launcher, and a
 * way to run the app's pending work (main looper, its worker threads and AsyncTasks, the services
 * it started) until it is quiet.
 */
public final class TestApp {

    /** Longest time one idle() may take. */
    private static final long IDLE_LIMIT_MS = 15000;

    /**
     * App classes whose static state (singletons, caches, busy flags) outlives a Robolectric test,
     * and Material's snackbar queue, which would hold an earlier test's snackbar as the one shown.
     */
    private static final String[] STATIC_STATE = {
            "com.google.android.material.snackbar.SnackbarManager",
            "com.aldezo.main.api.ApiClient",
            "com.aldezo.main.prefs.AppPreferences",
            "com.aldezo.main.database.ContentDatabaseHelper",
            "com.aldezo.main.services.AlertAllIntentService",
            "com.aldezo.main.services.UpdateIntentService",
            "com.aldezo.main.services.TipLineUploadService",
            "com.aldezo.main.services.location.LocationManagerService",
            "com.aldezo.main.services.location.GeofenceSyncService",
    };

    private static AppServer server;
    /**
     * The screen last brought up by start(). It is closed only once a newer screen is up and this
     * one is finishing.
     */
    private static ActivityController<? extends Activity> current;
    /**
     * Keyed by class name, so a second start of a running service reaches the same instance, as on
     * a device.
     */
    private static final Map<String, ServiceController<? extends Service>> runningServices =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    private static final List<Intent> startedServices = new ArrayList<Intent>();
    /**
     * The id of the newest start sent to each service. An IntentService counts as done only once
     * it stops itself with this id.
     */
    private static final Map<String, Integer> lastStartIds = new LinkedHashMap<String, Integer>();
    /**
     * Shared by all services and only ever incremented, so every start id differs from the ones
     * before it.
     */
    private static int startId;
    /**
     * Threads already in app code when startServer() ran. busyAppThreads() skips them, so a
     * leftover thread cannot hold idle() to its limit.
     */
    private static final Set<Thread> staleThreads = new HashSet<Thread>();
    /**
     * Caches isMainCode() per full class name, because the lookup runs for every stack frame on
     * every poll.
     */
    private static final Map<String, Boolean> mainCode = new HashMap<String, Boolean>();

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts stubs/server with a fresh seed on 127.0.0.1 and points the app's phone_home_url
     * preference at it; also drops the app's static state left by an earlier test.
     */
    public static AppServer startServer() {
        // Runs before anything touches the app's singletons, so this test's preferences and launch
        // start without an earlier test's objects.
        resetStaticState();
        staleThreads.clear();
        // The snapshot is taken now, so only threads already in app code at this point are treated
        // as stale.
        staleThreads.addAll(busyAppThreads());
        // The system creates the manifest's content providers before the app runs; Robolectric
        // does not, and Picasso takes its context from its provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // These refer to the previous test's application, so they are dropped before this test
        // starts anything.
        current = null;
        runningServices.clear();
        lastStartIds.clear();
        startedServices.clear();
        try {
            server = AppServer.fromDefaultSeed().start(0);
        } catch (IOException e) {
            // Unchecked, so a @Before method that calls this needs no throws clause.
            throw new IllegalStateException(e);
        }
        // commit() writes synchronously, so the URL is stored before launch() reads it.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("phone_home_url", server.getPhoneHomeUrl()).commit();
        return server;
    }

    public static void stopServer() {
        // The null check lets @After call this even when startServer() failed or was never called.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Launches the activity the manifest names as launcher, as the home screen would, and lets
     * the start-up lookup finish (server URL, API key and server settings stored).
     */
    public static ActivityController<ActivityStart> launch() {
        // setPackage limits the lookup to this app, so no other launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        // A copy of the MAIN/LAUNCHER intent with the component set, plus NEW_TASK, which is what
        // a home screen sends.
        Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return TestApp.<ActivityStart>start(intent);
    }

    /**
     * After launch(): types into the sign-in screen's fields, taps its button and runs the work
     * until quiet; returns the Intent of the screen it started (null if none, e.g. on an error).
     */
    public static Intent signIn(String email, String password) {
        type(R.id.editTextEmail, email);
        type(R.id.editTextPassword, password);
        tap(R.id.btnLogin);
        // getNextStartedActivity() is a queue. Any earlier start that was not taken off it is
        // returned here instead.
        return nextStartedActivity();
    }

    /** Builds the activity for the intent and brings it to the resumed, visible state, then idles. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        // An intent without a component is resolved through the package manager. If nothing
        // matches, resolveActivity returns null and this line throws.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) load(name);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // As the system does once the next screen is up, a screen that has finished is destroyed,
        // and its window with it: a snackbar left on it stops being the one shown, so the next
        // snackbar is not queued behind it (where only a weak reference holds it).
        if (current != null && current.get().isFinishing()) {
            current.close();
        }
        // Set only after the old screen is closed, so current() never returns a destroyed screen.
        current = controller;
        // Lets the screen's start-up work (posted messages, worker threads, started services)
        // finish before the caller reads any view.
        idle();
        return controller;
    }

    /** The activity last brought up by start() or launch(). */
    public static Activity current() {
        // Null until the first start() after startServer().
        return current == null ? null : current.get();
    }

    /**
     * The view with this id on the screen in front: in the newest resumed fragment of the current
     * activity that has it (a fragment on its way out may still hold views with the same ids),
     * else anywhere in the activity.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> V find(int id) {
        Activity activity = current();
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            // getFragments() lists fragments in the order they were added, so walking from the end
            // checks the newest first.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                // A fragment being removed may still hold its views during the transition.
                // Skipping it keeps the old screen's view with the same id from being found.
                if (fragment.isResumed() && !fragment.isRemoving() && fragment.getView() != null
                        && fragment.getView().findViewById(id) != null) {
                    return (V) fragment.getView().findViewById(id);
                }
            }
        }
        // Throws when no screen has been started. Returns null when no view has this id, and
        // type()/tap() then fail on it.
        return (V) activity.findViewById(id);
    }

    /** Types the text into the EditText with this id (see find). */
    public static void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Taps the view with this id (see find) and idles. */
    public static void tap(int id) {
        // performClick() runs the listener synchronously; idle() then runs whatever the listener
        // posted or started.
        find(id).performClick();
        idle();
    }

    /**
     * The texts the user sees: every shown TextView (buttons, snackbars; an empty field's hint) of
     * the current activity's window, then of the latest dialog while it is showing.
     */
    public static List<String> shownTexts() {
        List<String> texts = new ArrayList<String>();
        if (current() != null) {
            collectTexts(current().getWindow().getDecorView(), texts);
        }
        // Only the newest dialog is read. An older dialog still showing beneath it is not listed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown() is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // A field with no text shows its hint, so the hint is what the user reads.
            if (text.length() == 0 && ((TextView) view).getHint() != null) {
                text = ((TextView) view).getHint();
            }
            // A view with neither text nor hint adds nothing, so the list never holds empty
            // strings.
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        // Each call removes the intent it returns, so call it once for every start you expect.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Every service Intent the app started (and idle() ran) since startServer(), in order. */
    public static List<Intent> startedServices() {
        // A copy, so a list already returned does not change during later idles.
        return new ArrayList<Intent>(startedServices);
    }

    /**
     * Runs the app's pending work until quiet: the main looper's due messages, the worker threads
     * running app code (executors, AsyncTasks, IntentService threads) and the services the app
     * started, created and started the way the system would (an IntentService that stopped itself
     * is destroyed). Bounded by IDLE_LIMIT_MS.
     */
    public static void idle() {
        // Wall-clock time, since worker threads run in real time while the main looper's clock
        // stands still.
        long end = System.currentTimeMillis() + IDLE_LIMIT_MS;
        int quietRounds = 0;
        // Needs three quiet rounds in a row, 10 ms apart. A single quiet pass can fall between a
        // worker finishing and the message it posts.
        while (quietRounds < 3 && System.currentTimeMillis() < end) {
            // idle() runs only messages that are already due. Delayed ones wait until a test
            // advances the clock.
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = runStartedServices();
            // The looper is checked again after services ran, because starting a service can post
            // more messages.
            if (worked || appThreadsBusy() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietRounds = 0;
            } else {
                quietRounds++;
            }
            if (quietRounds < 3) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns at once without
                    // waiting for quiet.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static boolean runStartedServices() {
        boolean worked = false;
        Intent intent;
        // Robolectric only records service starts, so each one is created and started here in the
        // order it was started.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startedServices.add(intent);
            // A service intent must name its component; the class name keys runningServices and
            // lastStartIds.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = runningServices.get(name);
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) load(name);
                // create() runs only for a service that is not running. Later intents for it reach
                // only onStartCommand.
                controller = Robolectric.buildService(type, intent).create();
                runningServices.put(name, controller);
            }
            // Stored before the start. If two intents are queued (ids 4 and 5), stopSelf(4) after
            // the first no longer matches, and the service is kept.
            lastStartIds.put(name, ++startId);
            // Flags of 0 mark a first delivery, not a redelivery or a retry.
            controller.withIntent(intent).startCommand(0, startId);
            worked = true;
        }
        // An IntentService stops itself with the id of its last intent once that intent is
        // handled; the system then destroys it. Other services stay until they are stopped.
        for (String name : new ArrayList<String>(runningServices.keySet())) {
            Service service = runningServices.get(name).get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(name) && !appThreadsBusy()) {
                runningServices.remove(name).destroy();
                worked = true;
            } else if (service instanceof IntentService) {
                // Counting this as work stops idle() from treating the round as quiet.
                worked = true; // its worker thread has not finished the last intent yet
            }
        }
        return worked;
    }

    /**
     * True while a thread other than this one runs app code (or a Tasks continuation). Threads
     * already doing so when startServer() ran are left over from an earlier test and ignored.
     */
    private static boolean appThreadsBusy() {
        return !busyAppThreads().isEmpty();
    }

    private static Set<Thread> busyAppThreads() {
        Set<Thread> busy = new HashSet<Thread>();
        Thread self = Thread.currentThread();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // This thread runs the test itself, so it is never counted as busy.
            if (entry.getKey() == self || staleThreads.contains(entry.getKey())) {
                continue;
            }
            // A thread just started, or a pool worker woken for a task, is about to run app code.
            Thread.State state = entry.getKey().getState();
            boolean running = state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED;
            if (running && entry.getValue().length == 0) {
                busy.add(entry.getKey());
            }
            for (StackTraceElement frame : entry.getValue()) {
                String cls = frame.getClassName();
                if ((cls.startsWith("com.aldezo.main.") && isMainCode(cls)) || cls.startsWith("com.google.android.gms.tasks.")
                        || (running && cls.equals("java.util.concurrent.ThreadPoolExecutor"))) {
                    busy.add(entry.getKey());
                    break;
                }
            }
        }
        return busy;
    }

    /** The app's own classes, not the tests' (which live in the same packages). */
    private static boolean isMainCode(String className) {
        Boolean main = mainCode.get(className);
        if (main == null) {
            // Inner and anonymous classes share their outer class file, e.g.
            // com.aldezo.main.TestApp$1 is looked up as com/aldezo/main/TestApp.class.
            int inner = className.indexOf('$');
            String outer = inner < 0 ? className : className.substring(0, inner);
            java.net.URL url = TestApp.class.getClassLoader().getResource(outer.replace('.', '/') + ".class");
            // A class file found under test-classes is test code. A class with no file found
            // counts as app code.
            main = url == null || !url.toString().contains("test-classes");
            mainCode.put(className, main);
        }
        return main;
    }

    private static Class<?> load(String name) {
        try {
            // Uses the loader of this class, the same one that loads the app's classes in this
            // test.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Unchecked, so start() and runStartedServices() need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Sets the static, non-final fields of the listed app classes back to null / false / 0. */
    private static void resetStaticState() {
        for (String name : STATIC_STATE) {
            Class<?> type;
            try {
                // Class.forName runs the static initialiser if the class has not run it yet.
                // Values it gave to non-final fields are then cleared below.
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                // A listed class that is not on the classpath is skipped.
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static final fields cannot be set through reflection, so they are left alone.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Class<?> t = field.getType();
                    // Only boolean, int, long and reference fields are reset. Fields of other
                    // primitive types keep their values.
                    if (t == boolean.class) field.setBoolean(null, false);
                    else if (t == int.class) field.setInt(null, 0);
                    else if (t == long.class) field.setLong(null, 0L);
                    else if (!t.isPrimitive()) field.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
