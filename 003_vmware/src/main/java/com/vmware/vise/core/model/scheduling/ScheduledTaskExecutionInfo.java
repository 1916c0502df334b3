/*
 * Records one run of a scheduled task: its start and end times, its state and its operation
 * results.
 */
package com.vmware.vise.core.model.scheduling;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.monitor.TaskState;

import java.util.Date;

/**
 * One run of a scheduled task.
 */
public class ScheduledTaskExecutionInfo {
   public Date startTime;
   public Date endTime;
   public TaskState state;
   public OperationResult[] result;
}
