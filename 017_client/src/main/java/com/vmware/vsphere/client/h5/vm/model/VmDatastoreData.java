/*
 * Query-bound model for a Datastore holding its own key and name plus data from the storage pod
 * reached through Datastore/parentPod: the pod's Storage DRS enabled and default intra-VM affinity
 * flags, its name, its child datastores and its granted privileges. The privileges stay private
 * and are only exposed through getHasConfigPrivilege.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

@QueryBinding("Datastore")
public class VmDatastoreData {
   @Property("@modelKey")
   public ManagedObjectReference datastoreRef;
   @Property("Datastore/name")
   public String datastoreName;

   @Property("Datastore/parentPod")
   public ManagedObjectReference parentPod;
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean drsEnabled;
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultIntraVmAffinity")
   public Boolean defaultIntraVmAffinity;
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/name")
   public String podName;
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/childEntity")
   public ManagedObjectReference[] datastoreRefs;
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/grantedPrivileges")
   private String[] privileges;

   /**
    * Get if privileges has Privilege<br>
    * It returns flag "StoragePod.Config" from the grantedPrivileges property
    */
   public Boolean getHasConfigPrivilege() {
      // Starts as false so that a null or empty privileges array gives false rather than null.
      Boolean result = false;
      final String storagePodConfigPrivilege = "StoragePod.Config";
      if (ArrayUtils.isNotEmpty(privileges)) {
         // Exact, case-sensitive match: {"StoragePod.Config"} gives true, while
         // {"storagepod.config"} gives false.
         result = Arrays.asList(privileges).contains(storagePodConfigPrivilege);
      }
      return result;
   }
}
