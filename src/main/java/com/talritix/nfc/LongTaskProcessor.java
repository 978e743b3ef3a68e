package com.talritix.nfc;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/*
 This is a utility class to provide execution timeout function for long tasks
 However it is designed only to serve for Callable functions
 */
public class LongTaskProcessor {
    public static final String LOG_TAG = "LONG_TASK";
    
    // this is a function to run a Callable object with timeout
    // @param Callable, the function to process
    // @param timeoutInterval, timeout period in milliseconds
    // @param val, the returned value
    public boolean LongTask(Callable function, int timeOutInterval,
	    StringBuilder val) throws NFCMException {
	
	// The timeout is checked only every 200 ms. A 1000 ms timeout therefore ends after the sixth
	// poll, at about 1200 ms.
	int waitInterval = 200;
	boolean timeoutFlag = false;
	
	ExecutorService executor = Executors.newFixedThreadPool(1);
	FutureTask task = new FutureTask(function);
	executor.submit(task);
	
	int accumTime = 0;
	
	while (!task.isDone()) {
	    try {
		Thread.sleep(waitInterval); // check every 200ms
	    } catch (InterruptedException e) {
		e.printStackTrace();
		Log.e(LOG_TAG, "Long task processing error!");
	    }
	    accumTime += waitInterval;
	    if (accumTime > timeOutInterval) { // timeout
		Log.i(LOG_TAG, "Long task time out!");
		// On timeout this returns true and leaves val untouched. shutdownNow interrupts the
		// running task.
		executor.shutdownNow();
		timeoutFlag = true;
		return timeoutFlag;
	    }
	}
	
	try {
	    // The task's result must be a String; it is appended to val.
	    val.append((String) task.get());
	} catch (ExecutionException e) {
	    e.printStackTrace();
	    Log.e(LOG_TAG,
		    "Long task ExecutionException: " + e.getCause());
	    
	    // An NFCMException cause is rethrown as it is; any other failure becomes error 13.
	    if (e.getCause() instanceof NFCMException) {
		throw (NFCMException) e.getCause();
	    }
	    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
	    
	} catch (InterruptedException e) {
	    e.printStackTrace();
	    Log.e(LOG_TAG, "Long task InterruptedException!");
	    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
	} finally {
	    executor.shutdown();
	}
	
	return timeoutFlag;
    }
}
