package com.vmware.vise.core.model.scheduler;

/**
 * Runs a given number of minutes after the server starts.
 */
public class AfterStartupScheduler extends Scheduler {
   public int minute;
}
