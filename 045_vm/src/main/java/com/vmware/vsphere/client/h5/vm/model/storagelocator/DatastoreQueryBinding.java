/*
 * Query binding for Datastore objects: each annotated field is filled from the named Datastore
 * property, and parentPod from the parentPod relationship as a nested StoragePodQueryBinding.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("Datastore")
public final class DatastoreQueryBinding extends IdentifiableQueryBinding {
   /**
    * Boxed Integer, so a missing value can be null instead of zero.
    */
   @Property("Datastore/info/vmfs/majorVersion")
   public Integer vmfsMajorVersion;

   @Property("Datastore/info/aliasOf")
   public String aliasOf;

   @Property("Datastore/info/containerId")
   public String containerId;

   @Relationship("Datastore/parentPod")
   @NestedQueryBinding
   public StoragePodQueryBinding parentPod;

   @Property("Datastore/grantedPrivileges")
   public String[] grantedPrivileges;
}
