package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vise.core.model.data;

/**
 * Holds information about the corresponding uplink port and the related uplink.
 */
@data
public class HealthCheckRuntimeInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * runtime and hostRuntime use different RuntimeInfo types: the switch host member's and the
    * host's own.
    */
   public HostMember.RuntimeInfo runtime;
   public String hostName;
   public RuntimeInfo hostRuntime;
   public UplinkPortSpec[] uplinks;
}
