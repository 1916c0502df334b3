/*
 * Combines a host member's runtime info, the host name and host runtime with its uplink port
 * specs.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.RuntimeInfo;

public class HealthCheckRuntimeInfo {
   public HostMember.RuntimeInfo runtime;
   public String hostName;
   public RuntimeInfo hostRuntime;
   public UplinkPortSpec[] uplinks;
}
