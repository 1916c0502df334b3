package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for a row in the port groups list for network resource pool.
 */
@Dto
public class DvsNetworkResourcePoolPortgroupsListItemData {
   public String name;
   public String networkProtocolProfile;
   public String portBinding;
   public String vlan;
   /**
    * The counts are strings, so any numeric use must parse them first.
    */
   public String numVms;
   public String numPorts;

   public ManagedObjectReference pgRef;
}
