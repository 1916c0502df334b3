package com.vmware.vise.core.model.scheduler;

import java.util.Date;

/**
 * Runs once, at the given time (null for now).
 */
public class OnceScheduler extends Scheduler {
   public Date runAt;
}
