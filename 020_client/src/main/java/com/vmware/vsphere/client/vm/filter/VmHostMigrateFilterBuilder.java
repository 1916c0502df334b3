/*
 * Builds named query filters that narrow the targets offered when migrating a VM to objects on the
 * same vCenter instance as that VM. Each method resolves the VM id to its managed object reference
 * and matches @instanceUuid against that reference's server GUID. The cluster filter also requires
 * DRS to be enabled, and the resource pool filter leaves out root resource pools.
 */
package com.vmware.vsphere.client.vm.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class VmHostMigrateFilterBuilder implements QueryFilterBuilder {

   /**
    * Compared with true, so only clusters with DRS enabled pass the cluster filter.
    */
   private static final String CLUSTER_DRS_ENABLED_PROPERTY = "configurationEx/drsConfig/enabled";
   /**
    * Compared with false, so root resource pools are left out of the pool filter.
    */
   private static final String IS_ROOT_RP_PROPERTY = "isRootRP";

   private final ObjectReferenceService _objectReferenceService;

   public VmHostMigrateFilterBuilder(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   @QueryFilter("vmMigrationHostFilter")
   public Filter vmMigrationHostFilter(String vmId, String[] allVms) {
      // A null vmId fails here with a NullPointerException before any lookup.
      Validate.notNull(vmId);
      // The resolved reference is cast to ManagedObjectReference, and its server GUID identifies
      // which vCenter instance owns the VM.
      ManagedObjectReference mor =
            (ManagedObjectReference) _objectReferenceService.getReference(vmId, true);

      // Only objects whose @instanceUuid equals that GUID match, that is, objects from the VM's
      // own vCenter.
      PropertyPredicate predicate = new PropertyPredicate("@instanceUuid",
            PropertyPredicate.ComparisonOperator.EQUAL, mor.getServerGuid());
      return new Filter(Collections.singletonList(predicate));
   }

   @QueryFilter("vmMigrationVirtualAppFilter")
   public Filter vmMigrationVirtualAppFilter(String vmId, String[] allVms) {
      // Applies the same null check and the same single GUID predicate as the host filter, here to
      // vApp targets.
      Validate.notNull(vmId);
      ManagedObjectReference mor =
            (ManagedObjectReference) _objectReferenceService.getReference(vmId, true);

      PropertyPredicate predicate = new PropertyPredicate("@instanceUuid",
            PropertyPredicate.ComparisonOperator.EQUAL, mor.getServerGuid());
      return new Filter(Collections.singletonList(predicate));
   }

   @QueryFilter("vmMigrationClusterFilter")
   public Filter vmMigrationClusterFilter(String vmId, String[] allVms) {
      Validate.notNull(vmId);
      ManagedObjectReference mor =
            (ManagedObjectReference) _objectReferenceService.getReference(vmId, true);

      // The filter holds both the DRS predicate and the same-instance predicate.
      List<PropertyPredicate> criteria = new ArrayList<PropertyPredicate>();
      criteria.add(new PropertyPredicate(CLUSTER_DRS_ENABLED_PROPERTY,
            PropertyPredicate.ComparisonOperator.EQUAL, true));
      criteria.add(new PropertyPredicate("@instanceUuid",
            PropertyPredicate.ComparisonOperator.EQUAL, mor.getServerGuid()));

      return new Filter(criteria);
   }

   @QueryFilter("vmMigrationResourcePoolFilter")
   public Filter vmMigrationResourcePoolFilter(String vmId, String[] allVms) {
      Validate.notNull(vmId);
      ManagedObjectReference mor =
            (ManagedObjectReference) _objectReferenceService.getReference(vmId, true);

      // Selects non-root pools from the VM's instance, using the isRootRP predicate plus the GUID
      // predicate.
      List<PropertyPredicate> criteria = new ArrayList<PropertyPredicate>();
      criteria.add(new PropertyPredicate(IS_ROOT_RP_PROPERTY,
            PropertyPredicate.ComparisonOperator.EQUAL, false));
      criteria.add(new PropertyPredicate("@instanceUuid",
            PropertyPredicate.ComparisonOperator.EQUAL, mor.getServerGuid()));
      return new Filter(criteria);
   }
}
