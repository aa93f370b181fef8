/*
 * Holds one relative; BackupTask2 writes mLabel only when mType is "custom".
 */
package com.privino.restore.item;

public class BaseRelative {
  public String mName;
  public String mType;
  public String mLabel;
}
