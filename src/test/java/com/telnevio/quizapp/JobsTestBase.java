package com.telnevio.quizapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup for the job tests: server stand-in, sounds, a signed-in parent code. */
public abstract class JobsTestBase {

	@Before
	public void startServer() {
		AppDriver.startServer();
		StubServer.reset();
		AppDriver.registerMedia();
		Statistics.saveParentCode("DEMO42");
		Statistics.setFirstTimeRun(false);
		Statistics.saveLanguage("ENG");
		setOnline(true);
	}

	/**
	 * Online: WIFI connected as the active network; offline: WIFI and MOBILE disconnected, no
	 * active network. The app checks the networks' type names, which Robolectric leaves null.
	 */
	static void setOnline(boolean online) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", online);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		connectivity.setActiveNetworkInfo(online ? wifi : null);
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Pumps the main looper until the condition holds; fails after timeoutMs. */
	static void pumpUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		assertTrue("timed out waiting for " + what, pumpUntil(timeoutMs, condition));
	}

	private static boolean pumpUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			AppDriver.pump(50);
		}
		return true;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * Pumps until some activity has been started (at most timeoutMs) and takes its intent off
	 * Robolectric's queue, which all activities share; null when none was started.
	 */
	static Intent nextStarted(Activity activity, long timeoutMs) throws Exception {
		pumpUntil(timeoutMs, () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static void assertOpened(Class<? extends Activity> screen, Intent intent) {
		assertNotNull("no screen opened, expected " + screen.getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
