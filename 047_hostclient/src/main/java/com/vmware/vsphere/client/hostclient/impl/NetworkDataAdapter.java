/*
 * Answers relational queries for standard Network objects. getRelatedObjects reads the related
 * object's identity from a relational constraint and acts only when the target type is Network. It
 * then dispatches on that object's type to load either a VirtualMachine or a HostSystem and
 * returns that object's network references filtered to the Network class. Unsupported target
 * types, unsupported related types and any load failure all yield null. The two helpers share one
 * shape and differ only in the managed object they read.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link DataProviderAdapter} that resolves the standard Network objects
 * related to a VirtualMachine or a HostSystem.
 */
@type("Network")
public class NetworkDataAdapter extends HostClientDataAdapterBase implements
      DataProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(NetworkDataAdapter.class);

   public NetworkDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;

      // Both casts assume a relational constraint wrapping an identity constraint; another shape
      // throws ClassCastException instead of returning null.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;

      ManagedObjectReference relatedObject = (ManagedObjectReference) identityConstraint.target;

      // Queries for any other target type stop here with null before the related object is
      // inspected.
      if (!Network.class.getSimpleName().equals(relConstraint.targetType)) {
         return managedObjRefs;
      }
      // A related object whose type is neither VirtualMachine nor HostSystem leaves the result
      // null.
      if (VirtualMachine.class.getSimpleName().equals(relatedObject.getType())) {
         managedObjRefs = getNetworkForVm(relatedObject);
      } else if(HostSystem.class.getSimpleName().equals(relatedObject.getType())){
         managedObjRefs = getNetworkForHost(relatedObject);
      }

      return managedObjRefs;
   }


   private ManagedObjectReference[] getNetworkForVm(ManagedObjectReference relatedObject) {

      _logger.info("Handling the vm-stdnw relation.");

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(relatedObject);
         // filterManagedObjectsByType narrows the VM's network references to those of the Network
         // class, which is what the standard-network relation returns.
         return HostClientUtil.filterManagedObjectsByType(vm.getNetwork(),Network.class);
      } catch (Exception e) {
         // The exception is logged and swallowed, so the caller gets null, the same result as for
         // an unsupported relation.
         _logger.error("Error occured while handling vm-nw relation.", e);
      }

      return null;
   }

   private ManagedObjectReference[] getNetworkForHost(ManagedObjectReference relatedObject) {

      _logger.info("Handling the host-stdnw relation.");

      try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(relatedObject);
         // The same Network-class filter is applied to the host's network references.
         return HostClientUtil.filterManagedObjectsByType(host.getNetwork(),Network.class);
      } catch (Exception e) {
         _logger.error("Error occured while handling host-stdnw relation.", e);
      }
      return null;
   }
}
