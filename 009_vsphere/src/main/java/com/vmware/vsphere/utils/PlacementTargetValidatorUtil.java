package com.vmware.vsphere.utils;

import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/**
 * Checks a placement result against the ids the caller asked for.
 */
public class PlacementTargetValidatorUtil {

   /**
    * Validate the placement target found for (resource pool, host and cluster).
    *
    */
   public static void validatePlacementTarget(final PlacementTarget placementTarget,
         final String resourcePool, final String host, final String cluster) {
      // AssertionError is an Error, not an Exception, so catch (Exception) blocks do not stop it.
      if (placementTarget.getResourcePoolRef() == null) {
         // Cluster appears only in this message and is never compared.
         throw new AssertionError(
               String.format("Compatible resource pool not found for placement spec { resourcePool = %s, host = %s, cluster = %s }",
                     resourcePool, host, cluster));
      }

      // Check if the compatible placement target respects the input resource pool
      String inputRp = IdUtils.getMoRef(resourcePool).getValue();
      // Only the reference value string is compared, not its type.
      if (!placementTarget.getResourcePoolRef().getValue().equals(inputRp)) {
         throw new AssertionError(
               String.format("Compatible placement target resource pool %s found does not match the placement spec input resource pool %s",
                     placementTarget.getResourcePoolRef().getValue(), inputRp));
      }

      // Check if the compatible placement target host respects the input host (if any); a target
      // without a host does not
      if (host != null) {
         // Host is optional: when it is null, any host in the result is accepted.
         String inputHost = IdUtils.getMoRef(host).getValue();
         String foundHost = placementTarget.getHostRef() == null ? null : placementTarget.getHostRef().getValue();
         if (!inputHost.equals(foundHost)) {
            throw new AssertionError(
                  String.format("Compatible placement target host %s found does not match the placement spec input host %s",
                        foundHost, inputHost));
         }
      }
   }

}
