/*
 * Shows a modal screen that works through MainService, which must already be running. onCreate
 * checks that the service is running, binds without creating it, and starts a worker thread that
 * polls for up to two seconds until mConnection fills mService. The dialog and options screens
 * reach the service only through invokeService* wrappers, which return a default value while
 * mService is null. A high-priority broadcast receiver, and each button of the logout dialog but
 * More, which opens the options screen, finish the activity and unregister that receiver.
 */
package com.zalvidor.software.multiusernotifier;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Vector;

/**
 * Field initializers such as mConnection and t_InitServiceConnection run when the instance is
 * constructed, so both exist before onCreate calls bindMainService.
 */
public class ModalActivity extends Activity{
	private static final String TAG = "ModalMultiUser_Logout";

	Receiver mReceiver;
	/**
	 * Holds the "DATAPASSED" extra from the last broadcast seen by Receiver, or 0 when the extra
	 * is absent.
	 */
	private int datapassed;
	
	/**
	 * The extra value that makes Receiver close the activity; any other value, including the
	 * default 0, is ignored.
	 */
	private int NOTIFICATION_STOP_ACTIVITY = 0x1;
	
	protected static final String MULTIUSER_NOTIFIER_MODAL_PACKAGE = "com.zalvidor.software.multiusernotifier";
	
	protected static final String MULTIUSER_NOTIFIER_MODAL_NAME = "com.zalvidor.software.multiusernotifier.ModalActivity";
	protected static final String ACTION_MODAL_ACTIVITY = "com.zalvidor.software.multiusernotifier.MODAL_ACTIVITY";
	
	private static final long TIMEOUT_SERVICE_DELAY = 2000; //2 seconds or 2000 milli-seconds until service has timed out.
	private static final long SLEEP_FOR_SERVICE_DELAY = 10; // causing the thread to sleep for 10 milli-seconds, hence is not quite taxing of resources.
	
	private static final int DP_PADDING_SIDES = 100; 
	
	/**
	 * Set by mConnection on connect and cleared on disconnect or in onDestroy; the worker thread
	 * polls it to learn when binding finished.
	 */
	private volatile MainService mService;
	
	/** Set once bindMainService has bound mConnection; onDestroy unbinds while it is set. */
	private boolean mBound = false;
	
	private View mModalOptionsView = null;
	private ModalListAdapter mModalAdapter = null;
	
	/**
	 * Backing list for mModalAdapter; it must be filled before the adapter is built, since the
	 * adapter constructor receives this Vector.
	 */
	private Vector<View> mModalAdapterContents = null;
	
	private MetricToolBox mToolBox; 
	
	@Override
    public void onCreate(Bundle savedInstanceState){	
		// The service connection is requested before anything else, so if the service is not
		// running the activity is already finishing when the rest of onCreate runs.
		bindMainService();
		mToolBox = new MetricToolBox(getResources());
		super.onCreate(savedInstanceState);
		
		// receiver that lets a MainService.MY_ACTION broadcast close this activity
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MainService.MY_ACTION);
		// SYSTEM_HIGH_PRIORITY (1000) puts this receiver ahead of lower-priority receivers of an
		// ordered broadcast, which lets Receiver abort it before they see it.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mReceiver,intentFilter);
	}//end onCreate
	
	@Override
	public void onDestroy(){
		// Unbinds whenever bindMainService bound, even if no connection arrived or it was lost, then
		// drops the reference so no later call reaches a stale service.
		if(mBound){
			unbindService(mConnection);
			mService = null;
		}
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Only resizes when the options screen has been inflated; otherwise the frame layout id
		// would not be in the content view.
		if(mModalOptionsView!=null){
			FrameLayout fl = (FrameLayout)findViewById(R.id.modal_Options_FrameLayout);
			FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) fl.getLayoutParams();
			int height = flParams.height;
			int width = flParams.width;
			
			// Landscape sets the frame to 500 by 200 dp and portrait to 300 by 500 dp, converted
			// to pixels by mToolBox; any other orientation leaves the size unchanged.
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				flParams.width				= mToolBox.getPixelsFromUnit(500, "dp");
				flParams.height				= mToolBox.getPixelsFromUnit(200, "dp");
				
				fl.setLayoutParams			(flParams);
				fl.invalidate();
				
			}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				flParams.width				= mToolBox.getPixelsFromUnit(300, "dp");
				flParams.height				= mToolBox.getPixelsFromUnit(500, "dp");
				
				fl.setLayoutParams			(flParams);
				fl.invalidate();
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds the options list from one inflated view per row: the normal section always, and the
	 * admin section only when the service says the active user is an admin.
	 */
	private void initOptionsGUI(){
		LayoutInflater lf 			= LayoutInflater.from		(this); //Inflates an XML while in a non XML (class file)
		mModalOptionsView			= lf.inflate				(R.layout.options_layout, null);
		ListView lv					= (ListView)mModalOptionsView.findViewById(R.id.modal_Options_ListView);
		
		mModalAdapterContents = new Vector<View>();
		
		View optionsDefaultContentView	= lf.inflate					(R.layout.options_layout_content_normal,null); 
		mModalAdapterContents.add		(optionsDefaultContentView);
		// While the service is not yet bound this returns false, so the list then holds only the
		// normal section.
		if(invokeServiceIsAdmin()){
			View optionsAdminContentView	= lf.inflate					(R.layout.options_layout_contnet_admin,null);
			mModalAdapterContents.add		(optionsAdminContentView);
		}
		mModalAdapter = new ModalListAdapter();
		lv.setAdapter(mModalAdapter);
		
		Button b = (Button)optionsDefaultContentView.findViewById(R.id.btnChangePwd);
		b.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String oldpwd = ((EditText)optionsDefaultContentView.findViewById(R.id.txvOldPwd)).getText().toString();
				String newpwd = ((EditText)optionsDefaultContentView.findViewById(R.id.txvNewPwd)).getText().toString();
				String confpwd = ((EditText)optionsDefaultContentView.findViewById(R.id.txvCNewPwd)).getText().toString();
				int msg;
				if(invokeServiceGetActiveUser().equals("")){
					msg = R.string.options_msg_noUser;
				}else if(verifyPasswordChange(oldpwd, newpwd, confpwd) == false){
					msg = R.string.options_msg_pwdNotChangedNewBad;
				}else if(invokeServiceChangePassword(newpwd, oldpwd)){
					msg = R.string.options_msg_pwdChanged;
				}else{
					msg = R.string.options_msg_pwdNotChangedOldBad;
				}
				Toast.makeText(ModalActivity.this, msg, 1000).show();
			}
			
		});
		
		setContentView(mModalOptionsView);
	}/***------------------------------------END initOptionsGUI-----------------------------------------------------------***/
	
	/**
	 * Asks whether to log out the active user; each of the three ways out (logout, cancel, back)
	 * dismisses the dialog, finishes the activity and unregisters mReceiver.
	 */
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title is " <active user>, <question>" built with String.format; while unbound the
		// user part is the wrapper's default.
		builder.setTitle(String.format									(" %s, %s", invokeServiceGetActiveUser(), getString(R.string.modal_Q_title)));
		builder.setPositiveButton										(R.string.modal_Q_logout, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The logout result is not checked; the activity closes whether or not the service
				// reported success.
				invokeServiceLogout();
				dialog.dismiss();
				finish();
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}});
		builder.setNeutralButton										(R.string.modal_Q_more, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initOptionsGUI();
			}});
		builder.setNegativeButton										(R.string.general_msg_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}});
		builder.setOnCancelListener										(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
				unregisterReceiver(mReceiver);
				mReceiver = null;
		}});
	
		builder.create();
		builder.show();
	}/***-----------------------------------------END showDialog-----------------------------------------------------------***/
	
	/**
	 * Each invokeService* wrapper guards on mService so callers get a default value instead of a
	 * NullPointerException before binding completes or after unbinding.
	 */
	private String invokeServiceGetActiveUser(){
		String retVal 						= "";
		if(mService!=null){
			retVal 							= mService.getActiveUser();
		}
		return retVal;
	}/***-------------------------------END invokeServiceGetActiveUser--------------------------------------------------------***/
	
	private boolean invokeServiceLogout(){
		boolean retVal 						= false;
		if(mService!=null){
			retVal 							= mService.doLogout();
		}
		return retVal;
	}/***-------------------------------END invokeServiceLogout--------------------------------------------------------------***/
	
	private boolean verifyPasswordChange(String oldpwd, String newpwd, String confpwd){
		boolean retVal = isPasswordValid(newpwd) && newpwd.equals(confpwd);
		return retVal;
	}/***-------------------------------END verifyPasswordChange------------------------------------------------------------***/
	
	private boolean isPasswordValid(String pwd){
		boolean retVal = pwd.length() > 0;
		return retVal;
	}/***-------------------------------END isPasswordValid-----------------------------------------------------------------***/
	
	private boolean invokeServiceChangePassword(String newPassword, String oldPassword){
		boolean retVal 						= false;
		
		if(mService!=null){
			// The result is false whenever the service is unbound.
			retVal 							= mService.doChangePassword(newPassword, oldPassword);
		}
		
		return retVal;
	}/***-------------------------------END invokeServiceChangePassword------------------------------------------------------***/
	
	private boolean invokeServiceIsAdmin(){
		boolean retVal = false;
		if(mService != null){
			retVal = mService.isActiveUserAdmin();
		}
		return retVal;
	}/***-------------------------------END invokeServiceIsAdmin------------------------------------------------------------***/
	
	
	/**
	 * The bind flag is 0, not BIND_AUTO_CREATE, so binding does not start the service; that is why
	 * the running check must come first.
	 */
	private void bindMainService(){
		Intent mainServiceIntent = null;
		if(isNotifierServiceRunning()){
		mainServiceIntent =  new Intent(this, MainService.class);
		bindService(mainServiceIntent, mConnection, 0);
		mBound = true;
		// A Thread may be started only once, so this method must run at most once per activity
		// instance; onCreate is its only caller.
		t_InitServiceConnection.start();
		}else{
			// Without a running service the activity shows the no-connection message and closes at
			// once.
			Toast.makeText(this, R.string.general_msg_errorNoConn, 1000).show();
			finish();
		}
	}/***-------------------------------END bindMainService------------------------------------------------------------------***/
	
	/**
	 * Polls every 10 ms until mService is set or more than 2000 ms have passed, so it makes about
	 * 200 checks at most, then reports whether a service arrived. An interrupt only cuts one sleep
	 * short; the loop keeps going.
	 */
	private boolean waitForServiceConnection(){
		long enterTime = System.currentTimeMillis();
						
		//the time out for the app idling when the required service is not running 	  
		while(mService == null && System.currentTimeMillis() - enterTime <= TIMEOUT_SERVICE_DELAY ){
			try {
				Thread.sleep(SLEEP_FOR_SERVICE_DELAY); //delay millis
			} catch (InterruptedException e) {
			}
		}
		return mService != null;
	}/***-------------------------------END waitForServiceConnection---------------------------------------------------------***/
	
	private boolean isNotifierServiceRunning(){
		ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for Integer.MAX_VALUE entries means the running-services list is not capped, so
		// MainService is found wherever it sits in the list.
		for(ActivityManager.RunningServiceInfo serviceInfo: manager.getRunningServices(Integer.MAX_VALUE)){
			// Matches on the fully qualified class name of MainService only, so a service of
			// another class with the same short name does not count.
			if(MainService.class.getName().equals(serviceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}/***-------------------------------END isNotifierServiceRunning------------------------------------------------------------***/
	/**
	 * ServiceConnection
	 * provides references to the MainService class upon connection to the service
	 * invoked by the call to bindService, when the service is connected we receive the binder to the service  
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public static final String Tag = "MultiuserNotifier";

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = (MainService) ((LocalService) service).getService();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes every wrapper fall back to its default result until a
			// new connection arrives.
			mService = null;
		}

	};/***-----------------------------------------END mConnection-------------------------------------------------------------***/
	/**
	 * T_InitServiceConnection
	 * thread creation to asynchronous receive response from service upon
	 * binding the service. If a connection cannot be made this thread,
	 * upon a timeout since the time of the call to bind the service,
	 * exits the activity
	 */
	private Thread t_InitServiceConnection = new Thread() {
		@Override
		public void run() {
			//wait for the service
			boolean success = waitForServiceConnection();
			// A false result means the two-second wait ran out with mService still null.
			if (success == false) {
				//no service to bind to so we kill the activity.
				//Practically speaking this would only happen if the service 
				//and process were killed from somewhere else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ModalActivity.this, R.string.general_msg_errorNoConn, 1000).show();
						finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						showDialog();
					}
				});
			}
		}
	};/***-----------------------------------------END Thread t_InitServiceConnection------------------------------------------***/
		
	/**
	 * Adapts mModalAdapterContents to the list, passing dialog_layout as the base row resource to
	 * ArrayAdapter.
	 */
	private class ModalListAdapter extends ArrayAdapter{
		public ModalListAdapter(){
			super						(ModalActivity.this, R.layout.dialog_layout, mModalAdapterContents);
		}/***-----------------------------END constructor-----------------------------------------***/
		
		@Override
		public View getView											(int position, View convertView, ViewGroup parent) {
			// Each row is the view initOptionsGUI inflated and set up, so its listeners stay attached.
			return 															mModalAdapterContents.get(position);
		}
	}/***--------------------------END ModalListAdapter Class--------------------------------------***/
	
	private class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			// A missing extra reads as 0, which never equals NOTIFICATION_STOP_ACTIVITY (1), so
			// only an explicit value of 1 closes the activity.
			datapassed = intent.getIntExtra("DATAPASSED", 0);
			if(datapassed==NOTIFICATION_STOP_ACTIVITY){
				finish();
				// abortBroadcast stops an ordered broadcast from reaching lower-priority
				// receivers.
				abortBroadcast();
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
	}/***-------------------------------END Receiver-------------------------------------------------------------------------***/
	
	/**
	 * Static, so a holder keeps no reference to the activity; it caches the row's LinearLayout.
	 */
	private static class ViewHolder{
		protected LinearLayout ll;
	}/***-------------------------------END Viewholder Class-----------------------------------------------------------------***/
}
