package com.privino.restore;

import com.privino.restore.data.SmsSchema;
import com.d.a.c_2;

import java.io.ObjectInputStream;

public class SmsRestorer extends DataRestorer {

	public SmsRestorer() {
		super(RestoreStrings.smsStepName(), "sms.xml");
	}

	@Override
	protected void registerSchema(c_2 schema) {
		SmsSchema.registerSchema(schema);
	}

	@Override
	protected void restoreFromStream(ObjectInputStream s) {
		RestoreResult summaryResult = new RestoreResult();
		@SuppressWarnings("rawtypes")
		RestoreLoop loop = new RestoreLoop(SmsSchema.getName(), s, SmsSchema.class, true);
		loop.run();
		RestoreResult loopResult = RestoreResult.getCurrent();
		summaryResult.copyFrom(loopResult);
		RestoreResult.setCurrent(summaryResult);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult summaryResult = new RestoreResult();
		clearUri(SmsSchema.getContentUri(), SmsSchema.getName());
		RestoreResult loopResult = RestoreResult.getCurrent();
		summaryResult.copyFrom(loopResult);
		RestoreResult.setCurrent(summaryResult);
	}
}
