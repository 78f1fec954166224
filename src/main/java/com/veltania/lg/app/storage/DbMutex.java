package com.veltania.lg.app.storage;

/**
 * Lazily created singleton without state; synchronized getInstance makes concurrent first calls
 * share one object.
 */
public class DbMutex {
    private static DbMutex mInstance;

    private DbMutex() {}

    @Deprecated
    public static synchronized DbMutex getInstance() {
    	if (mInstance == null) {
    		mInstance = new DbMutex();
    	}

    	return mInstance;
    }
}
