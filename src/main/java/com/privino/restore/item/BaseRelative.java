package com.privino.migratorlib;

/**
 * Relative name, type and custom label.
 */
public class BaseRelative {
  public String mName;
  public String mType;
  public String mLabel;
}
