/*
 * Keeps a foreground notification that shows the current multi-user account and whether data
 * separation is on, and briefly flashes login results. onCreate registers a broadcast receiver and
 * binds to the remote IMultiUserManager. A background thread polls for the connection, then posts
 * the foreground notification and replays the event passed in the start intent. Later login,
 * logout, mode-change and locale broadcasts update or flash notifications. cleanExit unbinds,
 * unregisters and stops the service once multi-user mode is found disabled. The protected
 * do/is/get wrappers forward to the remote manager and return false, "" or null when it is unbound
 * or a remote call fails.
 */
package com.zalvidor.software.multiusernotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.multiuser.IMultiUserManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service{

	
	private static final String TAG = "MultiUserNotifier";
	
	/**
	 * Timings in milliseconds: the connection is polled every 10 ms for up to 2000 ms, a flashed
	 * notification stays for 1000 ms, and the post-logout check waits 200 ms.
	 */
	private static final long SLEEP_FOR_SERVICE_DELAY = 10L;
	private static final long FLASH_TICKER_TEXT_DELAY = 1000L;
	private static final long CHECK_MUTLIUSER_ENABLED_DELAY = 200L;
	private static final long TIMEOUT_SERVICE_DELAY = 2000L;
	
	
	protected static final String ACTION_NOTIFIER_SERVICE = "com.zalvidor.software.multiusernotifier.MainService";
	
	protected static final String EXTRA_INITIAL_USERNAME = "initial_user";
	protected static final String EXTRA_INITIAL_LOGINSUCCESS = "initial_lsuccess";
	protected static final String EXTRA_LAST_STATE = "last_state";

	protected static final int STATE_NOT_ENABLED = 0;
	protected static final int STATE_LOGOUT_OCCURED = 1;
	protected static final int STATE_LOGIN_OCCURED = 2;
	protected static final int STATE_BOOTED = 3;

	private Intent alertDialog=null;
	static final String MY_ACTION = "MY_ACTION";
	/**
	 * Sent as the DATAPASSED extra of the logout broadcast.
	 */
	private int NOTIFICATION_STOP_ACTIVITY = 1;
	
	/**
	 * The flashed notification uses the next ID, so it never replaces the persistent foreground
	 * one.
	 */
	private int mForegroundNotifyID = R.string.app_name;
	private int mTemporaryID = mForegroundNotifyID +1;
	
	private NotificationManager mNotifyManager = null;
	private LocalService<MainService> mBinder;
	/**
	 * Volatile because the connection callback writes it while the polling thread and timer
	 * threads read it.
	 */
	private volatile IMultiUserManager mMultiUserManager = null;
	private boolean mMultiUserBound = false;
	private BroadcastReceiver mRequestReceiver = null;
	private Intent mInitialIntent = null;
	
	
	
	private ServiceConnection mMultiUserConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMultiUserManager = IMultiUserManager.Stub.asInterface(service);
        }
        
        public void onServiceDisconnected(ComponentName className) {
            mMultiUserManager = null;
        }
    };
	
    /**
     * Runs off the main thread, because waiting for the binding can take up to two seconds.
     */
    private Thread t_InitNotifications = new Thread(){
		public void run() {
			boolean success = waitForServiceConnection();
			if(success){
				placeForegroundNotification();
			}
			else{
				cleanExit();
			}
		}    	
    };

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBinder = new LocalService<MainService>(this);
		
		Log.d(TAG, "Attempting to bind to MultiUser service...");
		registerReceivers();
		// The manager is always null on a fresh instance, so the bind happens on every create.
		if(mMultiUserManager == null){
			bindMultiUserService();
		}
		super.onCreate();
		Log.d(TAG, "Done onCreate...");
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		Log.d(TAG, "Recieved start intent (onStart) [[Notif]]");
		mInitialIntent = intent;
		t_InitNotifications.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		mInitialIntent = intent;
		// A Thread can be started only once, so repeated start commands only update
		// mInitialIntent.
		if(t_InitNotifications.getState() == Thread.State.NEW){
			t_InitNotifications.start();
		}
		// If the system restarts the service, the intent may be null, and
		// placeForegroundNotification then treats the state as STATE_NOT_ENABLED.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "Destroy invoked!");
		if(mMultiUserBound){
			unbindService(mMultiUserConnection);
			mMultiUserBound = false;
			mMultiUserManager = null;
		}
		if(mRequestReceiver != null){
			unregisterReceiver(mRequestReceiver);
			mRequestReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The receiver lives as long as the service; onDestroy and cleanExit unregister it and null it
	 * out.
	 */
	private void registerReceivers(){
		mRequestReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				processIntent(intent);
			}
		};

		IntentFilter requestFilter = new IntentFilter();
		requestFilter.addAction("com.zalvidor.emdk.MultiUserManagerService.MODE_CHANGE");
		requestFilter.addAction("com.zalvidor.emdk.MultiUserManagerService.LOGIN");
		requestFilter.addAction("com.zalvidor.emdk.MultiUserManagerService.LOGOUT");
		requestFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mRequestReceiver, requestFilter);
	}
	
	private void processIntent(Intent intent){
		String cmd = intent.getAction();
		Log.d(TAG, "processIntent cmd = " + cmd);
		if(cmd != null){
			if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.MODE_CHANGE")){
				handleModeChange(intent);
			}
			else if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.LOGIN")){
				handleLogin(intent);
			}
			else if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.LOGOUT")){
				handleLogout(intent);
			}else if(cmd.equals(Intent.ACTION_LOCALE_CHANGED)){
				// Rebuilds the text so it picks up strings in the new language.
				updateNotificationMessage();
			}
		}
	}
	
	/**
	 * Example: active user "ana" with separation on gives the CurrUser text, then "ana", then the
	 * DataSeparation and Enabled texts in parentheses; an empty user shows the N/A text.
	 */
	private void updateNotificationMessage(){
		String user = getActiveUser();
		boolean dataSeparated = false;
		try {	
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), (user.equals("")) ? getString(R.string.notif_NA): user,getString(R.string.notif_DataSeparation),(dataSeparated) ?  getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled));
		updateForegroundNotification(notifMessage);
		
	}

	/**
	 * Mode 0 means multi-user was turned off, so the service shuts down.
	 */
	private void handleModeChange(Intent intent){
		int multiEnabled = intent.getExtras().getInt("com.zalvidor.emdk.MultiUserManagerService.MODE");
		if(multiEnabled == 0){
			cleanExit();
		}
		else{
			Log.d(TAG, "This should not occur! error! MutliUser has been enabled and the notifier prempted it!");
		}

	}
	
	/**
	 * A lost connection or a remote failure shows data separation as disabled.
	 */
	private void handleLogin(Intent intent){
		boolean loginSuccess = intent.getExtras().getBoolean("com.zalvidor.emdk.MultiUserManagerService.STATUS");
		boolean dataSeparated = false;
		try {	
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(loginSuccess){
			String user = intent.getExtras().getString("com.zalvidor.emdk.MultiUserManagerService.USERNAME");
			String tickerMessage = String.format("%s %s", (user.equals("")) ? getString(R.string.notif_NA) : user, getString(R.string.notif_TickerLogin));
			String notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), (user.equals("")) ?  getString(R.string.notif_NA) : user, getString(R.string.notif_DataSeparation), (dataSeparated) ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled));
			flashTickerMessage(tickerMessage, notifMessage, R.anim.login_success);
			updateForegroundNotification(notifMessage);
		}
		else{
			String user = intent.getExtras().getString("com.zalvidor.emdk.MultiUserManagerService.USERNAME");
			String userOrig = getActiveUser();
			String tickerMessage = String.format("%s %s", (user.equals("")) ? getString(R.string.notif_NA) : user, getString(R.string.notif_TickerLoginFail));
			String notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), (userOrig.equals("")) ? getString(R.string.notif_NA): userOrig, getString(R.string.notif_DataSeparation), (dataSeparated) ?  getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled));
			flashTickerMessage(tickerMessage, notifMessage, R.anim.login_failure);
		}
	}
	
	/**
	 * After a logout, no user is active, so the foreground text always shows N/A instead of
	 * querying the manager.
	 */
	private void handleLogout(Intent intent){
		PendingIntent pIntent = getModalActivityPendingIntent();
		boolean dataSeparated = false;
		try {	
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Sent as an ordered broadcast to any receiver registered for MY_ACTION, with no
		// permission required.
		alertDialog=new Intent(MY_ACTION);
		alertDialog.setAction(MY_ACTION);
		alertDialog.putExtra("DATAPASSED",NOTIFICATION_STOP_ACTIVITY);
		sendOrderedBroadcast(alertDialog, null);
		
		Notification notification = new Notification.Builder(getApplicationContext())
		                .setContentTitle(getText(R.string.notif_ForegroundMsg))
		                .setSmallIcon(R.drawable.multi_user_foreground)
		                .setContentText(String.format("%s %s (%s - %s)", getText(R.string.notif_CurrUser), getText(R.string.notif_NA), getString(R.string.notif_DataSeparation), (dataSeparated) ?  getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled)))
		                .setContentIntent(pIntent)
		                .build();
		// Schedules the delayed check that ends the service if the logout came with multi-user
		// being disabled.
		adjustForMissedState(STATE_LOGOUT_OCCURED);
		startForeground(mForegroundNotifyID, notification);
	}
	
	
	
	/**
	 * Called only after the binding succeeded, so the user and separation values come from the
	 * live manager.
	 */
	private void placeForegroundNotification(){
		PendingIntent pIntent = getModalActivityPendingIntent();
		String user = getActiveUser();
		boolean dataSeparated = false;
		try {	
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Notification notification = new Notification.Builder(getApplicationContext())
		                .setContentTitle(getText(R.string.notif_ForegroundMsg))
		                .setSmallIcon(R.drawable.multi_user_foreground)
		                .setContentText(String.format("%s %s (%s - %s)", getText(R.string.notif_CurrUser), (user.equals("")) ? getText(R.string.notif_NA) : user, getString(R.string.notif_DataSeparation), (dataSeparated) ?  getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled)))
		                .setContentIntent(pIntent)
		                .build();
		
		
		// Replays the event that started the service, or checks whether multi-user is enabled when
		// no event was passed.
		adjustForMissedState((mInitialIntent == null) ? STATE_NOT_ENABLED : mInitialIntent.getIntExtra(EXTRA_LAST_STATE, STATE_NOT_ENABLED));
		startForeground(mForegroundNotifyID, notification);
	}
	
	private void updateForegroundNotification(String contentMessage){
		PendingIntent contentIntent = getModalActivityPendingIntent();
		Notification _Notification = new Notification.Builder(getApplicationContext())
		                .setContentTitle(getText(R.string.notif_ForegroundMsg))
		                .setSmallIcon(R.drawable.multi_user_foreground)
		                .setContentText(contentMessage)
		                .setContentIntent(contentIntent)
		                .build();
		// Reuses the foreground ID, so this replaces the existing notification's text in place.
		mNotifyManager.notify(mForegroundNotifyID, _Notification);
	}
	
	/**
	 * Each call uses its own Timer; the task cancels the notification and then its Timer so the
	 * timer thread ends after one run.
	 */
	private void flashTickerMessage(String tickerText,String message, int iconResource){
		final Timer timer = new Timer();
		TimerTask scheduleRemoval = new TimerTask(){
			@Override
			public void run() {
				mNotifyManager.cancel(mTemporaryID);	
				timer.cancel();
			}
		};
		PendingIntent pIntent = getModalActivityPendingIntent();
		Notification _Notification = new Notification.Builder(getApplicationContext())
		                .setSmallIcon(iconResource)
		                .setTicker(tickerText)
		                .setWhen(System.currentTimeMillis())
		                .setContentTitle(tickerText)
		                .setContentText(message)
		                .setContentIntent(pIntent)
		                .build();
		mNotifyManager.notify(mTemporaryID, _Notification);
		timer.schedule(scheduleRemoval, FLASH_TICKER_TEXT_DELAY);
		
	}


	/**
	 * Returns "" when unbound or when the remote call fails, which callers treat as no user logged
	 * in.
	 */
	protected String getActiveUser(){
		String retVal = "";
		if(mMultiUserManager != null){
			try{

				retVal = mMultiUserManager.getActiveUser();

			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean isActiveUserAdmin(){
		boolean retVal = false;
		if(mMultiUserManager != null){
			try{

				retVal = mMultiUserManager.hasAdminPermission();
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean isMultiUserEnabled(){
		boolean retVal = false;
		if(mMultiUserManager != null){
			try{
				retVal = mMultiUserManager.isMultiUserEnabled();
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean doLogout(){
		boolean retVal = false;
		if(mMultiUserManager != null){
			try{
				retVal = mMultiUserManager.logout();
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}

	protected boolean doChangePassword(String newPassword, String oldPassword){
		boolean retVal = false;
		// A password can be changed only while some user is logged in.
		if(mMultiUserManager != null && getActiveUser().equals("") == false){
			try{
				retVal = mMultiUserManager.setPassword(newPassword, oldPassword);
			}catch(RemoteException re){
				Log.d(TAG, "Remote exception changing password");
				re.printStackTrace();
			}
		}
		return retVal;
	}
	/**
	 * Unlike the other wrappers, this returns null instead of an empty result when unbound or on
	 * failure.
	 */
	protected List<String> doFetchUsers(){
		List<String> retVal = null;
		if(mMultiUserManager != null){
			try{
				retVal = mMultiUserManager.getUsers();
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean doAddUser(String userName){
		boolean retVal = false;
		// Names with any character other than a letter or digit are rejected before the remote
		// call.
		if(mMultiUserManager != null && isUserNameValid(userName)){
			try{
				retVal = mMultiUserManager.addUser(userName);
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean doRemoveUser(String userName){
		boolean retVal = false;
		if(mMultiUserManager != null){
			try{
				retVal = mMultiUserManager.removeUser(userName);
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}
	protected boolean doChangeAccountType(String chgUserName){
		boolean retVal = false;
		if(mMultiUserManager != null){
			try{
				retVal = mMultiUserManager.changeAccountType(chgUserName);
			}catch(RemoteException re){
				re.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Acts on the event the start intent carried, because the service was not running to receive
	 * its broadcast.
	 */
	private void adjustForMissedState(int state){
		switch(state){
			case STATE_NOT_ENABLED:{
				if(isMultiUserEnabled() == false){
					cleanExit();
				}
				break;
			}
			case STATE_BOOTED:{
				if(isMultiUserEnabled() == false){
					cleanExit();
				}
				break;
			}
			// Reads the extras that JumpStarter added for a login, so mInitialIntent must be the
			// intent that carried this state.
			case STATE_LOGIN_OCCURED:{
				String user  = mInitialIntent.getExtras().getString(EXTRA_INITIAL_USERNAME);
				boolean loginSuccess = mInitialIntent.getExtras().getBoolean(EXTRA_INITIAL_LOGINSUCCESS);
				String tickerMessage = String.format("%s %s", user, (loginSuccess) ? getString(R.string.notif_TickerLogin) : getString(R.string.notif_TickerLoginFail));
				String notifMessage = String.format("%s %s", getString(R.string.notif_CurrUser),user);
				flashTickerMessage(tickerMessage, notifMessage, (loginSuccess) ? R.anim.login_success : R.anim.login_failure );
				break;
			}
			// The check is delayed so the manager's enabled state can settle after the logout
			// before it is read.
			case STATE_LOGOUT_OCCURED:{
				//wait a brief period, then do check
				final Timer timer = new Timer();
				TimerTask checkIfEnabledTask = new TimerTask(){
					@Override
					public void run() {
						timer.cancel();
						if(isMultiUserEnabled() == false){
							cleanExit();
						}
					}
				};
				timer.schedule(checkIfEnabledTask, CHECK_MUTLIUSER_ENABLED_DELAY);
				break;
			}
			
			
			default: {
				break;
			}
		}
	}
	
	/**
	 * An empty name passes, because the loop has nothing to reject.
	 */
	private boolean isUserNameValid(String userName){
		boolean retVal = true;
		char[] cAry = userName.toCharArray();
		for(char c: cAry){
			if(!Character.isDigit(c) && !Character.isLetter(c))
				retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Fields are nulled and flags cleared, so onDestroy skips a second unbind or unregister.
	 */
	private void cleanExit(){
		Log.d(TAG, "Dying gracefully.. ");
		if(mMultiUserBound){
			unbindService(mMultiUserConnection);
			mMultiUserBound = false;
			mMultiUserManager = null;
		}
		stopForeground(true);
		if(mRequestReceiver != null){
			unregisterReceiver(mRequestReceiver);
			mRequestReceiver = null;
		}
		
		stopSelf();
	}
	private PendingIntent getModalActivityPendingIntent(){
		Intent modalActivityIntent = new Intent();
		modalActivityIntent.setClassName(ModalActivity.MULTIUSER_NOTIFIER_MODAL_PACKAGE, ModalActivity.MULTIUSER_NOTIFIER_MODAL_NAME);
		// Request code 0 and flags 0 make every call return the same PendingIntent for the same
		// activity.
		return PendingIntent.getActivity(getApplicationContext(), 0, modalActivityIntent, 0);
	}
	private boolean bindMultiUserService(){
		mMultiUserBound = true;
		// Targets the proxy framework package explicitly, so the system can resolve the service
		// intent.
		return bindService(new Intent("com.zalvidor.emdk.proxyframework.IMultiUserManager").setPackage("com.zalvidor.emdk.proxyframework"),
        		mMultiUserConnection, Context.BIND_AUTO_CREATE);
	}
	private void unbindServices(){
		if(mMultiUserBound){
			unbindService(mMultiUserConnection);
			mMultiUserBound = false;
		}
	}
	/**
	 * Example: with no connection, the loop sleeps about 200 times at 10 ms before giving up after
	 * 2000 ms; interrupts only cut a sleep short.
	 */
	private boolean waitForServiceConnection(){
		final long enterTime = System.currentTimeMillis();
        while(mMultiUserManager == null && (System.currentTimeMillis() - enterTime) <= TIMEOUT_SERVICE_DELAY){
        	try {
				Thread.sleep(SLEEP_FOR_SERVICE_DELAY);
			} catch (InterruptedException e) {
			}
        }
        return mMultiUserManager != null;
	}
	
	
	
}
