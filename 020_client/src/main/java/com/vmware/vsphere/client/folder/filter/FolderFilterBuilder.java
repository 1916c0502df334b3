/*
 * Builds two host query filters keyed by a folder id. Both resolve the id to a managed object
 * reference, return null when it does not resolve, match @instanceUuid against the reference's
 * server GUID and require a connected runtime state; the standalone variant adds two more
 * predicates.
 */
package com.vmware.vsphere.client.folder.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 *
 * All folder related filters inside this class
 *
 */
public class FolderFilterBuilder implements QueryFilterBuilder {
   private final ObjectReferenceService _objectReferenceService;
   private static final String RUNTIME_CONNECTION_STATE = "runtime/connectionState";
   private static final String IS_HOST_STANDALONE = "isStandalone";

   public FolderFilterBuilder(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   @QueryFilter("connectedHostsFilter")
   public Filter connectedHostsFilter(String folderId) {

      // A null id throws a NullPointerException from Validate before any lookup.
      Validate.notNull(folderId);

      ManagedObjectReference folderRef =
            (ManagedObjectReference) _objectReferenceService.getReference(folderId, true);
      // An unresolved id gives a null filter rather than an empty one.
      if (folderRef == null) {
         return null;
      }

      List<PropertyPredicate> predicateList =
            new ArrayList<PropertyPredicate>();
      // Only the folder's server GUID is used, so hosts are narrowed to that server, not to the
      // folder's own children.
      predicateList.add(new PropertyPredicate(
            "@instanceUuid",
            ComparisonOperator.EQUAL, folderRef.getServerGuid()));

      // ConnectionState.connected leaves out hosts in any other connection state.
      predicateList.add(
            new PropertyPredicate(RUNTIME_CONNECTION_STATE,
                  ComparisonOperator.EQUAL,
                  ConnectionState.connected));

      Filter connectedHostsFilter = new Filter(predicateList);
      return connectedHostsFilter;
   }

   @QueryFilter("connectedStandaloneHostsFilter")
   public Filter connectedStandaloneHostsFilter(String folderId) {

      Validate.notNull(folderId);

      ManagedObjectReference folderRef =
            (ManagedObjectReference) _objectReferenceService.getReference(folderId, true);
      if (folderRef == null) {
         return null;
      }

      List<PropertyPredicate> predicateList =
            new ArrayList<PropertyPredicate>();
      predicateList.add(new PropertyPredicate(
            "@instanceUuid",
            ComparisonOperator.EQUAL, folderRef.getServerGuid()));

      // Beyond the two predicates shared with connectedHostsFilter, a host must also have both
      // isStandalone and isConfigManagerEligible true to match.
      predicateList.add(
            new PropertyPredicate(IS_HOST_STANDALONE,
            ComparisonOperator.EQUAL, true));

      predicateList.add(
            new PropertyPredicate(RUNTIME_CONNECTION_STATE,
            ComparisonOperator.EQUAL, ConnectionState.connected));

      predicateList.add(
            new PropertyPredicate("isConfigManagerEligible",
            ComparisonOperator.EQUAL, true));

      Filter connectedHostsFilter = new Filter(predicateList);
      return connectedHostsFilter;
   }
}
