package com.talritix.nfc;

import java.util.concurrent.Callable;

public abstract class OTPCallable<R,P> implements Callable<R>{

	protected P passedValue;
	
	/*
	 * Call is overloaded such that user can pass in arguments for Generics ultimately passing in the passedValue
	 *
	 * @param  arg - an object of type P
	 * @return type R
	 */
	
	public final R call(P arg){ // This method is used to pass parameter into the Callable
		// arg is stored before call() runs, so call() reads it from passedValue. The value stays
		// set after the call returns.
		this.passedValue = arg;
		return call();
	}
	
	/*
	 * Call() holds the code block that is to be run
	 * 
	 *
	 * @return type R
	 */
    @Override
    public abstract R call(); // Runnable block of code to be run.
}
