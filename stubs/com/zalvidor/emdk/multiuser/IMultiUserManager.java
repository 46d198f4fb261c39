/*
 * Stand-in for the device's multi-user manager interface (outside code that can't be had here):
 * only the members this app calls, and a Stub that hands a local binder back as the interface.
 */
package com.zalvidor.emdk.multiuser;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public interface IMultiUserManager {
	String getActiveUser() throws RemoteException;
	boolean hasAdminPermission() throws RemoteException;
	boolean isMultiUserEnabled() throws RemoteException;
	boolean isDataSeparationEnabled() throws RemoteException;
	boolean logout() throws RemoteException;
	boolean setPassword(String newPassword, String oldPassword) throws RemoteException;
	List<String> getUsers() throws RemoteException;
	boolean addUser(String userName) throws RemoteException;
	boolean removeUser(String userName) throws RemoteException;
	boolean changeAccountType(String userName) throws RemoteException;

	public static abstract class Stub extends Binder implements IMultiUserManager {
		public static IMultiUserManager asInterface(IBinder binder){
			return (binder instanceof IMultiUserManager) ? (IMultiUserManager) binder : null;
		}
	}
}
