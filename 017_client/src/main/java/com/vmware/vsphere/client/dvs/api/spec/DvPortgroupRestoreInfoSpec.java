package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;

/**
 * The spec that represents DVPortgroup configuration to be restored
 */
public class DvPortgroupRestoreInfoSpec {

   // The ConfigInfo that describes the current configuration of the DVPortgroup.
   public DistributedVirtualPortgroup.ConfigInfo currentConfig;

   // The ConfigSpec with only those ( differences ) parts of the ConfigSpec that need to be applied.
   public DistributedVirtualPortgroup.ConfigSpec configSpecDiff;

   // Flag that indicates if there's difference between the type of the DVPortgroup in memory and the type of the imported DVPortgroup.
   public boolean typeDifference;

   // Flag that indicates if the DVPortgroup was not found.
   public boolean portGroupNotFound;

   // Setting which represents the default VM settings of the parenting VDS.
   // May not be initialized if DVPortgroup is not restored from memory.
   public DistributedVirtualPort.Setting dvsDefaultPortConfig;

}
