/*
 * Computes booleans that enable or disable SPBM actions from the caller's privileges. Datastore
 * checks pass a one-element list to SpbmPrivilegeUtil. Profile checks map each profile URI to its
 * vCenter root folder and read the granted privileges of all distinct vCenters in one batched
 * query. The VM compliance check goes through PbmUtil, using static services that the constructor
 * sets.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.spbm.util.SpbmPrivilegeUtil;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides properties used to enable and disable SPBM actions based on privileges.
 */
public class SpbmActionResolverPropertyProvider {

   private static final String VIEW_PRIVILEGE = "StorageProfile.View";
   private static final String UPDATE_PRIVILEGE = "StorageProfile.Update";
   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";
   
   /**
    * Array form of the update privilege, reused in the authorization check for every profile.
    */
   private static final String[] UPDATE_PRIVILEGE_ARR = new String[] {UPDATE_PRIVILEGE};
   
   private final QueryService _queryService;

   public SpbmActionResolverPropertyProvider(
         QueryServiceFactory queryServiceFactory,
         QueryExecutor queryExecutor,
         PbmServiceFactory pbmServiceFactory) {

      _queryService = queryServiceFactory.getQueryService();
      _queryExecutor = queryExecutor;
      _pbmServiceFactory = pbmServiceFactory;
   }
   
   @PropertyProvider("Datastore/isDrpEditAvailable")
   public Boolean getIsDrpEditAvailable(ManagedObjectReference dsRef) {
      // Wraps the datastore in a one-element list and takes the single result; both the view and
      // the update privileges are passed.
      return SpbmPrivilegeUtil.hasRequiredPrivileges(
            _queryService,
            Arrays.asList(new ManagedObjectReference[] {dsRef}),
            VIEW_PRIVILEGE,
            UPDATE_PRIVILEGE)
         .get(0);
   }

   @PropertyProvider("Datastore/isFcdNamespaceProfileEditAvailable")
   public Boolean getIsFcdNamespaceProfileEditAvailable(ManagedObjectReference dsRef)
         throws Exception {
      // Same single-element pattern, but only the view privilege is passed.
      return SpbmPrivilegeUtil.hasRequiredPrivileges(
            _queryService,
            Arrays.asList(new ManagedObjectReference[] {dsRef}),
            VIEW_PRIVILEGE)
         .get(0);
   }

   @PropertyProvider("PbmDataServiceStorageProfile/hasSpbmUpdatePrivilegeOnVc")
   public List<Boolean>
         getHasSpbmUpdatePrivilegeOnVcDsp(Collection<URI> profileUris) {
      // Shares its helper with the requirement-profile provider below, so a change to that helper
      // affects both profile types.
      return hasSpbmUpdatePrivilegeOnVcInternal(profileUris);
   }

   @PropertyProvider("PbmRequirementStorageProfile/hasSpbmUpdatePrivilegeOnVc")
   public List<Boolean>
         getHasSpbmUpdatePrivilegeOnVc(Collection<URI> profileUris) {
      return hasSpbmUpdatePrivilegeOnVcInternal(profileUris);
   }
   
   @PropertyProvider("VirtualMachine/isComplianceActionAvailable")
   public static boolean getIsComplianceActionAvailable(ManagedObjectReference vmRef)
         throws Exception {

      // Reads the static service fields, which are set only once an instance of this class has
      // been constructed.
      return PbmUtil.canViewSpbmStorageProfiles(vmRef.getServerGuid(), _queryExecutor, _pbmServiceFactory);
   }
   
   /**
    * Returns one Boolean per URI in the collection's iteration order; null or empty input gives an
    * empty list without any query. Duplicate URIs share one map entry but each still gets a
    * result, so two equal URIs on vCenter X yield two values from one lookup of X's root folder.
    */
   private List<Boolean> hasSpbmUpdatePrivilegeOnVcInternal(Collection<URI> profileUris) {
      List<Boolean> result = new ArrayList<Boolean>();

      if (profileUris == null || profileUris.isEmpty()) {
         return result;
      }

      Map<URI, ManagedObjectReference> profileVcs =
            new HashMap<URI, ManagedObjectReference>(profileUris.size());
      Set<ManagedObjectReference> vcRefs = new HashSet<ManagedObjectReference>();

      for (URI profileUri : profileUris) {
         ManagedObjectReference vcRef =
               ManagedObjectUtil.getRootFolder(ManagedUtil
                     .getVcGuid(profileUri));
         profileVcs.put(profileUri, vcRef);
         vcRefs.add(vcRef);
      }

      Map<ManagedObjectReference, Map<String, Object>> vcsPrivileges =
            QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService,
                  vcRefs, new String[] { GRANTED_PRIVILEGES });

      for (URI profileUri : profileUris) {
         ManagedObjectReference vcRef = profileVcs.get(profileUri);
         String[] grantedPrivileges =
               (String[]) vcsPrivileges.get(vcRef).get(GRANTED_PRIVILEGES);
         // AuthorizationUtil compares the update privilege with the array granted on the profile's
         // vCenter to produce this result.
         result.add(AuthorizationUtil.isPrivilegeGranted(
               UPDATE_PRIVILEGE_ARR, grantedPrivileges));
      }

      return result;
   }
   
   /**
    * Static, yet assigned in the constructor, so each new instance overwrites them, and the static
    * compliance method sees the latest values.
    */
   private static QueryExecutor _queryExecutor;
   private static PbmServiceFactory _pbmServiceFactory;
}
