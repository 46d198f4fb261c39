/*
 * Starts the notifier service when a multi-user broadcast or boot completion arrives while that
 * service is not already running, so that the service can act on an event it was not alive to
 * receive. The action of the incoming intent is mapped to one of MainService's state codes. A
 * start intent is built carrying that code, plus the user name and login result for login and
 * logout events. A running service receives these broadcasts through its own receiver, so nothing
 * is done then.
 */
package com.zalvidor.software.multiusernotifier;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JumpStarter extends BroadcastReceiver {

	private static final String TAG = "NotifierJumpStarter";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		processIntent(context, intent);
	}

	private void processIntent(Context context, Intent intent){
		// When the service already runs it handles these actions itself, so relaying them here
		// would report each event twice.
		if(isNotifierServiceRunning(context) != true){
			String cmd = intent.getAction();
			if(cmd != null){
				if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.MODE_CHANGE")){
					// Only modes 1 and 2 start the service; mode 0, or any other value, is
					// ignored.
					if(intent.getExtras().getInt("com.zalvidor.emdk.MultiUserManagerService.MODE") == 1 || intent.getExtras().getInt("com.zalvidor.emdk.MultiUserManagerService.MODE") == 2){
						sendServiceIntent(context,intent, MainService.STATE_NOT_ENABLED);
					}
				}
				else if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.LOGOUT")){
					sendServiceIntent(context, intent, MainService.STATE_LOGOUT_OCCURED);
				}
				else if(cmd.equals("com.zalvidor.emdk.MultiUserManagerService.LOGIN")){
					sendServiceIntent(context, intent, MainService.STATE_LOGIN_OCCURED);
				}
				else if(cmd.equals(Intent.ACTION_BOOT_COMPLETED)){
					sendServiceIntent(context, intent, MainService.STATE_BOOTED);
				}
			}
		}
	}
	
	/**
	 * The intent is restricted to this package, so only this app's MainService can receive it;
	 * EXTRA_LAST_STATE tells the service which event to replay.
	 */
	private void sendServiceIntent(Context context, Intent intent,int state){
		Intent sendIntent = new Intent();
		sendIntent.setAction(MainService.ACTION_NOTIFIER_SERVICE);
		sendIntent.setPackage(context.getPackageName());
		sendIntent.putExtra(MainService.EXTRA_LAST_STATE, state);
		switch(state){
			case MainService.STATE_LOGOUT_OCCURED:{
				String username = intent.getExtras().getString("com.zalvidor.emdk.MultiUserManagerService.USERNAME");
				// A missing name becomes "" so the service always reads a non-null string.
				username = (username == null) ? "" : username;
				sendIntent.putExtra(MainService.EXTRA_INITIAL_USERNAME, username);
				break;
			}
			case MainService.STATE_LOGIN_OCCURED:{
				String username = intent.getExtras().getString("com.zalvidor.emdk.MultiUserManagerService.USERNAME");
				// A missing status counts as a failed login.
				boolean loginSuccess = intent.getExtras().getBoolean("com.zalvidor.emdk.MultiUserManagerService.STATUS", false);
				username = (username == null) ? "" : username;
				sendIntent.putExtra(MainService.EXTRA_INITIAL_USERNAME, username);
				sendIntent.putExtra(MainService.EXTRA_INITIAL_LOGINSUCCESS, loginSuccess);
				break;
			}
			case MainService.STATE_BOOTED:{
				//nothing else to add!
				break;
			}
			default: {
				break;
			}
		}
		context.startService(sendIntent);
	}
	
	/**
	 * Compares class names across all running services, with no limit on how many are listed.
	 */
	private boolean isNotifierServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MainService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
	    return false;
	}
}
