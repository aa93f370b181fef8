/*
 * Abstract async task that holds a volatile abort flag, so a write from one thread is seen by
 * readers on another. It declares the progress operations that workers such as ImportHandler call,
 * and setMax simply forwards to setProgressMax.
 */
package com.privino.migratorlib;

public abstract class MigTaskBase<AParams, AProgress> extends CancelableAsyncTask<AParams, AProgress> {

	private volatile boolean mIsAborting;

	public MigTaskBase() {
		super();
		
		mIsAborting = false;
	}
	
	public void setAbort() {
		mIsAborting = true;
	}

	public boolean isAborting() {
	  return mIsAborting;
	}
	
	public abstract void setProgressMax(int max);

	public void setMax(int max) {
		setProgressMax(max);
	}
	

	public abstract void clearProgressPos();

	public abstract int getProgressPos();

	public abstract void addProgress(int val);
	
	public abstract int getProgressMax();

	public abstract void setProgressMessage(int resId);

	public abstract void setProgressMessage(String text);
}
