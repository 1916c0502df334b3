package com.vmware.vsphere.client.hostprofile.cluster.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class Util {
   public static String HOST_PROFILE_SERVICE_STRINGS = "HostProfileService";

   /**
    * Retrieves ServiceInstanceContent for the service associated with
    * the provided MoRef.
    *
    * @param moRef MoRef
    * @return instance of ServiceInstanceContent
    */
   public static ServiceInstanceContent getServiceInstanceContent(ManagedObjectReference moRef) {
      // moRef must be non-null; its server GUID selects which server's session and content are
      // used.
      VcService vc = VimSessionUtil.getService(moRef.getServerGuid());
      return vc.getServiceInstanceContent();
   }

   /**
    * Locates the cluster profile associated with the provided MoRef.
    *
    * @param serviceContent target service's content
    * @param clusterRef MoRef of the Cluster (ClusterComputeResource or
    * ComputeResource)
    * @return the associated cluster profile or null if no profiles found
    * @throws Exception
    */
   public static ManagedObjectReference findAssociatedClusterProfile(
         ServiceInstanceContent serviceContent, ManagedObjectReference clusterRef) throws Exception {
      ManagedObjectReference managerRef = serviceContent.getClusterProfileManager();
      // Returns null when the server exposes no cluster profile manager.
      if (managerRef == null) {
         return null;
      }

      return findAssociatedProfile(clusterRef, managerRef);
   }

   /*
    * Locates the host profile associated with the provided MoRef.
    *
    * @param serviceContent target service's content
    * @param moRef MoRef of the HostSystem or Cluster
    * (ComputeResource or ClusterComputeResource)
    * @return the associated host profile or null if no profiles found
    * @throws Exception
    */
   public static ManagedObjectReference findAssociatedHostProfile(
         ServiceInstanceContent serviceContent, ManagedObjectReference moRef) throws Exception {
      ManagedObjectReference managerRef = serviceContent.getHostProfileManager();
      // Returns null when the server exposes no host profile manager.
      if (managerRef == null) {
         return null;
      }

     return findAssociatedProfile(moRef, managerRef);
   }

   /**
    * Locates the profile associated with the provided MoRef.
    *
    * @param moRef MoRef of the managed object for which to find profile
    * @param managerRef MoRef of the profile manager
    * @return the associated profile or null if no profiles found
    * @throws Exception
    */
   public static ManagedObjectReference findAssociatedProfile(ManagedObjectReference moRef,
                                                              ManagedObjectReference managerRef) throws Exception {
      ProfileManager profileManager = (ProfileManager) ManagedObjectUtil.getManagedObject(managerRef);
      ManagedObjectReference[] profileRefs = profileManager.findAssociatedProfile(moRef);

      // We assume we will get only one associated profile.
      if (profileRefs != null && profileRefs.length > 0) {
         // The assert runs only when assertions are enabled; otherwise extra profiles are ignored
         // and the first one is returned.
         assert profileRefs.length == 1; // sanity check
         return profileRefs[0];
      }
      return null;
   }


   /**
    * Get the Hosts for the provided cluster MoRef.
    *
    * @param moRef MoRef of the Cluster
    * @return the Hosts associated with the provided cluster
    */
   public static ManagedObjectReference[] getHostsForCluster(ManagedObjectReference moRef) {
      VcService vc = VimSessionUtil.getService(moRef.getServerGuid());
      // The cast fails with a ClassCastException if moRef does not refer to a
      // ClusterComputeResource.
      ClusterComputeResource cluster = (ClusterComputeResource) vc.getManagedObject(moRef);
      return cluster.getHost();

   }
}
