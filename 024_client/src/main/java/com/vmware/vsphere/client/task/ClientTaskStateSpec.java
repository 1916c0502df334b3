/*
 * Carries a task's state, integer progress and an optional error message with its format
 * parameters; ClientTaskCreationSpec builds on it.
 */
package com.vmware.vsphere.client.task;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.core.model.optional;

@data
public class ClientTaskStateSpec {
   public TaskState state;

   public int     progress;

   @optional
   public String errorMessage;

   @optional
   public String[] errorMessageParams;
}
