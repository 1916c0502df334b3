/*
 * Query binding over Datastore that reads each datastore's host mounts and pulls, for every
 * related host, its file system mount info.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.Datastore;

@QueryBinding("Datastore")
public class HardwareAccelerationData extends IdentifiableQueryBinding {
   @Property("Datastore/hostMount")
   public Datastore.HostMount[] hostMounts;

   /**
    * Follows Datastore/hostKey and runs a nested HostSystem query, filling one entry per related
    * host.
    */
   @NestedQueryBinding
   @Relationship("Datastore/hostKey")
   public HostFileSystemMountsData[] hostFileSystemMounts;
}
