/*
 * Maps a Datastore query result to its VMFS major version, and through the parentPod relationship
 * to a nested StoragePodQueryBinding for the pod that contains the datastore.
 */
package com.vmware.vsphere.client.vm.model.provisioning;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("Datastore")
public final class DatastoreQueryBinding extends IdentifiableQueryBinding {

   @Property("Datastore/info/vmfs/majorVersion")
   public Integer vmfsMajorVersion;

   @Relationship("Datastore/parentPod")
   @NestedQueryBinding
   public StoragePodQueryBinding parentPod;

}
