/*
 * Restores text messages from the sms.xml entry: it adds the Sms aliases to the reader, clears the
 * existing messages, then replays the stream through a content phase.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.Sms;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

public class SmsStep extends Step 
{

	public SmsStep() 
	{
		super(Resources.stepSMS(), "sms.xml");
	}
	protected void registerXMLAliases(XStream xstream)
	{	
		Sms.registerXMLAliases(xstream);
	}	
	protected void runXML(ObjectInputStream input) 
	{
		Result result = new Result();
		new ContentPhase(Sms.getPhaseLabel(), input, Sms.class, true).run();
		// Republishes the phase outcome through a fresh Result, since Step reads it back through
		// getLastResult.
		result.copy(Result.getLastResult());
		Result.setLastResult(result);
	}
	protected void deleteExisting()
	{
		Result result = new Result();
		deleteContent(Sms.getUri(), Sms.getPhaseLabel());
		result.copy(Result.getLastResult());
		Result.setLastResult(result);
	}	
}
