package com.vmware.vsphere.client.dvs.api;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * POJO containing different information for host: connected and compatibility state, power state and etc...
 */
public class DvsHostMemberInfo {
   public ManagedObjectReference hostRef;
   public String hostName;
   public String clusterName;

   // Host power state
   public boolean isHostInMaintenance;
   /**
    * Power state of the host itself; maintenance mode is kept in its own flag above.
    */
   public HostSystem.PowerState hostPowerState;
   /**
    * Connection state of the host object, separate from the dvs connection text below.
    */
   public HostSystem.ConnectionState hostConnectionState;

   // Short description of the connection status
   public String dvsConnectionState;

   // Whether the host is a member of the dvs
   public boolean isDvsMember;

   // Whether the host is compatible with the dvs
   public boolean isDvsCompatible;
   // Maximum proxy switch ports supported on host
   public int maxProxySwitchPorts;

   // The primary icon of the host
   public String primaryIconId;
}
