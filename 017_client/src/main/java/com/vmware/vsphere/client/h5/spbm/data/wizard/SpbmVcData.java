package com.vmware.vsphere.client.h5.spbm.data.wizard;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;

/**
 * Provides spbm-specific information about a vCenter Server.
 */
@Dto
public class SpbmVcData {
   public String vcErrorMessage;
   public String[] profileNames;
   /**
    * Names of the data services known to this vCenter Server.
    */
   public String[] dataServiceNames;
   public Profile[] dataServiceProfiles;
   public NamespaceCapabilityMetadata[] namespaceMetadata;
   // Indicates if user has both View and Update Storage Policy Profiles privileges
   public boolean hasViewAndUpdatePrivileges;
   /**
    * Names of spbm features this vCenter Server supports.
    */
   public String[] spbmSupportedFeatures;
}
