/*
 * Adds a VVol datastore spec from the DatastoreSystem bindings to the host and storage folder
 * references inherited from DatastoreCreateSpec.
 */
package com.vmware.vsphere.client.storage.vvol;

import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.storage.DatastoreCreateSpec;

@Dto
@data
public class CreateVvolDatastoreSpec extends DatastoreCreateSpec {
   private static final long serialVersionUID = 1L;

   public DatastoreSystem.VvolDatastoreSpec vvolDatastoreSpec;
}
