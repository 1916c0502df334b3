package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;

/**
 * Represents the SDRS configuration data of a datastore cluster; objects that
 * may be bound to the query in order to retrieve the specific cluster SDRS
 * property. To get additional property:
 * 1) Extend this class
 * 2) Add the property binding with particular access path relative to cluster
 * root object. The field should have the corresponding name which is automatically
 * bound to the specified access path in the query result.
 */
@QueryBinding("StoragePod")
public class ClusterStorageDrsConfiguration extends DsClusterBaseSdrsData {

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceEnabled")
   public boolean ioLoadBalanceEnabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultIntraVmAffinity")
   public boolean defaultIntraVmAffinity;

   /**
    * Kept protected and int, and exposed only as text; DsClusterEditSdrsData binds the same path
    * as a long.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/loadBalanceInterval")
   protected int loadBalanceInterval;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/option")
   public OptionValue[] advancedOptions;

   /**
    * Nested query over the pod's children; each element carries one datastore's capacity and type.
    */
   @NestedQueryBinding
   @Relationship("StoragePod/childEntity")
   public DsClusterDatastoreData[] datastoreCapacities;

   public String getLoadBalanceInterval() {
      // Returns the text form of the interval object, "<value> <localized unit>", rather than the
      // object itself.
      return DsClusterUtil.getLoadBalanceInterval(loadBalanceInterval, 60000).toString();
   }

   /**
    * Checks whether the cluster's datastores are of type NFS41, judged by the
    * first datastore.
    *
    * @return True if the first datastore is NFS41, false otherwise.
    */
   public boolean getIsNfs41DatastoreCluster() {
      // Only the first child datastore decides; a null or empty list gives false instead of
      // throwing.
      return (datastoreCapacities != null)
            && (datastoreCapacities.length > 0)
            && ("NFS41".equals(datastoreCapacities[0].type));
   }
}
