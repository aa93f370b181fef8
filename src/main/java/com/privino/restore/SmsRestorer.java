/*
 * Restore step for the top-level sms.xml entry: restoreFromDatabase empties the provider at
 * Sms.getUri() through clearUri, and restoreFromStream reads Sms records with a RestoreLoop. Each
 * phase republishes a fresh copy of the result left in the current slot, which restoreStream then
 * folds into the step summary.
 */
package com.privino.restore;

import com.privino.restore.item.Sms;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

public class SmsRestorer extends DataRestorer {

	public SmsRestorer() {
		super(RestoreStrings.smsStepName(), "sms.xml");
	}

	@Override
	protected void registerSchema(XStream schema) {
		Sms.registerXMLAliases(schema);
	}

	@Override
	protected void restoreFromStream(ObjectInputStream s) {
		RestoreResult summaryResult = new RestoreResult();
		RestoreLoop loop = new RestoreLoop(Sms.getPhaseLabel(), s, Sms.class, true);
		loop.run();
		RestoreResult loopResult = RestoreResult.getCurrent();
		summaryResult.copyFrom(loopResult);
		RestoreResult.setCurrent(summaryResult);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult summaryResult = new RestoreResult();
		clearUri(Sms.getUri(), Sms.getPhaseLabel());
		RestoreResult loopResult = RestoreResult.getCurrent();
		summaryResult.copyFrom(loopResult);
		RestoreResult.setCurrent(summaryResult);
	}
}
