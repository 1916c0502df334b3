package com.vmware.vsphere.client.h5.spbm.data.datastore;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;

/**
 * Defines the data, required for creating storage resource query for a datastore.
 */
@Dto
public class DatastoreResourceProfilesData {
   /**
    * Whether the user holds the view privilege; profiles and namespace metadata accompany it to
    * build the query.
    */
   public boolean hasViewPrivilege;
   public Profile[] profiles;
   public NamespaceCapabilityMetadata[] namespaceCapabilityMetadata;
}
