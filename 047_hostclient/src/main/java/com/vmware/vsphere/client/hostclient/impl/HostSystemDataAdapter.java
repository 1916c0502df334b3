/*
 * Answers relational queries for HostSystem objects. getRelatedObjects unpacks a relational
 * constraint whose related object is identified by reference. When the target type is HostSystem
 * and that reference names a Datastore, getHost loads the datastore and returns the keys of its
 * host mounts. Any other pairing yields null.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link DataProviderAdapter} that resolves the HostSystem objects related
 * to a Datastore.
 */
@type("HostSystem")
public class HostSystemDataAdapter extends HostClientDataAdapterBase implements
      DataProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(HostSystemDataAdapter.class);

   public HostSystemDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;

      // Both casts assume the query carries a relational constraint whose related-object
      // constraint is an identity constraint; any other shape throws ClassCastException here
      // rather than returning null.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;

      ManagedObjectReference relatedObject = (ManagedObjectReference) identityConstraint.target;

      // Type checks compare simple class names, such as "HostSystem" and "Datastore", with the
      // strings held in the constraint and in the reference.
      if (HostSystem.class.getSimpleName().equals(relConstraint.targetType)) {
         if (Datastore.class.getSimpleName().equals(relatedObject.getType())) {
            managedObjRefs = getHost(relConstraint, relatedObject);
         }
      }

      // Null means the relation is not one this adapter handles.
      return managedObjRefs;
   }


   /**
    * Returns the hosts on which the datastore is mounted, or null if the
    * datastore could not be read.
    */
   private ManagedObjectReference[] getHost(RelationalConstraint relConstraint, ManagedObjectReference relatedObject) {
      _logger.info("Handling the Datastore.host relation.");

      ArrayList<ManagedObjectReference> moRefList = new ArrayList<>();

      try {
         // Loading the datastore and reading its mounts both sit inside the try, so any failure is
         // logged and returned as null instead of propagating.
         Datastore dsRef = (Datastore)ManagedObjectUtil.getManagedObject(relatedObject);
         Datastore.HostMount[] hostMounts = dsRef.getHost();
         // A null mount array gives an empty result array, not null; each mount's key is added as
         // a host reference.
         if(hostMounts != null && hostMounts.length >=0 ) {
            for (Datastore.HostMount hm : hostMounts) {
               moRefList.add(hm.key);
            }
         }
         return moRefList.toArray(new ManagedObjectReference[0]);
      } catch (Exception e) {
         _logger.error("Error occured while getting Datastore or Datastore.HoustMount", e);
         return null;
      }
   }
}
