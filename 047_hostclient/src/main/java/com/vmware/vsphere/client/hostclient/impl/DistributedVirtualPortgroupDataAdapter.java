/*
 * Resolves the distributed virtual portgroups related to a virtual machine, a datacenter or a
 * host. getRelatedObjects checks that the query targets DistributedVirtualPortgroup and chooses a
 * lookup by the related object's type. The VM and datacenter lookups load the managed object and
 * keep only the portgroup entries of its network list via
 * HostClientUtil.filterManagedObjectsByType. The host lookup does not use the given host; it
 * collects ephemeral portgroups from the DVS config target fetched by HostClientUtil. Each lookup
 * logs any exception and returns null.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * DistributedVirtualPortgroupDataAdapter class is responsible for implementing the <br>
 * - relation between Portgroup and VM .
 * - relation between Portgroup and Datacenter .
 * - relation between Portgroup and host .
 *
 */
@type("DistributedVirtualPortgroup")
public class DistributedVirtualPortgroupDataAdapter extends HostClientDataAdapterBase implements
                                                                     DataProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(DistributedVirtualPortgroupDataAdapter.class);

   public DistributedVirtualPortgroupDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // Same precondition as the other adapters: a RelationalConstraint wrapping an
      // ObjectIdentityConstraint on a ManagedObjectReference, or the casts throw before the target
      // type is checked.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint)relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = (ManagedObjectReference)identityConstraint.target;

      if (!DistributedVirtualPortgroup.class.getSimpleName().equals(relConstraint.targetType)) {
         // This adapter only handles relations targeting DistributedVirtualPortgroup.
         return managedObjRefs;
      }

      // Types are compared by simple class name. Any other related type, for example a Network,
      // leaves the result null.
      if (VirtualMachine.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getDvpgForVm(relatedObject);
      } else if (Datacenter.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getDvpgForDataCenter(relatedObject);
      } else if (HostSystem.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getDvpgForHost(relatedObject);
      }


      return managedObjRefs;
   }

   private ManagedObjectReference[] getDvpgForVm(ManagedObjectReference relatedObject) {
      _logger.info("Handling the vm-dvpg relation.");
      try {
         VirtualMachine vmRef = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(relatedObject);
         // The network list is filtered by type so that only references typed
         // DistributedVirtualPortgroup reach the caller.
         ManagedObjectReference[] networkRefs = vmRef.getNetwork();
         return HostClientUtil
               .filterManagedObjectsByType(networkRefs,
                                           DistributedVirtualPortgroup.class);
      } catch (Exception e) {
         _logger.error("Error occured while handling the vm-dvpg relation.", e);
      }
      return null;
   }

   private ManagedObjectReference[] getDvpgForDataCenter(ManagedObjectReference relatedObject) {
      _logger.info("Handling the dc-dvpg relation.");
      try {
         Datacenter dcRef = (Datacenter) ManagedObjectUtil.getManagedObject(relatedObject);
         // The datacenter's network list is filtered the same way as a VM's.
         ManagedObjectReference[] networkRefs = dcRef.getNetwork();
         return HostClientUtil
               .filterManagedObjectsByType(networkRefs,
                                           DistributedVirtualPortgroup.class);
      } catch (Exception e) {
         _logger.error("Error occured while handling the dc-dvpg relation.", e);
      }
      return null;
   }

   private ManagedObjectReference[] getDvpgForHost(ManagedObjectReference relatedObject) {
      _logger.info("Handling the host-dvpg relation.");
      // The list is created before the try block. If any step fails, the partly filled list is
      // discarded and null is returned.
      List<ManagedObjectReference> dvpgRefs = new ArrayList<>();
      try {
         // The host reference in relatedObject is not passed to this lookup; the candidates come
         // only from the fetched config target.
         DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget = HostClientUtil.fetchDvsConfigTarget();
         DistributedVirtualPortgroupInfo[] dvpgInfos = (DistributedVirtualPortgroupInfo[]) ArrayUtil
               .toSafe(dvsConfigTarget.distributedVirtualPortgroup,
                       DistributedVirtualPortgroupInfo.class);
         for (DistributedVirtualPortgroupInfo dvpg : dvpgInfos) {
            // Keeps a portgroup only when its type string equals the name of the ephemeral enum
            // constant; every other portgroup type is dropped.
            if (DistributedVirtualPortgroup.PortgroupType.ephemeral.name().equals(
                  dvpg.getPortgroupType())) {
               dvpgRefs.add(dvpg.getPortgroup());
            }
         }
         return (ManagedObjectReference[]) ArrayUtil.toArray(dvpgRefs, ManagedObjectReference.class);
      } catch (Exception e) {
         _logger.error("Error occured while handling the host-dvpg relation.", e);
      }
      return null;
   }
}
