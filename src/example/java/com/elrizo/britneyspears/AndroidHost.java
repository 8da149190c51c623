/*
 * Stands in for the Android system under Robolectric so that the app's services actually run. The
 * constructor creates one real AudioCacheService and registers its binder, so any bindService for
 * that component gets this instance. runUntil then alternates between idling the main looper and
 * running each started intent, either on that bound instance or on a fresh IntentService, until
 * the caller's condition holds. stop ends the bound service once the activities using it are gone.
 */
package com.elrizo.britneyspears;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which does not run services by itself: each
 * service the app starts runs its intent on a real instance, and AudioCacheService is bound to
 * one real instance that also takes the intents started for it.
 */
final class AndroidHost {
    /**
     * Robolectric's shadow application records the started services and hands out the binder
     * registered below.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    AndroidHost() {
        // The same binder goes to every later bind of AudioCacheService, so all clients share this
        // one instance.
        IBinder binder = cacheService.onBind(new Intent());
        application.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), binder);
    }

    /**
     * Ends the bound service, so that its receivers don't outlive this host.
     */
    void stop() {
        cacheService.onDestroy();
    }

    /**
     * Runs the main looper and the started services until the condition holds or the time is up.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idling first delivers posted work, local broadcasts included, before looking for the
            // services that work started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = application.getNextStartedService();
            if (intent != null) {
                run(intent);
                // Pending starts are drained before the condition is checked, so the condition
                // sees their effects.
                continue;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            // The timeout is checked only once no start is pending; the 20 ms sleep lets
            // background threads make progress.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private void run(Intent intent) throws Exception {
        // The intent must name its component, because the service class is looked up by that name.
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (serviceClass == AudioCacheService.class) {
            // Robolectric lists a bind among the started intents too: only a start has an action
            if (intent.getAction() != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else {
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().handleIntent();
        }
    }
}
