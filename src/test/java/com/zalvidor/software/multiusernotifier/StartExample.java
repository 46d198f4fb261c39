package com.zalvidor.software.multiusernotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: boots the app with a user logged in, then opens what its notification opens. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception{
		Host host = new Host(1, true);
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.startService();
		Notification notification = host.notification(R.string.app_name);
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + Host.text(notification));
		host.tap();
		System.out.println("Dialog:" + shadowOf(Host.dialog()).getTitle());
	}
}
