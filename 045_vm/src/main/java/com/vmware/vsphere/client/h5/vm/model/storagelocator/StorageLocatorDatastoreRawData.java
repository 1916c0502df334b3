/*
 * Binds raw Datastore query results: summary and capability objects, VMFS major version, alias and
 * container ids, vStorage support, granted privileges, and the parent storage pod through a nested
 * StoragePodQueryBinding. It has every field of DatastoreQueryBinding plus summary, capability and
 * vStorageSupported.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.Datastore;

@QueryBinding("Datastore")
public class StorageLocatorDatastoreRawData extends IdentifiableQueryBinding {

   @Property("Datastore/summary")
   public Datastore.Summary summary;

   @Property("Datastore/capability")
   public Datastore.Capability capability;

   @Property("Datastore/info/vmfs/majorVersion")
   public Integer vmfsMajorVersion;

   @Property("Datastore/info/aliasOf")
   public String aliasOf;

   @Property("Datastore/info/containerId")
   public String containerId;

   /**
    * Boxed Boolean, so it can be null when unset, unlike the primitive flag of the same name on
    * StorageLocatorDatastoreItem.
    */
   @Property("Datastore/vStorageSupported")
   public Boolean vStorageSupported;

   @NestedQueryBinding
   @Relationship("Datastore/parentPod")
   public StoragePodQueryBinding parentPod;

   @Property("Datastore/grantedPrivileges")
   public String[] grantedPrivileges;

}
