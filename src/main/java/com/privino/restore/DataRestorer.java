/*
 * Base class for one restore step. A subclass supplies XStream aliases (registerSchema), a phase
 * run before any record is read (restoreFromDatabase) and the record reader (restoreFromStream),
 * and the final methods here run them in order and log progress. RestoreTask calls beginGroup,
 * then restoreStream for a top-level XML entry or restoreFileEntry for each entry under the step's
 * folder, then flushGroup and saveSummary. Phases hand results over through the static
 * RestoreResult current slot: each phase stores its result there, and the caller copies or merges
 * it into summary. Progress text goes to the RestoreProgress singleton and is pushed to the screen
 * with RestoreTask.notifyProgress.
 */
package com.privino.restore;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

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

public abstract class DataRestorer {
	protected String basePath;
	/**
	 * Exact top-level zip entry name this restorer answers to; RestoreTask keys its file-name
	 * table by it.
	 */
	protected String fileName;
	protected String groupLabel;
	/**
	 * Zip folder whose entries go to restoreFileEntry; when it is null, the restorer is reachable
	 * only by file name.
	 */
	protected final String folder;
	/**
	 * Tally of the folder entries, created by the first restoreFileEntry call; it stays null, and
	 * flushGroup reports nothing, when no folder entry arrived.
	 */
	private RestoreResult groupResult;
	/**
	 * Running result of the whole step, created by beginGroup, so beginGroup must come before
	 * every method that uses it.
	 */
	private RestoreResult summary;

	protected DataRestorer(String basePath, String fileName) {
		this(basePath, fileName, (String) null, (String) null);
	}

	protected DataRestorer(String basePath, String fileName, String groupLabel, String folder) {
		this.basePath = basePath;
		this.fileName = fileName;
		this.groupLabel = groupLabel;
		this.folder = folder;
	}

	private void declareFields(XStream schema) {
		schema.alias("USERPATH", String.class);
		schema.alias("PRODUCT", String.class);
		schema.alias("MODEL", String.class);
		schema.alias("BUILD", String.class);
		schema.alias("IMEI", String.class);
		schema.alias("SNAPSHOTTIME", String.class);
		schema.alias("USER", String.class);
		schema.alias("OWNER", String.class);
		schema.alias("GENERATIONTIME", String.class);
		schema.alias("GENERATIONDATE", String.class);
		schema.alias("ANDREPORTVERSION", String.class);
	}

	protected void onStart() {
	}

	/**
	 * Resets summary, writes the numbered step heading and sets progress back to 0; RestoreTask
	 * counts index from 1.
	 */
	public final void beginGroup(int index) {
		summary = new RestoreResult();
		RestoreProgress progressInstance = RestoreProgress.getInstance();
		progressInstance.setResult(index, basePath);
		progressInstance.appendBoldLine(RestoreStrings.stepStartMessage(index, basePath));
		progressInstance.setProgress(0, RestoreStrings.phaseStartMessage());
		RestoreTask.notifyProgress();
		onStart();
	}

	/**
	 * Counts rows by querying _id before and after deleting everything, and stores the difference
	 * as the current result. Example: 10 before and 0 after gives setCounts(10, 0, 0), which is
	 * success. 7 deleted with 3 left gives updated. 0 deleted out of 10 gives failed. A null
	 * cursor from either query, or any exception, stores a failed result with a message.
	 */
	protected void clearUri(Uri contentUri, String phaseName) {
		RestoreResult summaryResult = new RestoreResult();

		RestoreProgress progressInstance = RestoreProgress.getInstance();
		try {
			progressInstance.setTotalSteps(0);
			progressInstance.setProgress(0, RestoreStrings.phaseDeleteMessage(phaseName));
			RestoreTask.notifyProgress();
			ContentResolver resolver = RestoreStrings.getContentResolver();
			Cursor cursor = resolver.query(contentUri, new String[] { "_id" }, null, null, "");
			if (cursor == null) {
				summaryResult.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.deleteErrorMessage(phaseName, RestoreStrings.noContentError(phaseName)));
				progressInstance.appendLine(summaryResult.getMessage(), summaryResult.getStatus());
				RestoreTask.notifyProgress();
				RestoreResult.setCurrent(summaryResult);
				return;
			}

			int availableCount;
			try {
				availableCount = cursor.getCount();
			} finally {
				cursor.close();
			}

			// A delete error is not reported here; it shows up in the second count instead.
			try {
				resolver.delete(contentUri, "", null);
			} catch (Exception error) {
			}
			cursor = resolver.query(contentUri, new String[] { "_id" }, null, null, "");

			if (cursor == null) {
				summaryResult.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.deleteErrorMessage(phaseName, RestoreStrings.noContentError(phaseName)));
				progressInstance.appendLine(summaryResult.getMessage(), summaryResult.getStatus());
				RestoreTask.notifyProgress();
				RestoreResult.setCurrent(summaryResult);
				return;
			} else {
				int remainingCount;
				try {
					remainingCount = cursor.getCount();
				} finally {
					cursor.close();
				}

				int deletedCount = availableCount - remainingCount;
				summaryResult.setCounts(deletedCount, 0, remainingCount);
				progressInstance.appendLine(RestoreStrings.phaseResultMessage(summaryResult, phaseName), summaryResult.getStatus());
				RestoreTask.notifyProgress();
				RestoreResult.setCurrent(summaryResult);
				return;
			}
		} catch (Exception error) {
			summaryResult.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.deleteErrorMessage(phaseName, error.getMessage()));
			progressInstance.appendLine(summaryResult.getMessage(), summaryResult.getStatus());
		}
		RestoreTask.notifyProgress();
		RestoreResult.setCurrent(summaryResult);
	}

	protected abstract void registerSchema(XStream schema);

	/**
	 * Default ignores the entry. restoreFileEntry takes the outcome afterwards from
	 * Result.getLastResultType(), and any exception thrown here counts the entry as failed.
	 */
	protected void readEntry(InputStream entryInput, String entryName) throws Exception {
	}

	/**
	 * Reads the 11 header strings that precede the records. On the first stream of a run, a file
	 * made on another phone model (MODEL, the third string) cancels the run in mode 1, so the
	 * screen asks first and restarts it in mode 2.
	 */
	private void onStreamOpened(ObjectInputStream stream, boolean readHeader) throws Exception {
		String[] header = new String[11];
		for (int i = 0; i < header.length; i++) {
			header[i] = (String) stream.readObject();
		}
		if (readHeader && RestoreTask.getMode() != 2 && !Build.MODEL.equals(header[2])) {
			RestoreTask.setMode(1);
			RestoreTask.setCancelled(true);
		}
	}

	/**
	 * Deserialization is limited to null, primitives, String, collections, maps and classes of
	 * this package and its subpackages; any other type in the XML is rejected.
	 */
	private void restrictTypes(XStream schema) {
		schema.addPermission(NoTypePermission.NONE);
		schema.addPermission(NullPermission.NULL);
		schema.addPermission(PrimitiveTypePermission.PRIMITIVES);
		schema.allowTypes(new Class[] { String.class });
		schema.allowTypeHierarchy(Collection.class);
		schema.allowTypeHierarchy(Map.class);
		schema.allowTypesByWildcard(new String[] { DataRestorer.class.getPackage().getName() + ".**" });
	}

	/**
	 * The cancel flag is checked before each stage, so the model check in onStreamOpened can stop
	 * the step before anything is deleted. If it does, summary keeps its default success status.
	 * readHeader is true only for the run's first top-level stream.
	 */
	public final void restoreStream(InputStream rawInput, boolean readHeader) {
		RestoreProgress progressInstance = RestoreProgress.getInstance();
		try {
			if (!RestoreTask.isRestoreCancelled()) {
				XStream schema = new XStream(new DomDriver());
				restrictTypes(schema);
				declareFields(schema);
				registerSchema(schema);

				ObjectInputStream stream = schema.createObjectInputStream(rawInput);

				onStreamOpened(stream, readHeader);
				if (!RestoreTask.isRestoreCancelled()) {
					// existing data is cleared first; the stream is only read if that succeeded
					restoreFromDatabase();
					// Any non-success from the clearing phase, even a partial delete (updated),
					// fails the whole step, and the records are then not read.
					summary.copyFrom(RestoreResult.getCurrent());
					if (summary.getStatus() != RestoreResult.ST_SUCCESS) {
						summary.setStatus(RestoreResult.ST_FAILED);
					} else {
						if (!RestoreTask.isRestoreCancelled()) {
							restoreFromStream(stream);
							summary.mergeFrom(RestoreResult.getCurrent());
						}
					}
				}
			}
		} catch (XStreamException rethrow) {
			// XStreamException is unchecked, so it must be caught ahead of the general Exception
			// clause to get the XML-specific message.
			summary.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.xmlError(rethrow.getMessage()));
			progressInstance.appendLine(summary.getMessage(), summary.getStatus());
			RestoreTask.notifyProgress();
		} catch (IOException error) {
			summary.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.readError(error.getMessage()));
			progressInstance.appendLine(summary.getMessage(), summary.getStatus());
			RestoreTask.notifyProgress();
		} catch (Exception error) {
			summary.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.unexpectedError(error.getMessage()));
			progressInstance.appendLine(summary.getMessage(), summary.getStatus());
			RestoreTask.notifyProgress();
		} catch (OutOfMemoryError error) {
			// OutOfMemoryError is not an Exception, so this separate clause is what keeps it from
			// escaping restoreStream.
			summary.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.unexpectedError(error.getMessage()));
			progressInstance.appendLine(summary.getMessage(), summary.getStatus());
			RestoreTask.notifyProgress();
		}
	}

	protected abstract void restoreFromStream(ObjectInputStream stream);

	protected abstract void restoreFromDatabase();

	/**
	 * Each entry's outcome is added to groupResult, but the counter shown with groupLabel rises
	 * only when readEntry returns normally. For example, entries that succeed, throw, then succeed
	 * leave the counter at 2 while groupResult counts 3.
	 */
	public void restoreFileEntry(InputStream input, String entryName) {
		RestoreProgress progressInstance = RestoreProgress.getInstance();
		if (groupResult == null) {
			groupResult = new RestoreResult();
			progressInstance.setTotalSteps(0);
			progressInstance.setProgress(0, RestoreStrings.phaseRunMessage(groupLabel, 0));
			RestoreTask.notifyProgress();
		}

		try {
			readEntry(input, entryName);
			int entryStatus = Result.getLastResultType();
			groupResult.recordOutcome(entryStatus);

			int current = progressInstance.getProgress();
			current += 1;

			progressInstance.setProgress(current, RestoreStrings.phaseRunMessage(groupLabel, current));
			RestoreTask.notifyProgress();
		} catch (IOException error) {
			groupResult.recordOutcome(RestoreResult.ST_FAILED);
		} catch (Exception error) {
			groupResult.recordOutcome(RestoreResult.ST_FAILED);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * Publishes summary as the current result, where RestoreTask reads it with getCurrentStatus.
	 * Call flushGroup first so the folder entries are included.
	 */
	public final void saveSummary() {
		RestoreProgress progressInstance = RestoreProgress.getInstance();
		progressInstance.appendLine(RestoreStrings.stepResultMessage(summary), summary.getStatus());
		RestoreTask.notifyProgress();
		RestoreResult.setCurrent(summary);
	}

	/**
	 * Merges the folder tally into summary through the current slot. Without folder entries, the
	 * current result is left untouched.
	 */
	public final void flushGroup() {
		if (groupResult != null) {
			RestoreProgress progressInstance = RestoreProgress.getInstance();
			progressInstance.appendLine(RestoreStrings.phaseRestoreMessage(groupResult, groupLabel), groupResult.getStatus());
			RestoreTask.notifyProgress();
			RestoreResult.setCurrent(groupResult);
			summary.mergeFrom(RestoreResult.getCurrent());
		}
	}
}
