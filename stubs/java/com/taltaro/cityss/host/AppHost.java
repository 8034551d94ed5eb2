// The host's part: Robolectric stands in for the device and Android here. This class starts the
// stand-in servers, launches the app at its launcher activity as a new process would, and keeps the
// main looper running while the app waits for the network. It does nothing of the app's own work.
package com.taltaro.cityss.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.lorlavan.tpvvinapplibrary.UseCaseHandler;
import com.lorlavan.tpvvinapplibrary.network.VolleyApiService;
import com.lorlavan.tpvvinapplibrary.service.ApiServiceProvider;
import com.lorlavan.tpvvinapplibrary.service.network.volley.VolleySingleton;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.actividades.splash.ActivitySplash;
import com.taltaro.cityss.idioma.IdiomaDialogs;
import com.taltaro.cityss.idioma.LanguageManager;
import com.taltaro.cityss.lineasjson.datos.Configuracion;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.cityss.stubs.DirectionsServer;
import com.taltaro.cityss.stubs.MapRenderer;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.cityss.tpv.TpvController;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public final class AppHost {

	public static OperatorServer server;
	public static DirectionsServer directions;

	private AppHost() {
	}

	// Starts the operator's stand-in on a free port of this machine and points the app at it
	public static OperatorServer startServer() throws Exception {
		server = new OperatorServer().start(0);
		ApiUrls.server = server.url();
		directions = new DirectionsServer(server.network).start(0);
		ApiUrls.directionsServer = directions.url();
		return server;
	}

	public static void stopServer() {
		if (server != null) server.stop();
		server = null;
		if (directions != null) directions.stop();
		directions = null;
	}

	// Launches the app at ActivitySplash as a new process and returns ActivityMain once it shows
	public static ActivityMain launch() {
		freshProcess();
		Robolectric.buildActivity(ActivitySplash.class).setup();
		// Robolectric's main looper clock moves only when told, so this runs the splash's posts
		// delayed up to two seconds, which a device would run as time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> app.peekNextStartedActivity() != null, 20000, "ActivitySplash opens ActivityMain");
		// A device would start ActivityMain from this intent itself; Robolectric only records it,
		// so it is built here.
		Intent next = app.getNextStartedActivity();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		idle();
		return main;
	}

	// What a new process would not keep: the app's singletons, and the Application's own start-up
	private static void freshProcess() {
		// A real new process starts every static field afresh; only these fields and the settings
		// below are reset, so other static state carries over between launches in one JVM.
		Class<?>[] singletons = {LocalDataStore.class, VolleyManager.class, GeoLocation.class, DialogManager.class, TpvController.class,
				UseCaseHandler.class, ApiServiceProvider.class, VolleyApiService.class, VolleySingleton.class};
		for (Class<?> c : singletons) {
			try {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				if (Modifier.isStatic(f.getModifiers())) f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// The language: none chosen yet, the system's in use (the app's language choice changes both)
		try {
			for (Field f : new Field[] {LanguageManager.class.getDeclaredField("currentLanguage"), IdiomaDialogs.class.getDeclaredField("dialog")}) {
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Locale system = Resources.getSystem().getConfiguration().getLocales().get(0);
		Locale.setDefault(system);
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(system);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		LocalDataStore.useCache = Constantes.modoCache;
		Constantes.configuracion = new Configuracion();
		((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds, while the network and background tasks answer
	public static void waitFor(BooleanSupplier condition, long millis, String what) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// The operator's stand-in keeps back its answer to these requests until the returned latch is released, then fails them
	public static CountDownLatch holdThenFail(String method, String pattern) {
		final CountDownLatch latch = new CountDownLatch(1);
		server.on(method, pattern, request -> {
			latch.await();
			return new OperatorServer.Answer(500, new JSONObject());
		});
		return latch;
	}

	// Releases the held answers and runs the main looper for a second while they reach the app
	public static void release(CountDownLatch held) {
		held.countDown();
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end, 2000, "the held answers");
	}

	// The user leaves the app and comes back a second later: the activity stops, the network answers meanwhile, it starts again
	public static void leaveAndReturn(Activity activity) {
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		controller.pause().stop();
		long back = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > back, 5000, "a second away");
		controller.restart().resume();
		idle();
	}

	// Google Play services is not here, so getMapAsync never answers: hands the screen the map renderer stand-in
	public static MapRenderer mapReady(Fragment screen) {
		MapRenderer renderer = new MapRenderer();
		((OnMapReadyCallback) screen).onMapReady(renderer.map);
		idle();
		return renderer;
	}

	// Draws the activity's window into a PNG (the test needs @GraphicsMode(NATIVE))
	public static void screenshot(Activity activity, File file) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
