/*
 * Contract for registering workflow step handlers, optionally with a cleanup callback, and for
 * running those callbacks.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.binding.vim.modularity.WorkflowStepHandler;

public interface VcModularityManager {
   public void registerWorkflowHandler(String name, WorkflowStepHandler h);

   public void registerWorkflowHandler(String name, WorkflowStepHandler h,
                                       VcModularityRegistrationCleanupCallback cb);

   public void cleanup();
}
