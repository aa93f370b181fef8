/*
 * Mutable progress snapshot shared by tasks and their dialogs; a max of -1 means the total is
 * unknown.
 */
package com.privino.migratorlib;

public final class ProgressState {
    public int current;
    public int max = -1;
    public String message;
}
