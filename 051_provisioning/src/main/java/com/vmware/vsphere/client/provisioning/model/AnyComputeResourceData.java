package com.vmware.vsphere.client.provisioning.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A bean used to share information among data models which hold resource data. At some point in the data
 * bag flow this allows cast to any resource type like "hostSystem", "converToTemlate",
 * "resourcePoolPickerData".
 */
public class AnyComputeResourceData {
   public ManagedObjectReference computeResourceMoRef;
   public ManagedObjectReference resourcePoolMoRef;
   public ManagedObjectReference environmentBrowser;
   public Boolean isClusterDrsEnabled;

   public boolean hasAtleastOneHostConnectedInWorkingState() {
      return environmentBrowser != null;
   }
}
