package com.selvavel.doaa_elmayet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for AudioCacheService under Robolectric: it creates the service, hands
 * it commands, creates each service that it starts and hands that its intent, runs AsyncTasks and
 * the main looper until all is quiet. Test code only.
 */
final class ServiceHost {

    static final String PREFIX = "com.selvavel.doaa_elmayet.";

    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final PausedExecutorService background = new PausedExecutorService();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
    final AudioCacheService service = controller.create().get();
    private int startId;

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * The command AudioCache.action.ACTION, the value in FILENAME for the cache actions and in
     * FROM_URI for the others.
     */
    static Intent intent(String action, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        return intent.putExtra(PREFIX + "extra." + (action.endsWith("_CACHE")? "FILENAME" : "FROM_URI"), value);
    }

    /** Hands the service the command without running what that starts. */
    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void command(String action, String value) {
        start(intent(action, value));
        runUntilQuiet();
    }

    void runUntilQuiet() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = application.getNextStartedService()) != null; ) {
                run(started);
            }
        } while (background.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    void destroy() {
        controller.destroy();
        runUntilQuiet();
    }

    /** The AudioCache broadcasts sent so far, oldest first. */
    List<Intent> broadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : application.getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
                broadcasts.add(intent);
            }
        }
        return broadcasts;
    }

    /** The last AudioCache broadcast NAME, or null. */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private static void run(Intent intent) {
        ServiceController<? extends Service> started;
        try {
            started = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        started.create().startCommand(0, 1);
        // An IntentService stops itself once its intent is handled on its worker thread.
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadowOf(started.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("still running: " + intent);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        started.destroy();
    }
}
