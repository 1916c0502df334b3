/*
 * Decides whether a chosen host, resource pool, vApp or cluster can receive a checked-out VM
 * template, returning a ValidationResult whose error is set on the first failed check and left
 * unset when all checks pass. validate first loads the template VM's datastores and their mirrors
 * through the query service, then dispatches on the target's managed-object type to one of four
 * per-type methods. Each of these fetches the matching binding for the target and runs its checks
 * in a fixed order, returning early, so at most one error is reported. The privilege and datastore
 * checks are helpers shared by every branch.
 */
package com.vmware.vsphere.client.libraryItem.versioning.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.library.util.LibraryUtil;
import com.vmware.vsphere.client.libraryItem.versioning.data.CheckoutTemplateClusterData;
import com.vmware.vsphere.client.libraryItem.versioning.data.CheckoutTemplateHostData;
import com.vmware.vsphere.client.libraryItem.versioning.data.CheckoutTemplateResourcePoolData;
import com.vmware.vsphere.client.libraryItem.versioning.data.CheckoutTemplateVappData;
import com.vmware.vsphere.client.libraryItem.versioning.spec.CheckoutTemplateComputeResourceSpec;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class CheckoutTemplateComputeResourceValidator implements MutationProvider {

   private final QueryBindingService _queryBindingService;

   private final QueryService _queryService;

   /**
    * Every target type must grant this privilege on its pool: the pool itself, the vApp, or the
    * host's or cluster's resource pool.
    */
   private static final String ASSIGN_VM_TO_POOL_PRIVILEGE = "Resource.AssignVMToPool";

   /**
    * This name is used both to select the VM's datastore info and to read it back from the result
    * item, so the two uses must stay identical.
    */
   private static final String VM_DATASTORES_PROPERTY = "vmDatastoresInfo";

   public CheckoutTemplateComputeResourceValidator(
         QueryBindingServiceFactory queryBindingServiceFactory,
         QueryServiceFactory queryServiceFactory) {
      // Both services are taken once from their factories and reused for every validation call.
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Validates the selected compute resource as a checkout destination.
    *
    * @param checkSpec
    */
   public ValidationResult validate(CheckoutTemplateComputeResourceSpec checkSpec) {
      // The datastores are loaded before dispatch, so the VM query runs even when the target type
      // is rejected. An empty list (no VM reference or no match) makes every datastore check pass.
      List<DatastoreMirrorsInfo> vmDatastoresInfo = fetchDatastores(checkSpec.vmRef);

      // Types are tested in this order and the first match wins.
      if (ManagedObjectUtil.isOfType(checkSpec.targetRef, HostSystem.class)) {
         return validateHost(checkSpec, vmDatastoresInfo);
      } else if (ManagedObjectUtil.isOfType(checkSpec.targetRef, ResourcePool.class)) {
         return validateRp(checkSpec, vmDatastoresInfo);
      } else if (ManagedObjectUtil.isOfType(checkSpec.targetRef, VirtualApp.class)) {
         return validateVapp(checkSpec, vmDatastoresInfo);
      } else if (ManagedObjectUtil.isOfType(checkSpec.targetRef, ClusterComputeResource.class)) {
         return validateCluster(checkSpec, vmDatastoresInfo);
      } else {
         // Any target matching none of the four types yields only the invalid-selection error.
         ValidationResult result = new ValidationResult();
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.invalidSelection");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }
   }

   private List<DatastoreMirrorsInfo> fetchDatastores(ManagedObjectReference vmRef) {
      // With no VM to compare against, no datastore requirement is imposed.
      if (vmRef == null) {
         return Collections.emptyList();
      }

      // Looks up the VirtualMachine whose model key equals vmRef and asks only for its
      // datastore-info property.
      ResultSet result = _queryService.select(VM_DATASTORES_PROPERTY)
            .from(VirtualMachine.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, vmRef).fetch();
      List<ResourceItem> resultItems = result.getItems();
      // A VM unknown to the query service likewise yields no datastore requirement.
      if (resultItems.isEmpty()) {
         return Collections.emptyList();
      }

      // The filter is an equality on one model key, so only the first item is read.
      DatastoreMirrorsInfo[] dsMirrorsInfo = (DatastoreMirrorsInfo[]) resultItems.get(0)
            .get(VM_DATASTORES_PROPERTY);

      // Arrays.asList gives a fixed-size list backed by the array, so callers may iterate it but
      // must not add or remove entries.
      return Arrays.asList(dsMirrorsInfo);
   }

   /**
    * Validates the selected VirtualApp
    *
    * @param checkSpec
    * @param vmDatastoresInfo
    */
   private ValidationResult validateVapp(CheckoutTemplateComputeResourceSpec checkSpec,
         List<DatastoreMirrorsInfo> vmDatastoresInfo) {
      ValidationResult result = new ValidationResult();
      // A single binding fetch returns both the vApp's granted privileges and its compute
      // resource's datastores.
      CheckoutTemplateVappData vappData = _queryBindingService
            .prepare(CheckoutTemplateVappData.class).fetch(checkSpec.targetRef);

      // Privileges are checked before datastores, so a user who fails both sees only the privilege
      // error.
      if (!hasAssignVmToPoolPrivilige(vappData.privileges)) {
         // User does not have 'Resource.AssignVMToPool' privilege
         // on
         // VirtualApp
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.VirtualAppNoPrivilege");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // Verify if the datastores of the selected VirtualApp contain all
      // template datastores
      if (!hasAllDatastores(vmDatastoresInfo, vappData.datastores)) {
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.NoAccessToAllTemplateDatastores");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      return result;
   }

   /**
    * Validates the selected ResourcePool
    *
    * @param checkSpec
    * @param vmDatastoresInfo
    */
   private ValidationResult validateRp(CheckoutTemplateComputeResourceSpec checkSpec,
         List<DatastoreMirrorsInfo> vmDatastoresInfo) {
      ValidationResult result = new ValidationResult();
      // This branch follows the same flow as the vApp branch, but reads the pool's own privileges
      // and its compute resource's datastores.
      CheckoutTemplateResourcePoolData rpData = _queryBindingService
            .prepare(CheckoutTemplateResourcePoolData.class).fetch(checkSpec.targetRef);

      if (!hasAssignVmToPoolPrivilige(rpData.privileges)) {
         // User does not have 'Resource.AssignVMToPool' privilege on
         // ResourcePool
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.ResourcePoolNoPrivilege");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // Verify if the datastores of the selected ResourcePool contain all
      // template datastores
      if (!hasAllDatastores(vmDatastoresInfo, rpData.datastores)) {
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.NoAccessToAllTemplateDatastores");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // Reaching here with error still unset means the target passed every check.
      return result;
   }

   /**
    * Validates the selected ClusterComputeResource
    *
    * @param checkSpec
    * @param vmDatastoresInfo
    */
   private ValidationResult validateCluster(CheckoutTemplateComputeResourceSpec checkSpec,
         List<DatastoreMirrorsInfo> vmDatastoresInfo) {
      ValidationResult result = new ValidationResult();
      // Privileges come from the cluster's resource pool through the binding's relationship, while
      // datastores come directly from the cluster.
      CheckoutTemplateClusterData clusterData = _queryBindingService
            .prepare(CheckoutTemplateClusterData.class).fetch(checkSpec.targetRef);

      // DRS is checked first, so a non-DRS cluster is rejected without querying privileges or
      // datastores.
      if (!clusterData.drsEnabled) {
         // Non-DRS enabled clusters are not supported
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.nonDrsCluster");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // verify if cluster root resourcepool has 'Resource.AssignVMToPool'
      // privilege
      if (!hasAssignVmToPoolPrivilige(clusterData.rpPrivileges)) {
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.ClusterNoPrivilege");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }
      // Verify if the cluster datastores contain all template datastores
      if (!hasAllDatastores(vmDatastoresInfo, clusterData.datastores)) {
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.NoAccessToAllTemplateDatastores");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      return result;
   }

   /**
    * Validates the selected HostSystem
    *
    * @param checkSpec
    * @param vmDatastoresInfo
    */
   private ValidationResult validateHost(CheckoutTemplateComputeResourceSpec checkSpec,
         List<DatastoreMirrorsInfo> vmDatastoresInfo) {
      ValidationResult result = new ValidationResult();

      // Host checks run in the order availability, pool privilege, datastores, and each failure
      // returns at once.
      CheckoutTemplateHostData hostData = _queryBindingService
            .prepare(CheckoutTemplateHostData.class).fetch(checkSpec.targetRef);

      if (!isHostAvailable(hostData)) {
         // The host is not connected or in maintenance mode or in transition
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.HostNotConnected");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // verify if host root resourcepool has 'Resource.AssignVMToPool'
      // privilege
      if (!hasAssignVmToPoolPrivilige(hostData.rpPrivileges)) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.HostNoPrivilege");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      // Verify if the host datastores contain all template datastores
      if (!hasAllDatastores(vmDatastoresInfo, hostData.datastores)) {
         String errMsg = LibraryUtil
               .getLocalizedString("destinationValidation.NoAccessToAllTemplateDatastores");

         result.error = ErrorTransformUtil.convertError(errMsg);

         return result;
      }

      return result;
   }

   private boolean isHostAvailable(CheckoutTemplateHostData hostData) {
      // A null connection state counts as connected; otherwise only the connected value passes.
      boolean isHostConnected = hostData.connectionState == null || hostData.connectionState == HostSystem.ConnectionState.connected;
      boolean isHostInMaintenanceMode = hostData.inMaintenanceMode;

      // Transition is inferred from the disabled methods. For example,
      // ["EnterMaintenanceMode_Task"] alone gives false, while both maintenance task names give
      // true.
      boolean isHostInTransition = false;
      // A null list means no methods are disabled, so the host is not in transition.
      if (hostData.disabledMethods != null) {
         String[] disabledMethods = hostData.disabledMethods;
         List<String> arrayList = Arrays.asList(disabledMethods);
         isHostInTransition = arrayList.contains("EnterMaintenanceMode_Task")
               && arrayList.contains("ExitMaintenanceMode_Task");
      }

      // All three conditions must hold; for example, a connected host in maintenance mode returns
      // false.
      return isHostConnected && !isHostInMaintenanceMode && !isHostInTransition;
   }

   /**
    * Verifies if user has 'Resource.AssignVMToPool' privilege
    *
    * @param privileges
    */
   private boolean hasAssignVmToPoolPrivilige(String[] privileges) {
      // The single required privilege is wrapped in an array because isPrivilegeGranted takes an
      // array of required privileges alongside the granted ones.
      return AuthorizationUtil.isPrivilegeGranted(new String[] { ASSIGN_VM_TO_POOL_PRIVILEGE },
            privileges);
   }

   /**
    * Verifies if the ComputeResource datastores contain every template
    * datastore or one of its mirrors
    *
    * @param vmDatastoresInfo
    * @param resourceDatastores
    *
    * @return true if all template datastores are reachable, false otherwise
    */
   private boolean hasAllDatastores(List<DatastoreMirrorsInfo> vmDatastoresInfo,
         ManagedObjectReference[] resourceDatastores) {
      // With no template datastores there is nothing to reach, so any target passes, even one with
      // no datastores.
      if (vmDatastoresInfo == null || vmDatastoresInfo.size() == 0) {
         return true;
      }

      // Null or empty target datastores fail here, because the VM list is known to be non-empty at
      // this point.
      if (ArrayUtils.isEmpty(resourceDatastores)) {
         return false;
      }

      for (DatastoreMirrorsInfo vmDsInfo : vmDatastoresInfo) {
         // A direct match on the VM datastore reference, compared with equals, satisfies this
         // entry.
         if (ArrayUtils.contains(resourceDatastores, vmDsInfo.ref)) {
            continue;
         }

         // The resource does not contain the VM datastore, but it could
         // contain one of the mirrors
         if (ArrayUtils.isEmpty(vmDsInfo.mirrors)) {
            // There is no mirror
            return false;
         }

         // Otherwise any single mirror present on the target is enough. Example: the VM uses ds-1
         // with mirrors [ds-2, ds-3] and the target has [ds-3]; ds-1 misses, ds-2 misses, ds-3
         // hits, and the outer loop moves on to the next VM datastore.
         boolean datastoreFound = false;
         for (ManagedObjectReference datastoreMirror : vmDsInfo.mirrors) {
            if (ArrayUtils.contains(resourceDatastores, datastoreMirror)) {
               datastoreFound = true;
               break;
            }
         }

         if (!datastoreFound) {
            return false;
         }
      }

      // Every VM datastore was found on the target, either directly or through a mirror.
      return true;
   }
}
