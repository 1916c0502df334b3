/*
 * Describes a remediation request: the profile reference, a reboot flag, per-host requirements,
 * execution results keyed by string, and deferred host settings held as dynamic objects.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.DynamicObject;

import java.util.Map;

public class RemediationSpec {
   public ManagedObjectReference profileReference;
   public boolean rebootHosts;
   public HostRequirements[] hostRequirements;
   public Map<String, ExecuteResultWrapper> hostsExecutionResults;
   public DynamicObject[] deferredHostSettings;
}
