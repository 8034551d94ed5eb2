// The start command (README): builds, starts the operator's stand-in, launches the app at ActivitySplash
// under Robolectric (the host), waits for the main menu and writes target/start.png. Run it with
// mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.taltaro.cityss.host;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.store.LocalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		try {
			ActivityMain main = AppHost.launch();
			File png = new File("target/start.png");
			AppHost.screenshot(main, png);
			int stops = LocalDataStore.getInstance().getParadasInBounds(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 179.9))).size();
			System.out.println("Main screen: " + main.getSupportActionBar().getTitle() + "; stops loaded: " + stops
					+ "; screen: " + png.getAbsolutePath() + "; requests: " + AppHost.server.log());
		} finally {
			AppHost.stopServer();
		}
	}
}
