/*
 * Single shared record of the running restore: a result code and message, a step total, the
 * current progress with its message, and a styled log that the activity displays. Resetting
 * cascades. resetProgress calls setResult, setResult calls setTotalSteps(1), and setTotalSteps
 * calls setProgress(0, ""); resetProgress then clears the log itself. Log lines carry bold or
 * colour spans over their text only.
 */
package com.privino.restore;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public final class RestoreProgress {

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static RestoreProgress INSTANCE = new RestoreProgress();
	
	public static RestoreProgress getInstance() {
		return INSTANCE;
	}
	
	private int phase;
	private int progress;
	private int totalSteps;
	private int resultCode;
	private String resultMessage;
	private String progressMessage;
	private SpannableStringBuilder log;

	private RestoreProgress() {
		log = new SpannableStringBuilder();
		resetProgress(0);
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void resetProgress(int phase) {
		this.phase = phase;
		setResult(0, "");
		log.clear();
	}
	
	public void setResult(int resultCode, String resultMessage) {
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
		setTotalSteps(1);
	}

	/**
	 * Adds a newline first if the log is not empty, then bolds only the new text. An empty or null
	 * line adds nothing beyond that separator.
	 */
	public void appendBoldLine(String line){
		int len = log.length();
		if(len != 0){
			log.append("\n");
			len = log.length();
		}
		if(!TextUtils.isEmpty(line)) {
			log.append(line);
			log.setSpan(new StyleSpan(Typeface.BOLD), len, log.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			log.append("\n");
		}
		
	}
	
	
	/**
	 * Status 0 adds plain text, -1 red, 1 blue and any other value cyan. The span covers the line
	 * but not its trailing newline.
	 */
	public void appendLine(String line, int status){
		int len = log.length();
		log.append(line);
		if (status != 0) {
			int color = Color.CYAN;
			switch (status) {
			case -1:
				color = Color.RED;
				break;
			case 1:
				color = Color.BLUE;
				break;
			}
			log.setSpan(new ForegroundColorSpan(color), len, log.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		log.append("\n");
	}
	
	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Also resets progress to 0 with an empty message.
	 */
	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
		setProgress(0, "");
	}

	
	public void setProgress(int progress, String progressMessage) {
		this.progress = progress;
		this.progressMessage = progressMessage;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public String getProgressMessage() {
		return progressMessage;
	}
	
	/**
	 * Returns the live builder, not a snapshot.
	 */
	public CharSequence getLog() {
		return log;
	}
	
}
