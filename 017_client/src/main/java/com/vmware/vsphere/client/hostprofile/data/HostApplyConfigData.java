/*
 * Per-host apply result: remediation requirements and tasks, execute result errors, an untyped
 * execute result wrapper, and any exception raised.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostApplyConfigData {
   public ManagedObjectReference hostRef;
   public String[] remediationRequirements;
   public String[] remediationTasks;

   public String[] executeResultErrors;
   public Object executeResultWrapper;

   public Exception error;
}
