/*
 * Stands in for Android in Robolectric tests. The constructor clears static state left from
 * earlier tests and records every local broadcast for the listed actions. run() drains the queue
 * of started services and routes each intent to a running instance, a new IntentService, or the
 * returned list. bindable() registers binders in the static bindIntents set, which run() consults
 * so bind requests are not mistaken for starts. idle() and await() advance the main looper, where
 * broadcasts and AsyncTask results are delivered.
 */
package com.dratatec.mcdavomusicas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: runs each service the app started, as Android would,
 * and collects the app's local broadcasts.
 */
final class ServiceRunner {
    /**
     * Intents are appended in delivery order, and only while the main looper is idled.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Robolectric lists bindService intents among the started ones: they start nothing.
     */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    ServiceRunner(String... actions) {
        // Each test is a new process: statics of the last one must not answer its broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // The set is static, so entries from bindable() calls in earlier tests must be cleared
        // here.
        bindIntents.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A broadcast with no categories still matches this filter. The DEFAULT category also lets
        // intents carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Started intents of the classes in running go to those instances; an IntentService gets a new
     * instance and is waited for. Returns the intents of other classes.
     */
    List<Intent> run(Map<Class<?>, Service> running) throws Exception {
        List<Intent> others = new ArrayList<>();
        // Each round takes one started intent, and skipped bind intents count too. More than 20
        // rounds is treated as services that keep starting each other.
        for (int round = 0; round < 20; ++round) {
            // Idling first lets posted work and broadcasts start services before the queue is
            // read.
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null)
                return others;
            // FilterComparison compares action, data, type, component and categories but not
            // extras. Any intent that looks like one registered in bindable() is therefore
            // skipped.
            if (bindIntents.contains(new Intent.FilterComparison(intent)))
                continue;
            Class<?> type;
            try {
                // The component's class name picks the handler. A class that is not on the test
                // classpath becomes Object, so its intent ends up in others.
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException ex) {
                type = Object.class;
            }
            if (running.containsKey(type)) {
                running.get(type).onStartCommand(intent, 0, 1);
            } else if (android.app.IntentService.class.isAssignableFrom(type)) {
                // Its own worker thread handles the intent, then it stops itself.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                service.onStartCommand(intent, 0, 1);
                // This waits, for at most about 5 s, until the service has stopped itself after
                // its worker has handled the intent.
                await(() -> shadowOf(service).isStoppedBySelf());
            } else {
                others.add(intent);
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * A created service whose binder the app's bindService calls get, as Android would hand it.
     */
    static <T extends Service> T bindable(Class<T> type, String... actions) {
        Context context = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        // With no actions, a single intent with a null action and only the component is
        // registered.
        for (String action : actions.length > 0 ? actions : new String[] { null }) {
            Intent intent = new Intent(action, null, context, type);
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    static void idle() {
        // Runs every task queued on the main looper, including LocalBroadcastManager deliveries
        // and AsyncTask completions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For work on AsyncTask's own threads.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop makes up to 500 checks of 10 ms each, about 5 s in all, and idles every time so
        // results posted to the main thread can arrive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    Intent last(String action) {
        // The search runs from the newest broadcast back and returns null when no broadcast has
        // that action.
        for (int i = broadcasts.size() - 1; i >= 0; --i)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        return null;
    }
}
