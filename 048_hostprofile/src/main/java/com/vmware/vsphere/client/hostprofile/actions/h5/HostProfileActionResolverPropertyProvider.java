package com.vmware.vsphere.client.hostprofile.actions.h5;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * HostProfile Action visibility and enablement property provider.
 */
public class HostProfileActionResolverPropertyProvider {

   /**
    * Returns true if a host profile is attached to the provided cluster.
    */
   @DerivedProperty("ClusterComputeResource/isDetachedHostProfileAllowed")
   public static boolean getIsDetachedHostProfileAllow(
         @SourceProperty("ClusterComputeResource/hp") final ManagedObjectReference hp) {
      // Any attached profile reference counts; the profile's state is not checked.
      return hp != null;
   }

   /**
    * Returns true if no host profile is attached to the provided cluster
    * and the cluster is not managed by a cluster configuration.
    */
   @DerivedProperty("ClusterComputeResource/isAttachedHostProfileAllowed")
   public static boolean getIsAttachedHostProfileAllowed(
         @SourceProperty("ClusterComputeResource/hp") final ManagedObjectReference hp,
         @SourceProperty("ClusterComputeResource/isClusterCMEnabled")
               final Boolean isClusterCMEnabled) {

      // Boolean.TRUE.equals treats a null isClusterCMEnabled as not enabled. Attaching is allowed
      // only when no profile is attached and the flag is not TRUE.
      return !Boolean.TRUE.equals(isClusterCMEnabled) && hp == null;
   }

   /**
    * Returns true if a host profile is attached to the provided cluster
    * and the cluster is not managed by a cluster configuration.
    */
   @DerivedProperty("ClusterComputeResource/isChangeHostProfileAllowed")
   public static boolean getIsChangeHostProfileAllowed(
         @SourceProperty("ClusterComputeResource/hp") final ManagedObjectReference hp,
         @SourceProperty("ClusterComputeResource/isClusterCMEnabled")
               final Boolean isClusterCMEnabled) {

      // Same null handling as the attach check, but a profile must already be attached.
      return !Boolean.TRUE.equals(isClusterCMEnabled) && hp != null;
   }

   /**
    * Returns true if the provided hostProfile is in validating state
    */
   @DerivedProperty("HostProfile/isValidating")
   public static boolean getIsValidating(
         @SourceProperty("HostProfile/validationState") 
         final String validationState) {
      // Compares against the enum constant's name, case-sensitively. A null or any other state
      // gives false.
      return HostProfile.ValidationState.Running.name().equals(validationState);
   }

   /**
    * Returns true if the remediate action is available for the provided profile.
    * Note: remediation is allowed as long as the profile is not in the validation process.
    */
   @DerivedProperty("HostProfile/isHostProfileRemediateActionAvailable")
   public static boolean getIsHostProfileRemediateActionAvailable(
         @SourceProperty("HostProfile/validationState") 
         final String validationState,
         @SourceProperty("HostProfile/host") 
         final ManagedObjectReference[] associatedHosts) {
      // Remediation is allowed only if the profile is not being validated and has associated hosts.
      return !HostProfile.ValidationState.Running.name().equals(validationState)
            && associatedHosts != null && associatedHosts.length > 0;
   }

   /**
    * Returns true if the provided cluster has attached profile and has associated hosts.
    */
   @DerivedProperty("ClusterComputeResource/doesClusterHaveAttachedProfileAndAssociatedHosts")
   public static boolean getDoesClusterHaveAttachedProfileAndAssociatedHosts(
         @SourceProperty("ClusterComputeResource/hp") final ManagedObjectReference hp,
         @SourceProperty("ClusterComputeResource/host") final ManagedObjectReference[] hosts) {

      // A null host array is treated the same as an empty one.
      return hp != null && hosts != null && hosts.length > 0;
   }

   /**
    * Return true if the provided host profile has associated hosts/clusters.
    */
   @DerivedProperty("HostProfile/doesHostProfileHasAssociatedEntities")
   public static boolean getDoesHostProfileHasAssociatedEntities(
         @SourceProperty("HostProfile/cluster")
         final ManagedObjectReference[] clusters,
         @SourceProperty("HostProfile/host")
         final ManagedObjectReference[] hosts) {

      boolean hasHosts = hosts != null && hosts.length > 0;
      boolean hasClusters = clusters != null && clusters.length > 0;

      // Either kind of association is enough; null arrays count as empty.
      return hasClusters || hasHosts;
   }

   /**
    * Return true if the provided host profile has associated hosts.
    */
   @DerivedProperty("HostProfile/doesHostProfileHasAssociatedHosts")
   public static boolean getDoesHostProfileHasAssociatedHosts(
         @SourceProperty("HostProfile/host")
         final ManagedObjectReference[] hosts) {

      // A null host array is treated the same as an empty one.
      return hosts != null && hosts.length > 0;
   }

}
