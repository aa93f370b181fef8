package com.privino.migratorlib;

/**
 * What the restore wizard (DownloadActivity) has chosen so far: the import settings, plus the SMS
 * app to put back afterwards, the backup's label and how many messages came back.
 */
public class RestoreState extends XmlImportHandler.ImportConfig {
	public String savedSmsApp;
	public String serverLabel;
	public int importedMessageCount;
}
