/*
 * Resolves relational queries for a host's storage system. When the requested type is
 * StorageSystem and the related object is a HostSystem, it returns a one-element array with
 * HostClientTypes.STORAGE_SYSTEM. In every other case it returns null. Only the host reference's
 * type is checked, so every host maps to that same constant reference.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data adapter that returns a StorageSystem based on the host passed to it.
 * The adapter returns the storage system reference from the HostClientTypes class.
 */
@type ("StorageSystem")
public class StorageSystemDataAdapter extends HostClientDataAdapterBase
                                      implements DataProviderAdapter {
   @SuppressWarnings("unused")
   private static final Log _logger = LogFactory.getLog(
         StorageSystemDataAdapter.class);

   public StorageSystemDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // The casts expect a relational constraint wrapping an identity constraint whose target is a
      // managed object reference; other query shapes throw ClassCastException.
      RelationalConstraint relConstraint = (RelationalConstraint)
            querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint)
            relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = (ManagedObjectReference)
            identityConstraint.target;
      // Both conditions must hold; a StorageSystem query about a non-host object returns null.
      if (StorageSystem.class.getSimpleName().equals(relConstraint.targetType) &&
          HostSystem.class.getSimpleName()
            .equals(relatedObject.getType())) {
         // The same constant is returned whichever host is queried, because the host reference is
         // not used to build it.
         managedObjRefs = new ManagedObjectReference[] {
               HostClientTypes.STORAGE_SYSTEM
         };
      }

      return managedObjRefs;
   }
}
