package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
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
		host.manager.setDataSeparationEnabled(true);
		host.broadcast(BOOT);
		host.startService();
		assertEquals("Current user: alice (Data separation - enabled)", Host.text(host.notification(R.string.app_name)));
		assertTrue(host.tap().get() instanceof ModalActivity);
	}

	@Test
	public void bootWithMultiUserOffStops(){
		Host host = new Host(0, false);
		host.broadcast(BOOT);
		assertTrue(shadowOf(host.startService()).isStoppedBySelf());
	}

	@Test
	public void noManagerWithinTwoSecondsStops(){
		Host host = new Host(1, false);
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.zalvidor.emdk.proxyframework.IMultiUserManager").setPackage(Host.MANAGER_PACKAGE),
				new ComponentName(Host.MANAGER_PACKAGE, "none"), null);
		host.broadcast(BOOT);
		assertTrue(shadowOf(host.startService()).isStoppedBySelf());
		assertNull(host.notification(R.string.app_name));
	}
}
