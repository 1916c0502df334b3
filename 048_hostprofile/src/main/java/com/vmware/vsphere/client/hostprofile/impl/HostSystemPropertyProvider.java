/*
 * Computes Boolean host-profile properties for host and cluster entities by reading entity
 * properties through the data service and asking the entity's server profile manager about
 * associated profiles. The create check compares the host product version with 4.0.0. The attach
 * and change checks both look at the entity's parent cluster first, then at the entity itself,
 * through hasAssociatedHostProfile.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.Version;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

/**
 * The Class HostSystemPropertyProvider provides custom properties for the
 * {@link com.vmware.vim.binding.vim.HostSystem} and ClusterComputeResource types. This provider is
 * responsible for determining the host profile related properties of these entities.
 */
public class HostSystemPropertyProvider implements PropertyProviderBean {

   /**
    * Reads the "config.product.version" and "cluster" properties of the queried entity; it is set
    * only by the constructor.
    */
   private DataService _dataService;

   public HostSystemPropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }

   @SuppressWarnings("unused")
   @type("HostSystem")
   public Boolean getIsCreateProfileSupported(ManagedObjectReference entity) throws Exception {
      String hostVersion = (String) QueryUtil.getProperty(_dataService, entity, "config.product.version");
      Version version = new Version(hostVersion);
      // For example, "5.5.0" compares at or above "4.0.0" and gives true, while "3.5.0" gives
      // false.
      return version.compareTo(new Version("4.0.0")) >= 0;
   }

   @SuppressWarnings("unused")
   @type("HostSystem,ClusterComputeResource")
   public Boolean getCanAttachHostProfile(ManagedObjectReference entity) throws Exception {
      // Attach is allowed only when neither the parent cluster nor the entity has a host profile.
      // A host in a cluster that already has a profile gives false without querying the host.
      Boolean allowAttachOperation = true;
      ManagedObjectReference cluster = (ManagedObjectReference) QueryUtil.getProperty(_dataService, entity, "cluster");

      ProfileManager profileManager = HostProfileUtils.getProfileManager(entity.getServerGuid());

      // When the query returns no cluster, only the entity's own association decides.
      if (cluster != null) {
         allowAttachOperation = !hasAssociatedHostProfile(profileManager, cluster);
      }

      if (allowAttachOperation) {
         allowAttachOperation = !hasAssociatedHostProfile(profileManager, entity);
      }

      return allowAttachOperation;
   }

   @SuppressWarnings("unused")
   @type("HostSystem,ClusterComputeResource")
   public Boolean getCanChangeAssociatedHostProfile(ManagedObjectReference entity) throws Exception {
      // Unlike attach, change needs the entity itself to already have a profile while its cluster
      // has none. For example, a cluster without a profile and a host with one gives true.
      Boolean result = true;
      ManagedObjectReference cluster = (ManagedObjectReference) QueryUtil.getProperty(_dataService, entity, "cluster");

      ProfileManager profileManager = HostProfileUtils.getProfileManager(entity.getServerGuid());

      if (cluster != null) {
         result = !hasAssociatedHostProfile(profileManager, cluster);
      }

      if (result) {
         result = hasAssociatedHostProfile(profileManager, entity);
      }

      return result;
   }

   private Boolean hasAssociatedHostProfile(ProfileManager profileManager,
         ManagedObjectReference entity) {
      Boolean result = false;
      // Only references of type "HostProfile" count, and other profile types are ignored. A null
      // array gives false.
      ManagedObjectReference[] profiles = profileManager.findAssociatedProfile(entity);
      if (profiles != null) {
         for (ManagedObjectReference profile : profiles) {
            if (profile.getType().equals(HostProfile.class.getSimpleName())) {
               result = true;
               break;
            }
         }
      }

      return result;
   }
}
