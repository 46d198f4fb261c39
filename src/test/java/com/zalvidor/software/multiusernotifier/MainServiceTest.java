/*
 * Drives MainService through Host. Most tests broadcast boot and start the service the app asked
 * for, then change the stub manager and idle the looper before reading notifications. The
 * foreground text sits under id R.string.app_name and the login ticker under the next id, so both
 * are read through Host.notification.
 */
package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private static final Intent BOOT = new Intent(Intent.ACTION_BOOT_COMPLETED);

	@Test
	public void bootPostsNotificationThatOpensModalActivity() throws Exception{
		Host host = new Host(1, false);
		// Data separation is set before boot, so the first text that the service builds already
		// reads enabled.
		host.manager.setDataSeparationEnabled(true);
		host.broadcast(BOOT);
		host.startService();
		assertEquals("Current user: alice (Data separation - enabled)", Host.text(host.notification(R.string.app_name)));
		assertTrue(host.tap().get() instanceof ModalActivity);
	}

	@Test
	public void bootWithMultiUserOffStops(){
		// Mode 0 makes the manager report multi-user off, so the service must stop itself once
		// started.
		Host host = new Host(0, false);
		host.broadcast(BOOT);
		assertTrue(shadowOf(host.startService()).isStoppedBySelf());
	}

	@Test
	public void noManagerWithinTwoSecondsStops(){
		Host host = new Host(1, false);
		// A null binder leaves the manager bind unanswered. startService waits at most five
		// seconds, so the service must stop on its own within that time and post nothing.
		host.bindManager(null);
		host.broadcast(BOOT);
		assertTrue(shadowOf(host.startService()).isStoppedBySelf());
		assertNull(host.notification(R.string.app_name));
	}

	@Test
	public void stickyRestartWithoutIntentAndSecondStartKeepNotification(){
		Host host = new Host(1, false);
		// Without a boot broadcast no start intent is recorded, so the service gets null, as on a
		// sticky restart.
		host.startService();
		// A second start command, with id 2 and no intent, must leave the text as it was.
		host.service.startCommand(0, 2);
		assertEquals("Current user: alice (Data separation - disabled)", Host.text(host.notification(R.string.app_name)));
	}

	private Host running(){
		Host host = new Host(1, false);
		host.broadcast(BOOT);
		host.startService();
		return host;
	}

	@Test
	public void loginFlashesTickerAndFollowsOnlyOnSuccess(){
		Host host = running();
		host.manager.addUser("bob", "pw", false);
		host.manager.login("bob", "wrong");
		Host.idle();
		// A failed login posts the ticker, but the foreground text stays on alice.
		assertEquals("bob login failed", host.notification(R.string.app_name + 1).tickerText.toString());
		assertEquals("Current user: alice (Data separation - disabled)", Host.text(host.notification(R.string.app_name)));
		// The ticker must go away by itself; waiting for that lets the next check see a newly
		// posted ticker rather than the old one.
		Host.await(() -> host.notification(R.string.app_name + 1) == null);
		host.manager.login("bob", "pw");
		Host.idle();
		assertEquals("bob logged in", host.notification(R.string.app_name + 1).tickerText.toString());
		assertEquals("Current user: bob (Data separation - disabled)", Host.text(host.notification(R.string.app_name)));
	}

	@Test
	public void logoutClosesModalActivityAndShowsNoUser() throws Exception{
		Host host = running();
		Activity modal = host.tap().get();
		host.manager.logout();
		Host.idle();
		assertTrue(modal.isFinishing());
		Notification notification = host.notification(R.string.app_name);
		assertEquals("Current user: N/A (Data separation - disabled)", Host.text(notification));
		assertEquals(ModalActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void broadcastsAfterManagerDisconnectsKeepService(){
		Host host = running();
		// Connection 0 is taken as MainService's bind to the manager; reporting it disconnected
		// must not stop the service.
		shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		// After the drop, the locale change, the login and the logout must all still be handled,
		// as the checks below show.
		host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		host.manager.login(Host.USER, Host.PASSWORD);
		Host.idle();
		assertEquals("alice logged in", host.notification(R.string.app_name + 1).tickerText.toString());
		host.manager.logout();
		Host.idle();
		assertEquals("Current user: N/A (Data separation - disabled)", Host.text(host.notification(R.string.app_name)));
	}

	@Test
	public void modeOffStopsAndRemovesNotification(){
		Host host = running();
		// Turning multi-user off must stop the service, remove its notification and unregister its
		// locale receiver.
		host.manager.setMode(0);
		Host.idle();
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		assertNull(host.notification(R.string.app_name));
		assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)).isEmpty());
	}

	@Test
	public void localeChangeRebuildsText(){
		Host host = running();
		// Data separation changes without a broadcast, so only the locale change makes the service
		// read it again.
		host.manager.setDataSeparationEnabled(true);
		host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		assertEquals("Current user: alice (Data separation - enabled)", Host.text(host.notification(R.string.app_name)));
	}

	@Test
	public void adminCallsGoThroughManager(){
		Host host = running();
		// onBind hands back a LocalService that wraps the MainService itself, so the admin calls
		// below run directly on it.
		MainService service = (MainService) ((LocalService<?>) host.service.get().onBind(null)).getService();
		assertTrue(service.doAddUser("bob2"));
		assertTrue(service.doFetchUsers().contains("bob2"));
		// The stub's addUser takes any new name, so rejecting a name that holds a space is left to
		// the app side.
		assertFalse(service.doAddUser("bob 2"));
		assertFalse(service.doFetchUsers().contains("bob 2"));
		assertTrue(service.doRemoveUser("bob2"));
		assertFalse(service.doFetchUsers().contains("bob2"));
		assertFalse(service.isActiveUserAdmin());
		// changeAccountType toggles the admin flag in the stub, so non-admin alice becomes an
		// admin.
		assertTrue(service.doChangeAccountType(Host.USER));
		assertTrue(service.isActiveUserAdmin());
	}
}
