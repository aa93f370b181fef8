package com.privino.migratorlib;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * An utility class, which contains information about migration progress
 */
public final class Progress
{

	/**
	 * A static worker instance
	 */
	private static Progress curProgress = new Progress();

	/**
	 * Current step number
	 */
	private int stepNo;
	/**
	 * Total steps amount
	 */
	private int stepTotal;
	/**
	 * Current step label
	 */
	private String stepLabel;

	/**
	 * Current action number
	 */
	private int actNo;
	/**
	 * Total actions amount
	 */
	private int actTotal;
	/**
	 * Current action label
	 */
	private String actLabel;

	/**
	 * Results log
	 */
	private SpannableStringBuilder log;

	/**
	 * The default constructor
	 */
	private Progress()
	{
		// The log must exist before initSteps, which clears it.
		log = new SpannableStringBuilder();
		initSteps(0);
	}

	/**
	 * @param stepTotal
	 *            total number of steps
	 */
	public void initSteps(int stepTotal)
	{
		this.stepTotal = stepTotal;
		// Resetting the step also resets the actions to a total of 1 at action 0.
		setStep(0, "");
		log.clear();
	}

	/**
	 * Sets current step number and label
	 */
	public void setStep(int no, String label)
	{
		stepNo = no;
		stepLabel = label;
		initActions(1);
	}

	public void initActions(int total)
	{
		actTotal = total;
		setAction(0, "");
	}

	public void setAction(int no, String label)
	{
		actNo = no;
		actLabel = label;
	}

	public void logTitle(String title)
	{
		int pos = log.length();
		// Titles after the first are separated from earlier output by one blank line; only the
		// title text itself is made bold.
		if (pos != 0) {
			log.append("\n");
			pos = log.length();
		}
		if (!TextUtils.isEmpty(title)) {
			log.append(title);
			StyleSpan iss = new StyleSpan(Typeface.BOLD);
			log.setSpan(iss, pos, log.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			log.append("\n");
		}
	}

	public void logResult(String message, int resultType)
	{
		// Zero means no colour, so successful results keep the default text colour; unknown result
		// types are shown in cyan.
		int color = 0;
		int pos = log.length();
		log.append(message);
		switch (resultType) {
		case Result.SUCCESS:
			break;
		case Result.PARTIAL:
			color = Color.BLUE;
			break;
		case Result.FAILURE:
			color = Color.RED;
			break;
		default:
			color = Color.CYAN;
			break;
		}
		if (color != 0) {
			ForegroundColorSpan fcs = new ForegroundColorSpan(color);
			log.setSpan(fcs, pos, log.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		log.append("\n");
	}

	/**
	 * @return current step number
	 */
	public int getStepNo()
	{
		return stepNo;
	}

	/**
	 * @return total number of steps
	 */
	public int getStepTotal()
	{
		return stepTotal;
	}

	/**
	 * @return current step label
	 */
	public String getStepLabel()
	{
		return stepLabel;
	}

	/**
	 * @return current action number
	 */
	public int getActionNo()
	{
		return actNo;
	}

	/**
	 * @return total number of actions
	 */
	public int getActionTotal()
	{
		return actTotal;
	}

	/**
	 * @return current action label
	 */
	public String getActionLabel()
	{
		return actLabel;
	}

	public CharSequence getLog()
	{
		// Returns the live builder, so later log calls change what the caller holds.
		return log;
	}

	/**
	 * @return static worker instance
	 */
	public static Progress getCurProgress()
	{
		return curProgress;
	}
}
