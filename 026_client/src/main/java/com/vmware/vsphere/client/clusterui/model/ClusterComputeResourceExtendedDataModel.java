/*
 * Computes derived cluster properties for the data service: each static method marked
 * DerivedProperty receives the SourceProperty values named on its parameters and returns a
 * boolean. Four of them are plain checks on those values. The add-hosts check also looks up the
 * vCenter service by instance UUID and reads its capability. It then resolves the effective role
 * IDs to privilege names and tests the one privilege that the capability selects.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.cluster.DasAdmissionControlPolicy;
import com.vmware.vim.binding.vim.cluster.FailoverLevelAdmissionControlPolicy;
import com.vmware.vim.binding.vim.cluster.FailoverResourcesAdmissionControlPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.security.impl.VCAuthorizationUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class ClusterComputeResourceExtendedDataModel {

   @DerivedProperty("ClusterComputeResource/isHaAdvancedRuntimeInfoPortletAvailable")
   public static boolean isHaAdvancedRuntimeInfoPortletAvailable(
         @SourceProperty("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy")
         final DasAdmissionControlPolicy policy,
         @SourceProperty("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
         final boolean isAdmissionControlEnabled) {

      // A null policy fails instanceof, so the result is false when no policy is set.
      boolean isPolicyTypeCorrect = policy instanceof FailoverLevelAdmissionControlPolicy;

      return isPolicyTypeCorrect && isAdmissionControlEnabled;
   }

   @DerivedProperty("ClusterComputeResource/isHaAdvancedRuntimeInfoResourcesPortletAvailable")
   public static boolean isHaAdvancedRuntimeInfoResourcesPortletAvailable(
         @SourceProperty("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy")
         final DasAdmissionControlPolicy policy,
         @SourceProperty("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
         final boolean isAdmissionControlEnabled) {

      // Mirrors the check above for the resources policy type; both checks also require admission
      // control to be enabled.
      boolean isPolicyTypeCorrect = policy instanceof FailoverResourcesAdmissionControlPolicy;

      return isPolicyTypeCorrect && isAdmissionControlEnabled;
   }

   @DerivedProperty("ClusterComputeResource/environmentBrowserAvailable")
   public static boolean getEnvironmentBrowserAvailable(
         @SourceProperty("ClusterComputeResource/environmentBrowser")
         final ManagedObjectReference environmentBrowser) {
      return environmentBrowser != null;
   }

   @DerivedProperty("ClusterComputeResource/isAutonomous")
   public static boolean isAutonomous(
         @SourceProperty("ClusterComputeResource/clusterType")
               final String clusterType) {
      // Calling equals on the enum's string keeps a null cluster type from throwing; it simply
      // gives false.
      return ClusterComputeResource.ClusterType.autonomousCluster.toString().equals(clusterType);
   }

   @DerivedProperty("ClusterComputeResource/isAddHostsAvailable")
   public static boolean getIsAddHostsAvailable(
         @SourceProperty("ClusterComputeResource/@instanceUuid") final String vcServerGuid,
         @SourceProperty("ClusterComputeResource/effectiveRole") final int[] effectiveRole)
         throws Exception {
      final String EDIT_CLUSTER_PRIVILEGE = "Host.Inventory.EditCluster";
      final String ADD_HOST_TO_CLUSTER_PRIVILEGE = "Host.Inventory.AddHostToCluster";
      // Validate.notNull throws NullPointerException when the UUID is missing, before any service
      // lookup.
      Validate.notNull(vcServerGuid);
      boolean hciWorkflowSupported = false;
      // When the service or its instance is not found, capability stays null and the check falls
      // back to the add-host privilege.
      Capability capability = getCapability(vcServerGuid);
      if (capability != null) {
         hciWorkflowSupported = capability.getHciWorkflowSupported();
      }

      String[] grantedPrivileges = getGrantedPrivileges(effectiveRole, vcServerGuid);

      // With the workflow capability, adding hosts is gated by EditCluster; otherwise it is gated
      // by AddHostToCluster. Only one of the two privileges is tested per call.
      if (hciWorkflowSupported) {
         return AuthorizationUtil.isPrivilegeGranted(
               new String[] { EDIT_CLUSTER_PRIVILEGE },
               grantedPrivileges);
      } else {
         return AuthorizationUtil.isPrivilegeGranted(
               new String[] { ADD_HOST_TO_CLUSTER_PRIVILEGE },
               grantedPrivileges);
      }
   }

   /**
    * Returns null at the first missing link, either no VcService for the UUID or no
    * ServiceInstance, so the caller must handle null.
    */
   private static Capability getCapability(String vcServerGuid) {
      VcService service = VimSessionUtil.getService(vcServerGuid);
      if (service == null) {
         return null;
      }

      ServiceInstance serviceInstance = service.getServiceInstance();
      if (serviceInstance == null) {
         return null;
      }

      return serviceInstance.getCapability();
   }

   private static String[] getGrantedPrivileges(int[] effectiveRole, String vcServerGuid)
         throws Exception {
      // No roles means no privileges, returned as an empty array rather than null.
      if (effectiveRole == null) {
         return new String[0];
      }
      // A set, since several roles can grant the same privilege name; for example, roles 1 and 2
      // both granting X, with role 2 also granting Y, give {X, Y}.
      Set<String> grantedPrivileges = new HashSet<String>();
      for (int roleId : effectiveRole) {
         AuthorizationManager.Role role = VCAuthorizationUtil.getRole(roleId, vcServerGuid);
         // Roles that cannot be resolved or that carry no privilege array are skipped.
         if (role != null && role.privilege != null) {
            Collections.addAll(grantedPrivileges, role.privilege);
         }
      }
      return grantedPrivileges.toArray(new String[0]);
   }
}
