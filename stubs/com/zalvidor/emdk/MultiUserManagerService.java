/*
 * Stand-in for the device's multi-user manager service (outside code that can't be had here).
 * It keeps users with their passwords and admin flag, the active user, the multi-user mode and
 * data separation, and broadcasts LOGIN, LOGOUT and MODE_CHANGE as the real manager does.
 * login, setMode and setDataSeparationEnabled are the host's part: what the device does itself.
 */
package com.zalvidor.emdk;

import android.content.Context;
import android.content.Intent;

import com.zalvidor.emdk.multiuser.IMultiUserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiUserManagerService extends IMultiUserManager.Stub {
	private static final String PREFIX = "com.zalvidor.emdk.MultiUserManagerService.";

	private final Context mContext;
	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Set<String> mAdmins = new HashSet<String>();
	private String mActiveUser = "";
	private int mMode = 0;
	private boolean mDataSeparation = false;

	public MultiUserManagerService(Context context){
		mContext = context;
	}

	public synchronized boolean addUser(String user, String password, boolean admin){
		if(mPasswords.containsKey(user)){
			return false;
		}
		mPasswords.put(user, password);
		if(admin){
			mAdmins.add(user);
		}
		return true;
	}

	public boolean login(String user, String password){
		boolean success;
		synchronized(this){
			success = password.equals(mPasswords.get(user));
			if(success){
				mActiveUser = user;
			}
		}
		mContext.sendBroadcast(new Intent(PREFIX + "LOGIN").putExtra(PREFIX + "USERNAME", user).putExtra(PREFIX + "STATUS", success));
		return success;
	}

	public void setMode(int mode){
		synchronized(this){
			mMode = mode;
		}
		mContext.sendBroadcast(new Intent(PREFIX + "MODE_CHANGE").putExtra(PREFIX + "MODE", mode));
	}

	public synchronized void setDataSeparationEnabled(boolean enabled){
		mDataSeparation = enabled;
	}

	@Override
	public synchronized String getActiveUser(){
		return mActiveUser;
	}

	@Override
	public synchronized boolean hasAdminPermission(){
		return mAdmins.contains(mActiveUser);
	}

	@Override
	public synchronized boolean isMultiUserEnabled(){
		return mMode != 0;
	}

	@Override
	public synchronized boolean isDataSeparationEnabled(){
		return mDataSeparation;
	}

	@Override
	public boolean logout(){
		String user;
		synchronized(this){
			user = mActiveUser;
			mActiveUser = "";
		}
		if(user.equals("")){
			return false;
		}
		mContext.sendBroadcast(new Intent(PREFIX + "LOGOUT").putExtra(PREFIX + "USERNAME", user));
		return true;
	}

	@Override
	public synchronized boolean setPassword(String newPassword, String oldPassword){
		if(mActiveUser.equals("") || !oldPassword.equals(mPasswords.get(mActiveUser))){
			return false;
		}
		mPasswords.put(mActiveUser, newPassword);
		return true;
	}

	@Override
	public synchronized List<String> getUsers(){
		return new ArrayList<String>(mPasswords.keySet());
	}

	@Override
	public boolean addUser(String userName){
		return addUser(userName, "", false);
	}

	@Override
	public synchronized boolean removeUser(String userName){
		mAdmins.remove(userName);
		return mPasswords.remove(userName) != null;
	}

	@Override
	public synchronized boolean changeAccountType(String userName){
		if(!mPasswords.containsKey(userName)){
			return false;
		}
		if(!mAdmins.remove(userName)){
			mAdmins.add(userName);
		}
		return true;
	}
}
