package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * This class provides context/data to be used for querying reclamation options.
 */
@Dto
public class QueryReclamationOptionsSpec {

   /**
    * Datastores to query. A null or empty array is not rejected by this class.
    */
   public ManagedObjectReference[] datastores;

   public QueryReclamationOptionsSpec() {

   }
}
