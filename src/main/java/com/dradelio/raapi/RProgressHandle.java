/*
 * Host progress indicator; a task reports through it by work-unit count, by message text, or both.
 */
package com.dradelio.raapi;

/** Host progress indicator. */
public interface RProgressHandle {

    void start();

    void switchToDeterminate(int workunits);

    void progress(String message, int workunit);

    void progress(String message);

    void progress(int workunit);

    void setDisplayName(String name);
}
