package com.zalvidor.software.multiusernotifier;

import android.os.Binder;

/**
 * Binder handed to clients in this process; getService gives back the service it was made with.
 */
public class LocalService<S> extends Binder {
	private final S mService;

	public LocalService(S service){
		mService = service;
	}

	public S getService(){
		return mService;
	}
}
