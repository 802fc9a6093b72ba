/*
 * Shared harness for these tests. reset clears statics, launch creates every declared service
 * before the screen starts, and service keeps one controller per class. run loops over worker
 * loopers, the main looper and recorded startService intents until ten passes in a row find
 * nothing to do.
 */
package com.alronix.songs.bryou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's host part for the app under Robolectric, which records startService and
 * bindService calls but runs no service by itself: one live instance of each service runs the
 * intents started on it, and a bound service's binder is handed back to its caller.
 */
final class Host {
	/**
	 * Controllers by class name: each service is created once per test and reused for every
	 * started intent.
	 */
	private static final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * Intents whose binder was registered; run skips these so a bind is not treated as a start.
	 */
	private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Increasing start id given to each startCommand; reset does not clear it.
	 */
	private static int startId;

	/** Launches the launcher screen, then runs until idle. */
	static Audio615948 launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A bound service must exist before its caller binds it.
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			// Each service listed in the package info is created here, once, through service.
			service(Class.forName(info.name).asSubclass(Service.class));
		}
		Audio615948 activity = Robolectric.buildActivity(Audio615948.class).setup().get();
		run();
		return activity;
	}

	/**
	 * A new process for each test: Robolectric makes a new application but keeps static fields, so
	 * the app's own and LocalBroadcastManager's are cleared here. External storage is mounted.
	 */
	static void reset() {
		live.clear();
		bindIntents.clear();
		// The next getInstance then builds a manager for the new application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio615948_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The live instance of a service, created (and its binder offered for binding) on first use. */
	static <T extends Service> T service(Class<T> c) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<? extends Service> controller = live.get(c.getName());
		if (controller == null) {
			Intent intent = new Intent(app, c);
			// create only; no start command is delivered until run finds an intent for it.
			controller = Robolectric.buildService(c, intent).create();
			live.put(c.getName(), controller);
			// onBind is called once here, and a non-null binder is then returned by later
			// bindService calls for this intent.
			IBinder binder = controller.get().onBind(intent);
			if (binder != null) {
				bindIntents.add(new Intent.FilterComparison(intent));
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), binder);
			}
		}
		return c.cast(controller.get());
	}

	/** Runs the main looper, the services' workers and the started services until nothing is pending. */
	static void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Looper main = Looper.getMainLooper();
		// Ten idle passes 30 ms apart give background threads about 300 ms to post more work
		// before run returns; any work found resets the count.
		for (int quiet = 0; quiet < 10; ) {
			boolean busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers whose thread has died are skipped.
				if (looper != main && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
			if (!shadowOf(main).isIdle()) {
				shadowOf(main).idle();
				busy = true;
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Robolectric records a bindService call among the started services too.
				if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
				// A service not created yet is created before its intent is delivered.
				service(c);
				live.get(c.getName()).withIntent(intent).startCommand(0, ++startId);
			}
			if (busy) quiet = 0;
			else {
				quiet++;
				Thread.sleep(30);
			}
		}
	}
}
