// The start command, standing in for launching the app on a device: under Robolectric it starts the
// server stand-in (StubServer), opens the launcher activity, waits past the splash, opens the screen
// the splash starts and prints which screen shows and its visible texts. Its name matches none of
// surefire's default includes, so it runs only when named:
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.telnevio.quizapp.stubserver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppDriver.startServer();
		AppDriver.registerMedia();

		Activity launcher = AppDriver.launch();
		System.out.println(AppDriver.describe(launcher));

		// The splash runs about 3.6 s of real time before it opens the next screen.
		Activity next = AppDriver.followNextStarted(launcher, 10000);
		assertNotNull("the launcher opened no screen", next);
		AppDriver.pump(2000);
		System.out.println(AppDriver.describe(next));
		System.out.println("Server received: " + StubServer.received());
	}
}
