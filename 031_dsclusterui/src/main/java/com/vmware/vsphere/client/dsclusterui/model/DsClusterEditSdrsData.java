package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;

/**
 * Represents the SDRS configuration data needed for the Datastore Cluster SDRS
 * Configure views. objects that may be bound to the query in order to retrieve
 * specific cluster property. To get additional property:
 *    1) Extend this class
 *    2) Add the property binding with particular access path relative to cluster
 *    root. The field should have the corresponding name which is then
 *    automatically bound to the specified access path in the query result.
 *
 */
@QueryBinding("StoragePod")
public class DsClusterEditSdrsData extends DsClusterBaseSdrsData {

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceEnabled")
   public boolean ioLoadBalanceEnabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultIntraVmAffinity")
   public boolean defaultIntraVmAffinity;

   /**
    * Bound as long here, while ClusterStorageDrsConfiguration binds the same path as int.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/loadBalanceInterval")
   public long loadBalanceInterval;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/option")
   public OptionValue[] advancedOptions;

   @NestedQueryBinding
   @Relationship("StoragePod/childEntity")
   public DsClusterDatastoreData[] datastoreCapacities;

   /**
    * Returns the interval object itself; ClusterStorageDrsConfiguration returns only its text.
    */
   public SdrsLoadBalanceInterval getConvertedLoadBalanceInterval() {
      return DsClusterUtil.getLoadBalanceInterval(loadBalanceInterval,
            60000);
   }

   /**
    * Smallest capacity among the child datastores, formatted in GB.
    */
   public String getMinDatastoreCapacityGB() {
      Long minDatastoreCapacity = DsClusterUtil
            .getDatastoreMinCapacity(datastoreCapacities);
      // The conversion unit 1073741824 is 2^30, so 536870912000 bytes corresponds to 500 GB.
      return FormatUtil.getDataSizeFormatted(minDatastoreCapacity,
            2,
            1L,
            1073741824, // conversion = 1 GB
            false);
   }

   /**
    * Checks whether the cluster's datastores are of type NFS41, judged by the
    * first datastore.
    *
    * @return True if the first datastore is NFS41, false otherwise.
    */
   public boolean getIsNfs41DatastoreCluster() {
      // Same rule as ClusterStorageDrsConfiguration: only the first datastore decides, and null or
      // empty gives false.
      return (datastoreCapacities != null)
            && (datastoreCapacities.length > 0)
            && ("NFS41".equals(datastoreCapacities[0].type));
   }
}
