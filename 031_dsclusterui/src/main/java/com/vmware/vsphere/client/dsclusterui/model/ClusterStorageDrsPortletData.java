package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.storageDrs.SpaceLoadBalanceConfig;

/**
 * Represents the cluster SDRS data needed for the Storage DRS Portlet.
 * Objects that may be bound to the query in order to retrieve specific cluster
 * SDRS properties.
 */
@QueryBinding("StoragePod")
public class ClusterStorageDrsPortletData {
   /**
    * Boxed, unlike the boolean in DsClusterBaseSdrsData, so it can stay null when no value is
    * bound.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean enabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultVmBehavior")
   public String defaultVmBehavior;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/spaceLoadBalanceConfig")
   public SpaceLoadBalanceConfig spaceLoadBalanceConfig;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceEnabled")
   public boolean ioLoadBalanceEnabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceConfig/ioLatencyThreshold")
   public int ioLatencyThreshold;

   /**
    * The _length suffix binds the array's element count, not the array itself; faultsCount works
    * the same way.
    */
   @Property("StoragePod/podStorageDrsEntry/recommendation._length")
   public long recommendationsCount;

   @Property("StoragePod/podStorageDrsEntry/drsFault._length")
   public long faultsCount;
}
