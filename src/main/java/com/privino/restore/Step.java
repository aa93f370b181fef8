/*
 * Base for one restore step, driven from outside in a fixed order: startStep creates the step
 * result, runXMLPhase reads the XML entry, runBinaryAction handles each binary entry, endBinary
 * folds those in, and endStep logs and publishes the total. runXMLPhase builds a type-restricted
 * XStream reader, reads the header, has the subclass delete existing content, then has it replay
 * the stream. Phases hand their outcome back through the static Result.setLastResult and
 * getLastResult, which the caller then copies or merges into its own result. startStep must come
 * first, because every later phase writes into the result it creates.
 */
package com.privino.restore;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.privino.migratorlib.Progress;
import com.privino.migratorlib.Result;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Map;

public abstract class Step {

	protected String label;
	protected String entryName;
	/**
	 * Label and entry name for the optional binary phase; the two-argument constructor leaves both
	 * null.
	 */
	protected String binLabel;
	protected final String binEntryName;
	
	/**
	 * Step-wide outcome; it is null until startStep runs.
	 */
	private Result result;
	/**
	 * Combined outcome of the binary entries; it stays null until the first runBinaryAction, so
	 * endBinary skips steps that had none.
	 */
	private Result binResult;
	protected Step(String label, String entryName, String binLabel, String binEntryName) 
	{
		this.label = label;
		this.entryName = entryName;
		this.binLabel = binLabel;
		this.binEntryName = binEntryName;
	}
	protected Step(String label, String entryName)
	{
		this(label, entryName, null, null);
	}
	/**
	 * Hook called at the end of startStep; it does nothing unless a subclass overrides it.
	 */
	protected void initIdTrans()
	{
	}
	public String getEntryName() {
		return entryName;
	}
	public String getBinEntryName() {
		return binEntryName;
	}
	/**
	 * Counts the rows at uri, deletes them, and counts again. The number deleted is before minus
	 * after, and the rows still left are the third sub-result: for example, 120 before and 0 after
	 * gives 120, 0, 0. Every path logs its outcome and publishes it through Result.setLastResult
	 * for the caller to copy.
	 */
	protected void deleteContent(Uri uri, String phase)
	{
		Result result = new Result();
		Progress prg = Progress.getCurProgress();

		try {
			prg.initActions(0);
			prg.setAction(0, Resources.lPhaseDelete(phase));			
			RestoreTask.flushProgress();
			
			ContentResolver cr = Resources.getContentResolver();
			int countBefore;
			Cursor cursor = cr.query(uri, new String[]{"_id"}, null, null, "");
			// A null cursor means the provider gave nothing for this uri, so the step fails before
			// any delete is tried.
			if(cursor == null)
			{
				result.setResult(-1, Resources.errDelete(phase, Resources.errNoContent(phase)));
				prg.logResult(result.getMessage(), result.getType());
				RestoreTask.flushProgress();
				Result.setLastResult(result);						
			}
			else
			{
				try
				{
					countBefore = cursor.getCount();
				} finally {
					cursor.close();
				}
				
				// A failure inside delete is ignored; the second count then shows how many rows
				// are left.
				try {
					cr.delete(uri, "", null);		
				} catch(Exception ex) {
				}

				int countAfter;
				cursor = cr.query(uri, new String[]{"_id"}, null, null, "");	
				if(cursor == null)
				{
					result.setResult(-1, Resources.errDelete(phase, Resources.errNoContent(phase)));
					prg.logResult(result.getMessage(), result.getType());
					RestoreTask.flushProgress();
					Result.setLastResult(result);						
				}
				else
				{
					try
					{
						countAfter = cursor.getCount();
					} finally {
						cursor.close();
					}

					result.setSubResults(countBefore - countAfter, 0, countAfter);
					prg.logResult(Resources.lPhaseDeleteResult(result, phase), result.getType());
					RestoreTask.flushProgress();
					Result.setLastResult(result);
				}
			}			
		} catch (Exception ex) {
			// Any exception, including one from the queries, becomes a -1 result with its message
			// instead of leaving the method.
			result.setResult(-1, Resources.errDelete(phase, ex.getMessage()));
			prg.logResult(result.getMessage(), result.getType());
			RestoreTask.flushProgress();
			Result.setLastResult(result);			
		}
	}
	protected abstract void deleteExisting();
	protected abstract void registerXMLAliases(XStream xstream);
	/**
	 * Resets the step result and shows the step title; this must be the first call on a step.
	 */
	public final void startStep(int stepNo)
	{
		result = new Result();
		Progress prg = Progress.getCurProgress();
		prg.setStep(stepNo, label);

		prg.logTitle( Resources.lStepStart(stepNo, label) );
		
		prg.setAction(0, Resources.lPhaseStart());
		RestoreTask.flushProgress();
		
		initIdTrans();
	}
	public final void endStep()
	{
		Progress prg = Progress.getCurProgress();
		// The result here already holds the XML phase and any merged binary phase.
		prg.logResult(Resources.lStepResult(result), result.getType());
		RestoreTask.flushProgress();
		Result.setLastResult(result);
		
	}
	public final void endBinary()
	{
		// binResult is published as the last result, then merged back from there into the step
		// result.
		if(binResult != null)
		{
			Progress prg = Progress.getCurProgress();
			prg.logResult(Resources.lPhaseResult(binResult, binLabel), binResult.getType());		
			RestoreTask.flushProgress();
			Result.setLastResult(binResult);		
			result.merge(Result.getLastResult());
		}
	}
	public final void runXMLPhase(InputStream input, boolean checkVersion)
	{
		Progress prg = Progress.getCurProgress();		
		try {
			
			// Cancellation is checked before reading, after the header, and before the replay, so
			// a canceled run stops without deleting or restoring.
			if(!RestoreTask.isCanceled())
			{				
				XStream xstream = new XStream(new DomDriver());
				// Type restrictions are set before the stream is opened, so reading can only
				// create the types allowed there.
				restrictTypes(xstream);
				registerHeaderXMLAliases(xstream);
				registerXMLAliases(xstream);
				ObjectInputStream oin = xstream.createObjectInputStream(input);
				readHeader(oin, checkVersion);
				
				if(!RestoreTask.isCanceled())
				{
					deleteExisting();
					result.copy(Result.getLastResult());
					// A non-zero type from deleteExisting ends the step at -1, so runXML only runs
					// after a deletion that reported type 0.
					if(result.getType() != 0)
						// existing content could not be deleted, do not continue
						result.setResult(-1);
					else if(!RestoreTask.isCanceled())
					{
						runXML(oin);
						result.merge(Result.getLastResult());
					}
				}				
			}
			
		} catch (XStreamException xe) 
		{
			// Every kind of failure is handled the same way: result becomes -1 and the message is
			// logged. The last result is not republished here; endStep does that.
			result.setResult(-1, Resources.errXML(xe.getMessage()));
			prg.logResult(result.getMessage(), result.getType());
			RestoreTask.flushProgress();
		} catch(IOException e) 
		{
			result.setResult(-1, Resources.errRead(e.getMessage()));
			prg.logResult(result.getMessage(), result.getType());		
			RestoreTask.flushProgress();
		} catch(Exception e2)
		{
			result.setResult(-1, Resources.errUnexpected(e2.getMessage()));
			prg.logResult(result.getMessage(), result.getType());
			RestoreTask.flushProgress();
		} catch(OutOfMemoryError ome)
		{
			// OutOfMemoryError is an Error, not an Exception, so the clause above would not catch
			// it.
			result.setResult(-1, Resources.errUnexpected(ome.getMessage()));
			prg.logResult(result.getMessage(), result.getType());
			RestoreTask.flushProgress();
		}
		
	}
	protected abstract void runXML(ObjectInputStream input);
	/**
	 * Default binary handler that does nothing; runBinaryAction reads its outcome from
	 * Result.getLastResultType after it returns.
	 */
	protected void runBinary(InputStream input, String entryName) throws Exception
	{	
	}
	/**
	 * Called once for each binary entry. The first call creates binResult and resets the actions.
	 * Each success adds a sub-result and moves the action number up by one, so 0 becomes 1, then
	 * 2. An exception adds -1 and leaves the action number where it was.
	 */
	public void runBinaryAction(InputStream input, String entryName)
	{
		Progress prg = Progress.getCurProgress();
		if(binResult == null)
		{
			binResult = new Result();
			prg.initActions(0);
			prg.setAction(0, Resources.lPhaseRun(binLabel, 0));		
			RestoreTask.flushProgress();
		}
		
		try {
			
			runBinary(input, entryName);
			binResult.addSubResult(Result.getLastResultType());

			int actionNo = prg.getActionNo() + 1;
			prg.setAction(actionNo, Resources.lPhaseRun(binLabel, actionNo));		
			RestoreTask.flushProgress();
			
		} catch (Exception e2) {
			binResult.addSubResult(-1);
		}
	}
	private void restrictTypes(XStream xstream)
	{
		// Starts by denying every type, then allows null, primitives, String, any Collection or
		// Map, and every class in this package or its subpackages.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { Step.class.getPackage().getName() + ".**" });
	}
	private void registerHeaderXMLAliases(XStream xstream)
	{
		// Every header element is read as a plain String.
		xstream.alias("USERPATH",	String.class);  	
		xstream.alias("PRODUCT",	String.class);  	
		xstream.alias("MODEL",		String.class);  	
		xstream.alias("BUILD",		String.class);  	
		xstream.alias("IMEI",		String.class);  	
		xstream.alias("SNAPSHOTTIME",String.class);  	
		xstream.alias("USER",		String.class);  			  	
		xstream.alias("OWNER",		String.class);  	
		xstream.alias("GENERATIONTIME",String.class);  	
		xstream.alias("GENERATIONDATE",String.class);  	
		xstream.alias("ANDREPORTVERSION",String.class);
	}
	private void readHeader(ObjectInputStream input, boolean checkVersion) throws Exception 
	{ 	
	}
}
