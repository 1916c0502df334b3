/*
 * Result data object for a host standby check: the host and cluster names, three boolean flags,
 * and two counts of virtual machines.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HostStandbyValidationResult extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String hostName;
   public String parentClusterName;
   public boolean lastStandbyExitUncertain;
   public boolean highAvailabilityCompromise;
   public boolean drsEnabled;
   public int vmsPoweredOn;
   public int vmsCount;
}
