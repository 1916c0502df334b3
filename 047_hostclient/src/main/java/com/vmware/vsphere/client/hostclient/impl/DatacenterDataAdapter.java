/*
 * Answers relational queries that ask for the Datacenter of a distributed virtual portgroup. It
 * unpacks the query constraint and declines any target type other than Datacenter. For a portgroup
 * it returns the single reference held in HostClientTypes.DATACENTER, without loading or
 * inspecting the portgroup itself.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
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
 *
 * DatacenterDataAdapter class is responsible for implementing the <br>
 * - relation between Portgroup and Datacenter .
 *
 */
@type("Datacenter")
public class DatacenterDataAdapter extends HostClientDataAdapterBase implements
                                                                     DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(DatacenterDataAdapter.class);

   public DatacenterDataAdapter(DataService dataService) {
      super(dataService);
   }

   @Override
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      ManagedObjectReference[] managedObjRefs = null;
      // The constraint must be a RelationalConstraint whose related-object constraint is an
      // ObjectIdentityConstraint on a ManagedObjectReference, or these casts throw
      // ClassCastException.
      RelationalConstraint relConstraint = (RelationalConstraint) querySpec.resourceSpec.constraint;
      ObjectIdentityConstraint identityConstraint = (ObjectIdentityConstraint)relConstraint.constraintOnRelatedObject;
      ManagedObjectReference relatedObject = (ManagedObjectReference)identityConstraint.target;

      if (!Datacenter.class.getSimpleName().equals(relConstraint.targetType)) {

         return managedObjRefs;
      }

      // Any related type other than DistributedVirtualPortgroup leaves the result null. For a
      // portgroup the answer is the same whichever portgroup was given.
      if (DistributedVirtualPortgroup.class.getSimpleName().equals(
            relatedObject.getType())) {

         managedObjRefs = new ManagedObjectReference[] {
            HostClientTypes.DATACENTER
         };
      }


      return managedObjRefs;
   }
}
