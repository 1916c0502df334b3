package com.vmware.vsphere.client.spbm;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.data.profile.content.ProfileContent;

import java.util.Map;

/**
 * Responsible for providing data model for rendering the Profile page
 */
public interface ProfileContentFormatter {

   /**
    * Given the profile and formatting data returns the data model for rendering
    * the profile page.
    *
    * @param profile - the vcProfile for which this model is created
    * @param namespaceMetadata - metadata for all namespaces in which this
    * profile is defined
    * @param labels - vc specific labels
    * @param relationalProfiles - a map that contains labels in which this
    * profile has been linked and the linked profiles
    * @param pbmService - instance of the PBM service
    * @param locale - current user locale
    *
    */
   ProfileContent formatProfileContent(Profile profile,
      Map<String, NamespaceCapabilityMetadata> namespaceMetadata, Map<String, Object> labels,
      Map<String, Profile> relationalProfiles, PbmService pbmService,
      String locale);
}
