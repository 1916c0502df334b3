package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Represents the virtual machine data needed for Datastore Cluster connectivity.
 */
@QueryBinding("StoragePod")
public class DsClusterConnectivityVmData {
   /**
    * Represents the cluster's virtual machines
    */
   @NestedQueryBinding
   @Relationship("StoragePod/vm")
   protected DsClusterConnectivityVmListData[] vms;

   /**
    * Never returns null: an unbound VM relationship yields a fresh empty array, while the field
    * itself stays null.
    */
   public DsClusterConnectivityVmListData[] getVms() {
      DsClusterConnectivityVmListData[] result = vms;

      if (result == null) {
         result = new DsClusterConnectivityVmListData[0];
      }

      return result;
   }
}
