/*
 * Runs in the background a single notifyHotovo call with the first three string parameters; any
 * exception, including one from too few parameters, is swallowed, and the result is null.
 */
package com.privino.migratorlib;

import android.content.Context;

/**
 * Task pro informování serveru o úspìšně dokonèené zálohovací/obnovovací akci
 */
public class SuccessNotifyTask extends MigTask<String>
	{
	public SuccessNotifyTask(Context iContext)
		{
		super(iContext);
		}

	@Override
	protected MigResult doInBackground(String... params)
		{
		ServerCommunicator comm = new ServerCommunicator(this);
		try
			{
			comm.notifyHotovo(params[0], params[1], params[2]);
			}
		catch (Exception e)
			{
			}
		
		return null;
		}
	}
