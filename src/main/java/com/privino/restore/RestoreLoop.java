/*
 * Replays one backup section stored as a stream of serialized objects. Each object is read, cast
 * to the entry class and asked to write itself, and its outcome is counted in a fresh
 * RestoreResult. Reading ends at end of stream, on cancel, or on a cast, XML or IO error, which
 * sets status -1 with a message. With keepGoing, progress and a closing summary or error line go
 * to RestoreProgress, each followed by a notify. The result is set as current on every path.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.thoughtworks.xstream.XStreamException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class RestoreLoop {

	/**
	 * Implemented by each entry type; writeToContent stores one entry.
	 */
	public static interface RestoreStep {
		void writeToContent() throws Exception;
	}

	private ObjectInputStream input;
	private Class<? extends RestoreStep> entryClass;
	private String backupName;
	/**
	 * Switches only progress and log reporting; reading runs the same either way.
	 */
	boolean keepGoing;

	public RestoreLoop(String backupName, ObjectInputStream input,
			Class<? extends RestoreStep> entryClass, boolean keepGoing) {
		this.backupName = backupName;
		this.input = input;
		this.entryClass = entryClass;
		this.keepGoing = keepGoing;
	}

	public void run() {
		RestoreResult result = new RestoreResult();
		RestoreProgress progress = RestoreProgress.getInstance();
		try {
			if (keepGoing) {
				// setTotalSteps(0) also zeroes progress before the zero-count message is set.
				progress.setTotalSteps(0);
				progress.setProgress(0, RestoreStrings.phaseRunMessage(
						backupName, 0));
				RestoreTask.notifyProgress();
			}
			int entryNumber = 0;
			for (;;) {
				if (RestoreTask.isRestoreCancelled()) {
					break;
				}
				try {
						Object object = input.readObject();
						RestoreStep task = entryClass.cast(object);
						task.writeToContent();
					// Counts the outcome type that this entry's write left in Result.
					result.recordOutcome(Result.getLastResultType());
				} catch (EOFException e) {
					// end of the serialized entries
					break;
				} catch (ClassCastException e) {
					// Cast, XML and IO errors abort the whole loop through the outer handlers,
					// while any other exception from one entry only records -1 and reading goes
					// on.
					throw e;
				} catch (XStreamException e) {
					throw e;
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					result.recordOutcome(-1);
				}
				if (keepGoing) {
					entryNumber++;
					progress.setProgress(entryNumber, RestoreStrings
							.phaseRunMessage(backupName, entryNumber));
					RestoreTask.notifyProgress();
				}
			}
			// No summary is logged after a cancel.
			if (!RestoreTask.isRestoreCancelled() && keepGoing) {
				progress.appendLine(RestoreStrings.phaseRestoreMessage(result,
						backupName), result.getStatus());
				RestoreTask.notifyProgress();
			}
		} catch (ClassCastException e) {
			result.setStatusAndMessage(-1, RestoreStrings
					.xmlError(e.getMessage()));
			if (keepGoing) {
				progress.appendLine(result.getMessage(), result.getStatus());
				RestoreTask.notifyProgress();
			}
		} catch (XStreamException e) {
			result.setStatusAndMessage(-1, RestoreStrings
					.xmlError(e.getMessage()));
			if (keepGoing) {
				progress.appendLine(result.getMessage(), result.getStatus());
				RestoreTask.notifyProgress();
			}
		} catch (IOException e) {
			result.setStatusAndMessage(-1, RestoreStrings
					.readError(e.getMessage()));
			if (keepGoing) {
				progress.appendLine(result.getMessage(), result.getStatus());
				RestoreTask.notifyProgress();
			}
		} catch (Exception e) {
			result.setStatusAndMessage(-1, RestoreStrings
					.unexpectedError(e.getMessage()));
			if (keepGoing) {
				progress.appendLine(result.getMessage(), result.getStatus());
				RestoreTask.notifyProgress();
			}
		}
		// Published after errors and cancels too, so callers read it after run returns.
		RestoreResult.setCurrent(result);
	}
}
