/*
 * Query model bound to a Datastore that decides whether entering maintenance mode should warn,
 * using the datastore's VMs and the Storage DRS enabled flag read through its parent pod.
 */
package com.vmware.vsphere.client.dscluster.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang3.ArrayUtils;

@QueryBinding("Datastore")
public class DatastoreEnterMaintenanceModeWarningData {
   @Property("Datastore/vm")
   public ManagedObjectReference[] vms;

   @Property("Datastore/parentPod")
   public transient ManagedObjectReference parentPod;

   @Relationship("Datastore/parentPod")
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public transient boolean isStorageDrsEnabled;

   /**
    * Warns only if the datastore holds at least one VM and it has no parent pod or Storage DRS is
    * off there; for example, two VMs in an enabled pod give false.
    */
   public boolean getShouldWarn() {
      return !ArrayUtils.isEmpty(vms)
            && (parentPod == null || !isStorageDrsEnabled);
   }
}
