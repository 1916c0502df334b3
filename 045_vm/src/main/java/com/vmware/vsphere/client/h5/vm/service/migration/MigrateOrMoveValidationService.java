/*
 * Sorts a batch of VMs against one target (a host, cluster, resource pool or vApp) into VMs that
 * only need a move and VMs that need a migration. validate fetches both query services into fields
 * on every call, and the private helpers read those fields, so the helpers depend on validate
 * having run first. It dispatches on the target's type, and each helper compares where a VM sits
 * now (its host or its ancestor resource pools) with the target. Any other target type gets the
 * default data.
 */
package com.vmware.vsphere.client.h5.vm.service.migration;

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
import com.vmware.vsphere.client.h5.vm.data.MigrateOrMoveValidationSpec;
import com.vmware.vsphere.client.h5.vm.model.MigrateOrMoveValidationData;
import com.vmware.vsphere.client.h5.vm.model.VmHostResourcePoolData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MigrateOrMoveValidationService implements MutationProvider {

   private static final String PROP_ANCESTOR_RP = "ancestorRp";
   private static final String PROP_RESOURCE_POOL = "resourcePool";

   public final QueryServiceFactory _queryServiceFactory;
   public final QueryBindingServiceFactory _queryBindingServiceFactory;

   /**
    * Reassigned on each validate call and read by the helpers instead of being passed to them.
    */
   private QueryBindingService _queryBindingService;
   private QueryService _queryService;

   public MigrateOrMoveValidationService(QueryServiceFactory queryServiceFactory,
         QueryBindingServiceFactory queryBindingServiceFactory) {
      this._queryServiceFactory = queryServiceFactory;
      this._queryBindingServiceFactory = queryBindingServiceFactory;
   }

   public ValidationResult validate(MigrateOrMoveValidationSpec moveSpec) {

      // Must run before any helper, because the helpers query through these fields.
      this._queryBindingService = this._queryBindingServiceFactory.getQueryBindingService();
      this._queryService = this._queryServiceFactory.getQueryService();

      ValidationResult result = new ValidationResult();
      MigrateOrMoveValidationData data = new MigrateOrMoveValidationData();

      // Default for target types that match no branch: both targets are the target itself, and no
      // VMs are listed.
      data.migrateTarget = moveSpec.target;
      data.moveTarget = moveSpec.target;
      result.result = data;

      if (ManagedObjectUtil.isOfType(moveSpec.target, HostSystem.class)) {
         result.result = this.migrateToHost(moveSpec);
      } else if (ManagedObjectUtil.isOfType(moveSpec.target,
            ClusterComputeResource.class)) {
         result.result = this.moveOrMigrateToCluster(moveSpec);
      } else if(ManagedObjectUtil.isOfType(moveSpec.target, ResourcePool.class)
         || ManagedObjectUtil.isOfType(moveSpec.target, VirtualApp.class)) {
         result.result = this.migrateToResourcePool(moveSpec);
      }

      return result;
   }

   // preparing the results for VM migration to cluster
   private MigrateOrMoveValidationData moveOrMigrateToCluster(MigrateOrMoveValidationSpec moveSpec) {
      // Reads each VM's ancestor pools and the cluster's resourcePool. A VM whose ancestors
      // include that pool stays in the cluster and is a move into the pool; any other VM is a
      // migrate to the cluster.
      MigrateOrMoveValidationData data = new MigrateOrMoveValidationData();
      data.migrateTarget = moveSpec.target;

      ResultSet vmAncestorRps = this._queryService.select(
            "@modelKey", PROP_ANCESTOR_RP)
            .from(VirtualMachine.class.getSimpleName())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.IN,
                  Arrays.asList(moveSpec.entities)))
            .fetch();

      ResultSet targetRp = this._queryService.select(
            "@modelKey", PROP_RESOURCE_POOL)
            .from(moveSpec.target.getType())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  moveSpec.target))
            .fetch();

      List<ResourceItem> items = vmAncestorRps.getItems();
      // Takes the first row of the target query, so the target must return at least one item.
      ManagedObjectReference targetResPool = targetRp.getItems().get(0)
            .get(PROP_RESOURCE_POOL);
      data.moveTarget = targetResPool;

      for (ResourceItem item : items) {
         ManagedObjectReference vmRef = item.get("@modelKey");
         ManagedObjectReference[] vmRps = item.get(PROP_ANCESTOR_RP);

         if (this.findServerObjectRef(targetResPool, vmRps)) {
            data.moveVms.add(vmRef);
         } else {
            data.migrateVms.add(vmRef);
         }
      }
      return data;
   }

   // preparing the results for VM migration to resource pool
   // we compare the ancestors of the VM with the ancestors of the resource pool
   // in order to determine what the correct task
   // to be used for the operation is
   private MigrateOrMoveValidationData migrateToResourcePool(MigrateOrMoveValidationSpec moveSpec) {
      // Both targets are the pool itself, since a move and a migrate both land in it.
      MigrateOrMoveValidationData data = new MigrateOrMoveValidationData();
      data.migrateTarget = moveSpec.target;
      data.moveTarget = moveSpec.target;

      ResultSet vmAncestorRps = this._queryService.select(
            "@modelKey", PROP_ANCESTOR_RP)
            .from(VirtualMachine.class.getSimpleName())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.IN,
                  Arrays.asList(moveSpec.entities)))
            .fetch();

      // Reads the target's ancestor pools, not its own reference.
      ResultSet targetRp = this._queryService.select(
            "@modelKey", PROP_ANCESTOR_RP)
            .from(moveSpec.target.getType())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  moveSpec.target))
            .fetch();

      List<ResourceItem> items = vmAncestorRps.getItems();
      ManagedObjectReference[] targetResPools = (ManagedObjectReference[]) targetRp
            .getItems().get(0).get(PROP_ANCESTOR_RP);

      // A VM is a move if it shares any ancestor pool with the target. For example, VM ancestors
      // [rpA, root1] and target ancestors [rpB, root1] share root1, so it is a move; with no
      // shared pool it is a migrate.
      for (ResourceItem item : items) {
         // Reset for each VM, so a match for one VM does not carry over to the next.
         boolean move = false;

         ManagedObjectReference vmRef = item.get("@modelKey");
         ManagedObjectReference[] vmRps = item.get(PROP_ANCESTOR_RP);

         for (ManagedObjectReference targetResPool : targetResPools) {
            if (this.findServerObjectRef(targetResPool, vmRps)) {
               move = true;
               data.moveVms.add(vmRef);
               break;
            }
         }

         if (!move) {
            data.migrateVms.add(vmRef);
         }
      }

      return data;
   }

   // preparing the results for VM migration to host
   private MigrateOrMoveValidationData migrateToHost(MigrateOrMoveValidationSpec moveSpec) {

      // Uses bound host and resource pool data per VM: a VM already on the target host is a move,
      // and any other VM is a migrate.
      MigrateOrMoveValidationData data = new MigrateOrMoveValidationData();
      data.migrateTarget = moveSpec.target;

      List<ManagedObjectReference> list = new ArrayList<ManagedObjectReference>(Arrays.asList(moveSpec.entities));

      Collection<VmHostResourcePoolData> hostInfo = this._queryBindingService.prepare(VmHostResourcePoolData.class)
            .fetch(list);

      for (VmHostResourcePoolData vmData : hostInfo) {

         if (vmData.host.equals(moveSpec.target)) {
            data.moveVms.add(vmData.vmRef);
            // The move target becomes the pool of the last VM found on the host. If no VM is on
            // the host, it keeps the model's default.
            data.moveTarget = vmData.resourcePool;
         } else {
            data.migrateVms.add(vmData.vmRef);
         }
      }
      return data;
   }

   /**
    * Linear search by equals that stops at the first match; an empty stack gives false.
    */
   private boolean findServerObjectRef(ManagedObjectReference needle, ManagedObjectReference[] stack) {
      for (ManagedObjectReference ref : stack) {
         if (ref.equals(needle)) {
            return true;
         }
      }

      return false;
   }

}
