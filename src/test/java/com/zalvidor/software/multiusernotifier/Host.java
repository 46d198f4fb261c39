package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.zalvidor.emdk.MultiUserManagerService;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android's part of a run, which Robolectric does not play: it maps each bind intent to its
 * service's binder and lists MainService among the running services while it runs.
 */
class Host {
	static final String MANAGER_PACKAGE = "com.zalvidor.emdk.proxyframework";
	static final String USER = "alice";
	static final String PASSWORD = "secret";

	final Application app = RuntimeEnvironment.getApplication();
	final MultiUserManagerService manager = new MultiUserManagerService(app);
	ServiceController<MainService> service;

	/** The manager as the device booted it: USER, an admin or not, logged in under the mode given. */
	Host(int mode, boolean admin){
		bindManager(manager);
		manager.addUser(USER, PASSWORD, admin);
		manager.setMode(mode);
		manager.login(USER, PASSWORD);
		// What the manager said before the device booted reaches no app.
		idle();
		shadowOf(app).clearStartedServices();
	}

	/** Maps MainService's bind of the manager to the binder given (null: no manager answers). */
	void bindManager(IBinder binder){
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.zalvidor.emdk.proxyframework.IMultiUserManager").setPackage(MANAGER_PACKAGE),
				new ComponentName(MANAGER_PACKAGE, MultiUserManagerService.class.getName()), binder);
	}

	void broadcast(Intent intent){
		app.sendBroadcast(intent);
		idle();
	}

	/**
	 * Starts the MainService that the app asked for (none: a sticky restart), and waits until it is
	 * up or has stopped.
	 */
	MainService startService(){
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(MainService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
				new ComponentName(app, MainService.class), service.get().onBind(intent));
		setRunning(true);
		// A sticky restart, with no start intent left, delivers null.
		service.get().onStartCommand(intent, 0, 1);
		await(() -> notification(R.string.app_name) != null || shadowOf(service.get()).isStoppedBySelf());
		return service.get();
	}

	void setRunning(boolean running){
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, MainService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.emptyList());
	}

	Notification notification(int id){
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String text(Notification notification){
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Opens what a tap on the foreground notification opens. */
	ActivityController<? extends Activity> tap() throws ClassNotFoundException{
		Intent intent = shadowOf(notification(R.string.app_name).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Waits for the logout dialog that ModalActivity shows once MainService is bound. */
	static AlertDialog dialog(){
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition){
		long end = System.currentTimeMillis() + 5000;
		while(!condition.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
		}
	}
}
