/*
 * Maps a StoragePod query result to the pod summary and to the podConfig enabled flag under its
 * storage DRS entry. DatastoreQueryBinding nests this binding for a datastore's parent pod.
 */
package com.vmware.vsphere.client.vm.model.provisioning;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.StoragePod;

@QueryBinding("StoragePod")
public final class StoragePodQueryBinding extends IdentifiableQueryBinding {

   @Property("StoragePod/summary")
   public StoragePod.Summary summary;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean drsEnabled;

}
