/*
 * Checks which broadcasts make the app ask for a MainService start, and which extras that start
 * intent carries. Each test builds a Host in mode 1 with a non-admin user, then sends a broadcast
 * or calls the stub manager and idles the main looper. It then reads the next started-service
 * intent off the application shadow.
 */
package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JumpStarterTest {
	private Host host;

	@Before
	public void setUp(){
		// Host's constructor idles and then clears the started services, so each test sees only
		// the starts that its own steps cause.
		host = new Host(1, false);
	}

	/**
	 * Pops the next recorded start request, which is null when the app asked for none.
	 */
	private Intent nextStart(){
		return shadowOf(host.app).getNextStartedService();
	}

	@Test
	public void bootStartsMainServiceAsBooted(){
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = nextStart();
		assertEquals(MainService.STATE_BOOTED, start.getIntExtra(MainService.EXTRA_LAST_STATE, -1));
		// Resolving the intent through the package manager confirms that it reaches MainService,
		// not just that it carries the right extras.
		assertEquals(MainService.class.getName(), host.app.getPackageManager().resolveService(start, 0).serviceInfo.name);
	}

	@Test
	public void loginCarriesUserAndStatus(){
		// A wrong password still broadcasts LOGIN, with a false STATUS. The default of true in the
		// check below means a start that dropped this extra would fail.
		host.manager.login(Host.USER, "wrong");
		Host.idle();
		Intent start = nextStart();
		assertEquals(MainService.STATE_LOGIN_OCCURED, start.getIntExtra(MainService.EXTRA_LAST_STATE, -1));
		assertEquals(Host.USER, start.getStringExtra(MainService.EXTRA_INITIAL_USERNAME));
		assertFalse(start.getBooleanExtra(MainService.EXTRA_INITIAL_LOGINSUCCESS, true));
	}

	@Test
	public void modeChangeStartsOnlyWhenSwitchedOn(){
		// The stub treats any nonzero mode as multi-user on, so mode 0 must start nothing. Mode 2,
		// which is nonzero, must start with STATE_NOT_ENABLED.
		host.manager.setMode(0);
		Host.idle();
		assertNull(nextStart());
		host.manager.setMode(2);
		Host.idle();
		assertEquals(MainService.STATE_NOT_ENABLED, nextStart().getIntExtra(MainService.EXTRA_LAST_STATE, -1));
	}

	@Test
	public void nothingStartsWhileMainServiceRuns(){
		// With MainService listed as running, the boot broadcast must not add a second start.
		host.setRunning(true);
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextStart());
	}
}
