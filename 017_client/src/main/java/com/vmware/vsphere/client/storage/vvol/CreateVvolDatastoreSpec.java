/*
 * Extends the common datastore creation spec with a DatastoreSystem VVol datastore spec and is
 * marked as a data transfer object.
 */
package com.vmware.vsphere.client.storage.vvol;

import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.DatastoreCreateSpec;

@Dto
public class CreateVvolDatastoreSpec extends DatastoreCreateSpec {

   /**
    *
    * Specification for creating Vasa 2.0 datastores (a.k.a. VVol datastores).
    *
    */
   public DatastoreSystem.VvolDatastoreSpec vvolDatastoreSpec;

}
