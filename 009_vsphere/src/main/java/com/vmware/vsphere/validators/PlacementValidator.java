package com.vmware.vsphere.validators;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.impl.MessageKeys;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PlacementValidator {

   /**
    * At least one of the three ids must be given. Null means absent; an empty string counts as
    * given and goes through the format check. Checks run in the order resource pool, cluster,
    * host, so only the first bad id is reported.
    */
   public void validatePlacementTargets(final String resourcePool, final String host,
         final String cluster) {

      if (host == null && cluster == null && resourcePool == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.missing_host_cluster_resource_pool);
      }

      // Reference format validation for host, cluster and resource pool id
      if (resourcePool != null && !IdUtils.isValidMoRef(resourcePool, ResourcePool.class)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_resource_pool_id_format, resourcePool);
      }
      if (cluster != null && !IdUtils.isValidMoRef(cluster, ClusterComputeResource.class)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_cluster_id_format, cluster);
      }
      if (host != null && !IdUtils.isValidMoRef(host, HostSystem.class)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_host_id_format, host);
      }
   }

   /**
    * Validate the input compute resource. Check if the input host and resource pool belong to the
    * input cluster. Check if the input host belongs to the input resource pool.
    */
   public void validateComputeResource(final String resourcePool, final String host,
         final String cluster, final ManagedObjectReference rpComputeResourceRef,
         final ManagedObjectReference hostComputeResourceRef,
         final ManagedObjectReference clusterRef) {

      // Validate that host belongs to resource pool
      if (rpComputeResourceRef != null && hostComputeResourceRef != null) {
         // The two refs are the compute resources that own the pool and the host. The check runs
         // only when both are present; e.g. domain-c7 and domain-c7 pass. It runs before the
         // cluster checks, so this mismatch is reported first.
         if (!rpComputeResourceRef.getValue().equals(hostComputeResourceRef.getValue())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.host_does_not_belong_to_resource_pool, host, resourcePool);
         }
      }

      // Without a cluster, only the host/pool relation above is checked.
      if (clusterRef != null) {
         // Validate resource pool is a descendant of cluster
         if (rpComputeResourceRef != null) {
            // A pool belongs to the cluster only when its owning compute resource is that cluster
            // itself; only the values are compared.
            if (!clusterRef.getValue().equals(rpComputeResourceRef.getValue())) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.resource_pool_does_not_belong_to_cluster, resourcePool, cluster);
            }
         }

         // Validate host is a member of the cluster
         if (hostComputeResourceRef != null) {
            if (!clusterRef.getValue().equals(hostComputeResourceRef.getValue())) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.host_does_not_belong_to_cluster, host, cluster);
            }
         }
      }
   }

   
   /**
    * Validate the folder ID. Folder is optional. Null/empty value is valid
    */
   public void validateFolderId(final String folderId) {
      // Id is optional, so empty/null valid
      if (StringUtils.isEmpty(folderId)) {
         // Null and empty are both accepted here, unlike validateNetworkId.
         return;
      }
      if (!IdUtils.isValidMoRef(folderId, Folder.class)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_folder_id_format, folderId);
      }
   }

   /**
    * Validate the network ID. Network is optional. Null value is valid
    */
   public void validateNetworkId(final String networkId) {
      // Only null is skipped; an empty string still goes through the format check.
      if (networkId == null) {
         return;
      }
      if (!IdUtils.isValidMoRef(networkId, Network.class)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_network_id_format, networkId);
      }
   }

}
