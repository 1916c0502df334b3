/*
 * Query binding for one datastore as listed among the fault tolerance datastore choices: space
 * figures, name, type, thin provisioning and shared access flags, and details of its parent
 * storage pod. The three formatted getters turn the raw space fields into display strings through
 * FormatUtil.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.util.FormatUtil;

@QueryBinding("Datastore")
public class FtDatastoresSummaryInfo extends IdentifiableQueryBinding {
   @Property("Datastore/provisionedSpace")
   public long provisionedSpace;
   
   @Property("Datastore/summary/capacity")
   public long capacity;
   
   @Property("Datastore/summary/freeSpace")
   public long freeSpace;
   
   @Property("Datastore/name")
   public String name;
   
   @Property("Datastore/capability/perFileThinProvisioningSupported")
   public Boolean isThinProvisioningSupported;
   
   @Property("Datastore/summary/type")
   public String type;
   
   @Property("Datastore/vStorageSupport")
   public String vStorageSupport;
   
   @Property("Datastore/summary/multipleHostAccess")
   public Boolean multipleHostAccess;
   
   /**
    * Both pod fields follow the parentPod relationship from the datastore to a storage pod and
    * read that pod's name and its storage DRS enabled flag.
    */
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/summary/name")
   public String parentPodName;
   
   @Relationship("Datastore/parentPod")
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean storagePodEnabled;
   
   public String getCapacityFormatted() {
      return FormatUtil.getStorageFormatted(capacity, 1, -1);
   }
   
   public String getFreeSpaceFormatted() {
      return FormatUtil.getStorageFormatted(freeSpace, 1, -1);
   }
   
   public String getProvisionedSpaceFormatted() {
      return FormatUtil.getStorageFormatted(provisionedSpace, 1, -1);
   }
}
