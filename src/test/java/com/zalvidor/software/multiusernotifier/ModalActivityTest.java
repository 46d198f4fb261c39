/*
 * Exercises ModalActivity, which a tap on MainService's notification opens. It binds MainService,
 * shows a logout dialog naming the active user, and its More button opens an options screen with a
 * password form and, for admins, an admin section. Tests start a running Host, open the activity,
 * wait for the dialog and press its buttons. They idle the looper after each press so that what it
 * set off has run before the asserts.
 */
package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModalActivityTest {
	private Host host;

	private Host running(boolean admin){
		host = new Host(1, admin);
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.startService();
		return host;
	}

	private ActivityController<? extends Activity> open() throws Exception{
		ActivityController<? extends Activity> modal = host.tap();
		// The dialog appears only after the activity has bound MainService, so open waits for it
		// before returning.
		Host.dialog();
		return modal;
	}

	/**
	 * Host.dialog waits for a showing dialog before the click, and idling afterwards lets the
	 * logout or the finish run.
	 */
	private static void click(int button){
		Host.dialog().getButton(button).performClick();
		Host.idle();
	}

	/** Opens the options screen through the dialog's More button. */
	private ActivityController<? extends Activity> options() throws Exception{
		ActivityController<? extends Activity> modal = open();
		click(AlertDialog.BUTTON_NEUTRAL);
		return modal;
	}

	@Test
	public void dialogAsksActiveUserAndLogsOut() throws Exception{
		running(false);
		Activity modal = open().get();
		// The expected title begins with a space before the user name.
		assertEquals(" alice, do you want to log out?", shadowOf(Host.dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		// After a logout the stub holds the empty string as its active user.
		assertEquals("", host.manager.getActiveUser());
		assertTrue(modal.isFinishing());
	}

	@Test
	public void cancelAndBackClose() throws Exception{
		running(false);
		Activity modal = open().get();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(modal.isFinishing());
		modal = open().get();
		// Cancelling the dialog stands for the back key. It must close the activity without
		// logging alice out.
		Host.dialog().cancel();
		Host.idle();
		assertTrue(modal.isFinishing());
		assertEquals("alice", host.manager.getActiveUser());
	}

	@Test
	public void serviceNotRunningShowsNoConnectionAndCloses(){
		// No Host is built here, so nothing lists MainService as running. The activity must toast
		// and finish at once.
		Activity modal = Robolectric.buildActivity(ModalActivity.class).setup().get();
		assertEquals("No connection to the multi-user notifier", ShadowToast.getTextOfLatestToast());
		assertTrue(modal.isFinishing());
	}

	@Test
	public void noConnectionWithinTwoSecondsCloses(){
		running(false);
		// MainService is listed as running but cannot be bound. The activity must give up on its
		// own before await's five seconds run out.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, MainService.class));
		Activity modal = Robolectric.buildActivity(ModalActivity.class).setup().get();
		Host.await(modal::isFinishing);
		assertEquals("No connection to the multi-user notifier", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myActionClosesOnlyWithOne() throws Exception{
		running(false);
		Activity modal = open().get();
		// MY_ACTION with a DATAPASSED of 2 is ignored, while a value of 1 closes the activity.
		host.broadcast(new Intent(MainService.MY_ACTION).putExtra("DATAPASSED", 2));
		assertFalse(modal.isFinishing());
		host.broadcast(new Intent(MainService.MY_ACTION).putExtra("DATAPASSED", 1));
		assertTrue(modal.isFinishing());
	}

	@Test
	public void moreListsAdminSectionOnlyForAdmin() throws Exception{
		running(true);
		Activity modal = options().get();
		// An admin gets two rows in the options list, and the admin section is inflated.
		assertEquals(2, ((ListView) modal.findViewById(R.id.modal_Options_ListView)).getChildCount());
		assertNotNull(modal.findViewById(R.id.options_content_view_admin_ll));
		// Non-admin bob becomes the active user. Reopening builds the options for him: the
		// password button is there, but the admin section is not.
		host.manager.addUser("bob", "pw", false);
		host.manager.logout();
		host.manager.login("bob", "pw");
		Host.idle();
		modal = options().get();
		assertNotNull(modal.findViewById(R.id.btnChangePwd));
		assertNull(modal.findViewById(R.id.options_content_view_admin_ll));
	}

	@Test
	public void rotationResizesOptionsFrame() throws Exception{
		running(false);
		ActivityController<? extends Activity> modal = options();
		// Landscape must size the options frame to 500 by 200 dp, and portrait to 300 by 500 dp.
		// Each side is scaled by the display density and truncated to an int, so on mdpi landscape
		// gives 500 by 200 pixels.
		RuntimeEnvironment.setQualifiers("+land");
		modal.configurationChange();
		FrameLayout frame = modal.get().findViewById(R.id.modal_Options_FrameLayout);
		float density = modal.get().getResources().getDisplayMetrics().density;
		assertEquals((int) (500 * density), frame.getLayoutParams().width);
		assertEquals((int) (200 * density), frame.getLayoutParams().height);
		RuntimeEnvironment.setQualifiers("+port");
		modal.configurationChange();
		assertEquals((int) (300 * density), frame.getLayoutParams().width);
		assertEquals((int) (500 * density), frame.getLayoutParams().height);
	}

	/**
	 * Fills the old, new and confirmation fields, presses the change button and returns the toast
	 * that reports the outcome.
	 */
	private String changePassword(Activity modal, String oldPassword, String newPassword, String confirmation){
		((EditText) modal.findViewById(R.id.txvOldPwd)).setText(oldPassword);
		((EditText) modal.findViewById(R.id.txvNewPwd)).setText(newPassword);
		((EditText) modal.findViewById(R.id.txvCNewPwd)).setText(confirmation);
		modal.findViewById(R.id.btnChangePwd).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void changePasswordChecksNewThenOld() throws Exception{
		running(false);
		Activity modal = options().get();
		// The old password is correct here, yet the change still fails, which shows that the new
		// password and its confirmation are checked first.
		assertEquals("Password not changed: the new password is empty or does not match its confirmation",
				changePassword(modal, Host.PASSWORD, "new1", "new2"));
		// With the new passwords matching, a wrong old password is the manager's rejection, and
		// nothing is stored.
		assertEquals("Password not changed: the old password is wrong", changePassword(modal, "wrong", "new1", "new1"));
		assertEquals("Password changed", changePassword(modal, Host.PASSWORD, "new1", "new1"));
		host.manager.logout();
		// Logging in with new1 shows that the stub kept the password that the activity set.
		assertTrue(host.manager.login(Host.USER, "new1"));
	}
}
