package com.privino.migratorlib;

import java.util.Date;

public final class Result
{
	/**
	 * Result types
	 */

	/**
	 * The migration step was successfully completed
	 */
	public static final int SUCCESS = 0;

	/**
	 * The migration step was completed with partial success
	 */
	public static final int PARTIAL = 1;

	/**
	 * The migration step was failed
	 */
	public static final int FAILURE = -1;

	/**
	 * Holds the result of the most recent run; the static getters below fail if it is still null.
	 */
	private static Result lastResult = null;

	private int type;
	private String message;
	private String filename;

	private Date startTime;
	private long hours;
	private long minutes;
	private long seconds;

	public Result()
	{
		startTime = new Date();
		hours = 0;
		minutes = 0;
		seconds = 0;
		// A new result starts as SUCCESS with an empty message and zero sub-results.
		setResult(SUCCESS, "");
		subSuccess = 0;
		subPartial = 0;
		subFailure = 0;
	}

	/**
	 * Sets resulting file name
	 * 
	 * @param filename
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Sets the result, but with no message
	 * 
	 * @param type
	 *            result type
	 */
	public void setResult(int type)
	{
		this.type = type;
	}

	/**
	 * Sets the result
	 * 
	 * @param type
	 *            result type
	 * @param message
	 *            message appended to result
	 */
	public void setResult(int type, String message)
	{
		setResult(type);
		this.message = message;
	}

	public void copy(Result src)
	{
		this.type = src.type;
		this.message = src.message;
		this.subSuccess = src.subSuccess;
		this.subPartial = src.subPartial;
		this.subFailure = src.subFailure;
	}

	/**
	 * Differing types collapse to PARTIAL and the message is cleared; matching types keep this
	 * message. Sub-counts are always added.
	 */
	public void merge(Result other)
	{
		if (this.type != other.type) {
			this.type = PARTIAL;
			message = "";
		}

		subSuccess += other.subSuccess;
		subPartial += other.subPartial;
		subFailure += other.subFailure;
	}

	private int subSuccess;
	private int subPartial;
	private int subFailure;

	/**
	 * Type is derived from the counts, for example (3,0,1) gives PARTIAL, (0,0,2) gives FAILURE,
	 * and all zeros gives SUCCESS.
	 */
	public void setSubResults(int subSuccess, int subPartial, int subFailure)
	{
		if (subPartial != 0) {
			type = PARTIAL;
		} else if (subFailure == 0) {
			type = SUCCESS;
		} else {
			if (subSuccess == 0) {
				type = FAILURE;
			} else {
				type = PARTIAL;
			}
		}

		this.subSuccess = subSuccess;
		this.subPartial = subPartial;
		this.subFailure = subFailure;
	}

	/**
	 * Add sub-result type (failure, partial success or success)
	 * 
	 * @param type
	 */
	public void addSubResult(int type)
	{
		switch (type)
		{
		// A failed or partial sub-result only lowers a SUCCESS to PARTIAL; a FAILURE type stays
		// FAILURE.
		case Result.FAILURE:
			++subFailure;
			if (this.type == Result.SUCCESS)
				this.type = Result.PARTIAL;
			break;
		case Result.PARTIAL:
			++subPartial;
			if (this.type == Result.SUCCESS)
				this.type = Result.PARTIAL;
			break;
		case Result.SUCCESS:
			++subSuccess;
			break;
		}
	}

	/**
	 * Splits the elapsed time; for example 3,725,000 ms gives 1 h, 2 min and 5 s.
	 */
	private void finish()
	{
		Date endTime = new Date();

		long deltaTime = endTime.getTime() - startTime.getTime();

		hours = deltaTime / 1000 / 60 / 60;
		deltaTime %= 1000 * 60 * 60;
		minutes = deltaTime / 1000 / 60;
		deltaTime %= 1000 * 60;
		seconds = deltaTime / 1000;
	}

	public int getType()
	{
		return type;
	}

	public String getMessage()
	{
		return message;
	}

	public int getSubSuccess()
	{
		return subSuccess;
	}

	public int getSubPartial()
	{
		return subPartial;
	}

	public int getSubFailure()
	{
		return subFailure;
	}

	public int getSubTotal()
	{
		return subSuccess + subPartial + subFailure;
	}

	/**
	 * @return start time
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * @return the number of hours passed since start time
	 */
	public long getHours()
	{
		return hours;
	}

	/**
	 * @return the number of minutes passed since start time
	 */
	public long getMinutes()
	{
		return minutes;
	}

	/**
	 * @return the number of seconds passed since start time
	 */
	public long getSeconds()
	{
		return seconds;
	}

	/**
	 * @return file name to use for save or restore
	 */
	public String getFilename()
	{
		return filename;
	}

	public static void setLastResult(Result r)
	{
		if (r != null) {
			// The elapsed time is fixed at this moment, so hours, minutes and seconds stay zero
			// until the result is set as last.
			r.finish();
		}
		lastResult = r;
	}

	public static Result getLastResult()
	{
		return lastResult;
	}

	public static int getLastResultType()
	{
		return getLastResult().getType();
	}

	public static String getLastResultMessage()
	{
		return getLastResult().getMessage();
	}

	public boolean isSuccess()
	{
		return type == SUCCESS;
	}
}
