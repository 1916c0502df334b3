package com.vmware.vsphere.client.library.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Host properties, nested through hostsData in both SubscriptionsClusterData and
 * SubscriptionsResourcePoolData. Those classes refer to this class by its spelling as it stands,
 * so a rename must update both. A host can perform an action only if the method is absent from
 * disabledMethods and the matching privilege is present in privileges.
 */
@QueryBinding("HostSystem")
public class SusbcriptionsHostData extends
      IdentifiableQueryBinding {

   /*
    * Resource Pool containing this host
    * It might be either root resource pool or Cluster resource pool if host added directly to VC
    * Or regular resource pool if host added to VC as standalone
    */
   @Property("HostSystem/resourcePool")
   public ManagedObjectReference resourcePool;
   
   /*
    * Parent managed object containing the host
    * It might be either Cluster, VC root folder ("host" folder) or other folder if host is standalone and added to VC
    */
   @Property("HostSystem/parent")
   public ManagedObjectReference parent;
   
   /**
    * Methods which are disabled on the host.
    * Whether the deploy managed object is able to perform certain actions, can be represented
    * by disabledMethod = "ExportVm"
    */
   @Property("HostSystem/disabledMethod")
   public String[] disabledMethods;
   
   /*
    * Connection state for the host. Needed to check whether the host is connected
    */
   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;
   
   /*
    * Maintenance mode for the host. Needed to check whether host is in maintenance mode
    */
   @Property("HostSystem/runtime/inMaintenanceMode")
   public boolean inMaintenanceMode;
   
   /*
    * Defines the set of privileges, which the current user has on the host
    * For instance, user might have disabledMethod = ExportVm allowed, but still not have the ExportVM privilege
    */
   @Property("HostSystem/grantedPrivileges")
   public String[] privileges;
}
