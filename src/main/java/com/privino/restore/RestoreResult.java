/*
 * Holds one outcome: a status (success, failed, or updated for mixed results), a message, counts
 * of unchanged, restored and failed items, and the time since construction. A single static
 * current slot passes results between phases. setCurrent also stamps the elapsed time, so a
 * result's clock stops when it is published. A result is built in one go (setCounts,
 * setStatusAndMessage), item by item (recordOutcome), or from other results (copyFrom, mergeFrom).
 */
package com.privino.restore;

import java.util.Date;

public final class RestoreResult {
	private Date startTime = new Date();
	private static RestoreResult current = null;

	public RestoreResult() {
		setStatusAndMessage(ST_SUCCESS, "");
		unchangedCount = 0;
		restoredCount = 0;
		failedCount = 0;
	}

	public static void setCurrent(RestoreResult result) {
		if (result != null) {
			result.computeElapsed();
		}
		current = result;
	}

	public static RestoreResult getCurrent() {
		return current;
	}

	/**
	 * Requires a current result to have been set.
	 */
	public static int getCurrentStatus() {
		RestoreResult result = getCurrent();
		return result.getStatus();
	}

	private long hours = 0;
	private long minutes = 0;
	private long seconds = 0;

	/**
	 * 3,725,000 ms splits into 1 hour, 2 minutes and 5 seconds.
	 */
	private void computeElapsed() {
		Date currentTime = new Date();
		long elapsed = currentTime.getTime() - startTime.getTime();
		hours = elapsed / 1000 / 60 / 60;
		elapsed = elapsed % (1000 * 60 * 60);
		minutes = elapsed / 1000 / 60;
		elapsed = elapsed % (1000 * 60);
		seconds = elapsed / 1000;
	}

	public static final int ST_SUCCESS = 0;
	public static final int ST_FAILED = -1;
	public static final int ST_UPDATED = 1;

	private int status;
	private String message;
	private int unchangedCount;
	private int restoredCount;
	private int failedCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * With nothing restored, no failures gives success, only failures gives failed, and a mix
	 * gives updated; any restored item gives updated.
	 */
	public void setCounts(int unchanged, int restored, int failed) {
		if (restored != 0)
			status = ST_UPDATED;
		else if (failed == 0)
			status = ST_SUCCESS;
		else if (unchanged == 0)
			status = ST_FAILED;
		else
			status = ST_UPDATED;
		unchangedCount = unchanged;
		restoredCount = restored;
		failedCount = failed;
	}

	public void setStatusAndMessage(int status, String message) {
		setStatus(status);
		this.message = message;
	}

	public void copyFrom(RestoreResult other) {
		status = other.status;
		message = other.message;
		unchangedCount = other.unchangedCount;
		restoredCount = other.restoredCount;
		failedCount = other.failedCount;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Other values are ignored. A failure followed by a success ends as updated, with one
	 * unchanged and one failed.
	 */
	public void recordOutcome(int outcome) {
		switch (outcome) {
		case ST_SUCCESS:
			unchangedCount += 1;
			if (status == ST_FAILED && failedCount > 0)
				status = ST_UPDATED;
			break;
		case ST_FAILED:
			failedCount += 1;
			if (unchangedCount == 0 && restoredCount == 0)
				status = ST_FAILED;
			else if (status == ST_SUCCESS)
				status = ST_UPDATED;
			break;
		case ST_UPDATED:
			restoredCount += 1;
			if (status == ST_SUCCESS || status == ST_FAILED)
				status = ST_UPDATED;
			break;
		}
	}

	/**
	 * Differing statuses, such as success merged with failed, become updated with an empty
	 * message; equal statuses keep this object's status and message.
	 */
	public void mergeFrom(RestoreResult other) {
		if (status != other.status) {
			status = ST_UPDATED;
			message = "";
		}
		unchangedCount += other.unchangedCount;
		restoredCount += other.restoredCount;
		failedCount += other.failedCount;
	}

	public int getUnchangedCount() {
		return unchangedCount;
	}

	public int getRestoredCount() {
		return restoredCount;
	}

	public int getTotalCount() {
		return unchangedCount + restoredCount + failedCount;
	}

	public long getHours() {
		return hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public long getSeconds() {
		return seconds;
	}

	public boolean isSuccess() {
		return status == ST_SUCCESS;
	}
}
