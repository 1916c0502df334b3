package com.vmware.vsphere.client.dvs.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Per-host row describing a host relative to one DVS. Membership and compatibility are separate
 * flags that nothing here ties together, so a non-member host can still be reported compatible.
 * The DVS connection state is a plain string, unlike the host state enums.
 */
@data
public class DvsHostMemberInfo extends DataObjectImpl {
   /*
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L;
   /*
    * Reference to the host which contains the information.
    */
   public ManagedObjectReference hostRef;
   /*
    * Name of the host which contains the information.
    */
   public String hostName;
   /*
    * Name of the cluster where the host is located
    */
   public String clusterName;
   /*
    * Flag whether the host is in maintenance mode.
    */
   public boolean isHostInMaintenance;
   /*
    * Power state of the host.
    */
   public  HostSystem.PowerState hostPowerState;
   /*
    * Connection state of the host.
    */
   public  HostSystem.ConnectionState hostConnectionState;
   /*
    * Connection state of the host for the giver DVS
    */
   public String dvsConnectionState;
   /*
    * True if the host is a member of the DVS
    */
   public boolean isDvsMember;
   /*
    * Flag whether the host is compatible with the DVS
    */
   public boolean isDvsCompatible;
   /*
    * The maximum number of ports allowed on the virtual switch in this host.
    */
   public int  maxProxySwitchPorts;
}
