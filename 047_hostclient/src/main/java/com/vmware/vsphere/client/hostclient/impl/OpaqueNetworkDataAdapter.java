/*
 * Resolves relational queries for the opaque networks attached to a host or virtual machine.
 * getRelatedObjects reads the target reference from the query's identity constraint. When the
 * requested type is OpaqueNetwork, it collects that object's networks and keeps only the opaque
 * ones. Null is returned when the requested type differs, the object has no networks, or the
 * lookup fails.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data adapter that returns the opaque networks of a host or virtual machine.
 */
@type ("OpaqueNetwork")
public class OpaqueNetworkDataAdapter extends HostClientDataAdapterBase 
                                      implements DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(
         OpaqueNetworkDataAdapter.class);
   
   public OpaqueNetworkDataAdapter(DataService dataService) {
      super(dataService);
   }
   
      
   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // The casts expect a relational constraint wrapping an identity constraint; a query of
      // another shape throws ClassCastException here.
      RelationalConstraint relConstraint = 
         (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint =
         (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = 
         (ManagedObjectReference) identityConstraint.target;
      // For any other requested type the result stays null.
      if (OpaqueNetwork.class.getSimpleName().equals(relConstraint.targetType)) {
         managedObjRefs = getOpaqueNetworks(relatedObject);
      }
      
      return managedObjRefs;
   }

   private ManagedObjectReference[] getOpaqueNetworks(
         ManagedObjectReference relatedObject) {
      
      ManagedObjectReference[] networks = getNetworks(relatedObject);
      // A null or empty network list gives null, not an empty array.
      if (ArrayUtil.isNullOrEmpty(networks)) {
         return null;
      }
      
      // Keeps only references of OpaqueNetwork type from the host's or VM's full network list.
      return HostClientUtil.filterManagedObjectsByType(networks, 
                                                      OpaqueNetwork.class);
   }
   
   
   private ManagedObjectReference[] getNetworks(
         ManagedObjectReference relatedObject) {
      
      ManagedObjectReference[] networks = null;
            
      try {
         if (ManagedObjectUtil.isOfType(relatedObject, HostSystem.class))
         {
            HostSystem host = 
               (HostSystem)ManagedObjectUtil.getManagedObject(relatedObject);
            networks = host.getNetwork();
         }
         
         // The checks are separate; a related object that is neither a host nor a VM leaves
         // networks null.
         if (ManagedObjectUtil.isOfType(relatedObject, VirtualMachine.class))
         {
            VirtualMachine vm = 
              (VirtualMachine)ManagedObjectUtil.getManagedObject(relatedObject);
            networks = vm.getNetwork();
         }
      } catch (Exception e) {
         // A lookup failure is logged and reported as no related objects.
         _logger.error("Error occurred while getting managed object.", e);
         return null;
      }
      
      return networks;
   }
}
