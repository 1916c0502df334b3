/*
 * Provides static helpers that the client's SPBM code uses to decide whether a user may see
 * storage policies, to query policy associations and compliance through a PbmService, and to
 * reshape the answers into view data. getProfileComplianceData runs the main pipeline. It finds
 * the VMs and disks associated with a profile, reads their names, template flags and devices
 * through the DataService, and fetches rollup compliance. It then folds each result into a
 * LinkedHashMap keyed by VM reference. Placement helpers convert between ManagedObjectReference
 * and PlacementHub, and they merge CompatibilityResult objects by intersecting hosts and
 * replication groups. Each asynchronous PBM call is made blocking by passing a BlockingFuture and
 * calling get(); apart from constants and the logger, no state is shared between calls.
 */
package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NoPermission;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingReplicationResources;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DataServiceToPoliciesMap;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.sms.spec.SourceGroupQuerySpec;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupInfo;
import com.vmware.vsphere.client.common.spbm.data.VirtualDiskStorageProfileAssignmentData;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.spbm.LocationLookupException;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.ProfileComplianceResultData;
import com.vmware.vsphere.client.spbm.data.ProfileVmComplianceData;
import com.vmware.vsphere.client.spbm.data.ProfileVmDiskComplianceData;
import com.vmware.vsphere.client.spbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.spbm.impl.PbmServiceUnableToConnectException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Vc SPBM utility class providing basic PBM related functionality
 */
public class PbmUtil {
   // capability string to check if the backend server we are connecting supports the granularity of the permission on SPBM policies.
   private static final String SPBM_POLICY_PERMISSION_CAPABILITY  = "capability.spbmPolicyPermissionSupported"; //$NON-NLS-1$

   /**
    * Bundle from which getLocalizedString reads keys such as error.serviceUnavailable, loaded
    * through this class's class loader.
    */
   private static final String RESOURCE_BUNDLE_NAME = "SpbmService"; //$NON-NLS-1$

   /**
    * Privilege id searched for among the privileges granted on the root VC folder; its presence
    * alone is enough to grant policy visibility.
    */
   private static final String SPBM_VIEW_PRIV_ID = "StorageProfile.View"; //$NON-NLS-1$
   /**
    * These three property paths are requested together in retrieveVmNamesAndDisks, and each
    * returned PropertyValue is routed by comparing its propertyName against these same constants,
    * so the strings must match the query exactly.
    */
   private static final String VM_NAME_PROPERTY = "name"; //$NON-NLS-1$
   private static final String VM_TEMPLATE_PROPERTY = "config.template"; //$NON-NLS-1$
   private static final String VM_DEVICES_PROPERTY =  "config.hardware.device";
   /**
    * Data-service property on the VC reference; getReplicationGroupInfos passes it a
    * SourceGroupQuerySpec parameter and expects a GroupInfo[] value back.
    */
   private static final String REPLICATION_GROUP_SOURCE_GROUP_INFO = "replicationGroupSourceGroupInfo";

   private static final Log _logger = LogFactory.getLog(PbmUtil.class);

   /**
    * @return False if the user does not have VC.SPBM.View privilege and
    * there are no SPBM policies with ReadOnly/FullControl privilege
    * On older backends we return true, IFF the user has VC.SPBM.View privIg.
    *
    */
   public static boolean canViewSpbmStorageProfiles(String vcServiceGuid,
         QueryExecutor queryExecutor, PbmServiceFactory pbmServiceFactory)
               throws Exception {

      // The ServiceInstance reference uses the type name as both type and value, scoped to the VC
      // by its guid.
      ManagedObjectReference serviceInstance =
            new ManagedObjectReference(
                  ServiceInstance.class.getSimpleName(),
                  ServiceInstance.class.getSimpleName(), vcServiceGuid);

      // The capability flag is read from the service instance and grantedPrivileges from the root
      // folder, both in one getProperties round trip.
      ManagedObjectReference rootVcFolder = ManagedUtil.buildVcMoRef(vcServiceGuid);
      PropertyValue[] propertyValues = queryExecutor.getProperties(
            new Object[] { serviceInstance, rootVcFolder },
            new String[] {
                  SPBM_POLICY_PERMISSION_CAPABILITY,
                  "grantedPrivileges" //$NON-NLS-1$
            });
      // A null answer from the executor is treated as no permission rather than as an error.
      if(propertyValues == null) {
         return false;
      }
      // valueOf scans the flat property array for the matching object and name, so either value
      // may come back null when the property was not returned; the overload below handles both
      // nulls.
      Boolean isSpbmPolicyPermissionSupported =
            (Boolean) PbmUtil.valueOf(
                  propertyValues, serviceInstance, SPBM_POLICY_PERMISSION_CAPABILITY);
      String[] grantedVcPrivileges =
            (String[])PbmUtil.valueOf(propertyValues, rootVcFolder,
                  "grantedPrivileges"); //$NON-NLS-1$

      return canViewSpbmStorageProfiles(vcServiceGuid, isSpbmPolicyPermissionSupported, grantedVcPrivileges, pbmServiceFactory);
   }

   /**
    * With per-policy permissions supported, either the VC-level View privilege or at least one
    * visible requirement policy is enough. When the capability flag is false or null, only the
    * VC-level privilege counts and PBM is never contacted.
    */
   public static boolean canViewSpbmStorageProfiles(String vcServiceGuid, Boolean isSpbmPolicyPermissionSupported, String[] grantedVcPrivileges, PbmServiceFactory pbmServiceFactory) {
      boolean hasViewPrivilegeOnVcLevel =
           PbmUtil.hasViewPrivilegeOnVcLevel(grantedVcPrivileges);

      boolean result = false;
      if (isSpbmPolicyPermissionSupported != null && isSpbmPolicyPermissionSupported) {
         // The || short-circuits, so the PBM query in hasViewPrivilegeOnPolicyLevel runs only when
         // the VC-level check fails.
         result = hasViewPrivilegeOnVcLevel ||
                  hasViewPrivilegeOnPolicyLevel(vcServiceGuid, pbmServiceFactory);
      } else {
         result = hasViewPrivilegeOnVcLevel;
      }
      return result;
   }


   /**
    * A null or empty privilege array yields false; otherwise the answer is an exact,
    * case-sensitive match on SPBM_VIEW_PRIV_ID.
    */
   private static boolean hasViewPrivilegeOnVcLevel(String[] grantedVcPrivileges) {
      // User have no read privileges on VC level
      if (ArrayUtils.isEmpty(grantedVcPrivileges)) {
         return false;
      }
      // Make sure whether the user has Read privilege on VC, in return he has read privileges on SPBM too
      return Arrays.asList(grantedVcPrivileges).contains(SPBM_VIEW_PRIV_ID);
   }

   /**
    * Asks PBM for the requirement profiles visible to the current session; at least one returned
    * id means the user can read some policy. Lookup and connection failures are turned into false,
    * while any other unchecked exception from the service propagates.
    */
   private static boolean hasViewPrivilegeOnPolicyLevel(String vcServiceGuid, PbmServiceFactory pbmServiceFactory) {

      PbmService pbmService;
      ProfileId[] profileIds;
      try {
         // Use SPBMapi to get all policies the current user have read privileges
         pbmService = PbmSessionUtil.getService(vcServiceGuid, pbmServiceFactory);
         // Only STORAGE resources in the REQUIREMENT category are counted; other profile
         // categories do not grant visibility here.
         ResourceType type =
               new ResourceType(ResourceTypeEnum.STORAGE.toString());
         String profileCategory = CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString();
         profileIds = pbmService.getProfileManager().queryProfile(type, profileCategory);

      } catch (LocationLookupException | PbmServiceUnableToConnectException ignored) {
         return false;
      }
      // A null or empty id array both mean no visible policy.
      return ArrayUtils.isNotEmpty(profileIds);
   }

   /**
    * Checks run in priority order, so a connection or status failure wins over ExecutionException
    * unwrapping even when both could apply.
    */
   public static MethodFault getMethodFault(Exception ex) {
      // Connection failures and unexpected HTTP status codes are reported
      // as service unavailable.
      if(ex instanceof PbmServiceUnableToConnectException ||
            ex instanceof UnexpectedStatusCodeException ||
            ex.getCause() instanceof UnexpectedStatusCodeException) {
         // The localized exception keeps the original as its cause, so the underlying error is
         // still reachable from the fault.
         return MixedUtil.getMethodFault(getLocalizedException("error.serviceUnavailable", ex));
      }

      // An ExecutionException carries the real fault in its cause, which is unwrapped here; one
      // with a null cause falls through and is converted as it stands.
      if(ex instanceof ExecutionException && ex.getCause() != null) {
         return MixedUtil.getMethodFault(ex.getCause());
      }

      return MixedUtil.getMethodFault(ex);
   }

   /**
    * Builds a plain Exception whose message is the bundle text for key, with no substitution
    * arguments.
    */
   public static Exception getLocalizedException(String key) {
      return new Exception(getLocalizedString(key));
  }

   /**
    * The varargs are passed to ResourceUtil as substitution arguments for the bundle entry.
    */
   public static Exception getLocalizedException(String key, String... args) {
      return new Exception(getLocalizedString(key, args));
  }

   /**
    * Keeps the given exception as the cause, so its stack trace survives localization.
    */
   public static Exception getLocalizedException(String key, Exception cause) {
      return new Exception(getLocalizedString(key), cause);
  }

  /**
   * All localized text goes through RESOURCE_BUNDLE_NAME and this class's loader, so the bundle
   * must be reachable from that loader.
   */
  public static String getLocalizedString(String key, String... args) {
     return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
           PbmUtil.class.getClassLoader());
  }

  public static DefaultProfileInfo getDefaultRequirementProfile(PbmService pbmService, ManagedObjectReference moRef) throws Exception {
     // Null is returned for a null service or reference and for any type other than Datastore,
     // before PBM is called.
     if (pbmService == null || moRef == null || !"Datastore".equals(moRef.getType())) { //$NON-NLS-1$
        return null;
     }
     PlacementHub hub = PbmUtil.moRefToPlacementHub(moRef);
     // Exactly one hub is sent, so only the first returned entry is relevant; an empty or null
     // answer yields null.
     DefaultProfileInfo[] defaultProfileInfos = pbmService.getProfileManager().queryDefaultRequirementProfiles(
           new PlacementHub[]{ hub });
     if (ArrayUtils.isEmpty(defaultProfileInfos))  {
        return null;
     }
     return defaultProfileInfos[0];
  }

  /**
   * Batch form that sends all datastores in one call. Unlike the single-reference form, it does
   * not check the reference type, and null or empty input returns null rather than an empty array.
   */
  public static DefaultProfileInfo[] getDefaultRequirementProfiles(PbmService pbmService, ManagedObjectReference[] datastoreRefs) throws Exception {
     if (pbmService == null || datastoreRefs == null || datastoreRefs.length == 0) {
        return null;
     }

     PlacementHub[] placementHubs = moRefToPlacementHub(datastoreRefs);
     BlockingFuture<DefaultProfileInfo[]> defaultProfileInfosFuture = new BlockingFuture<DefaultProfileInfo[]>();
     pbmService.getProfileManager().queryDefaultRequirementProfiles(placementHubs, defaultProfileInfosFuture);
     // Blocks the caller until PBM answers; the array is returned as PBM produced it and may be
     // null.
     return defaultProfileInfosFuture.get();
  }

  /**
   * Two nulls count as equal and a single null as different. Otherwise only uniqueId is compared,
   * and a null uniqueId on the first id gives false even when the second id's uniqueId is also
   * null.
   */
  public static boolean areProfileIdsEqual(ProfileId profileId1, ProfileId profileId2) {
     if (profileId1 == null && profileId2 == null) {
        return true;
     } else if (profileId1 == null || profileId2 == null) {
        return false;
     }

     return profileId1.uniqueId != null && profileId1.uniqueId.equals(profileId2.uniqueId);
  }

  /**
   * Copies the given type and id into a new subject unchanged, with no validation.
   */
  public static PlacementSubject createPlacementSubject(String subjectType, String subjectId) {
     PlacementSubject placementSubject = new PlacementSubject();
     placementSubject.subjectId = subjectId;
     placementSubject.subjectType = subjectType;
     return placementSubject;
  }

  /**
   * The hub keeps the reference's value as hubId and its type as hubType. The server guid is
   * dropped, so placementHubToMoRef must be given it again.
   */
  public static PlacementHub moRefToPlacementHub(ManagedObjectReference moRef) {
     if (moRef == null) {
        return null;
     }
     PlacementHub hub = new PlacementHub();
     hub.hubId = moRef.getValue();
     hub.hubType = moRef.getType();
     return hub;
  }

  /**
   * Converts element by element, so the output has the same length and positions; null elements
   * stay null and a null array returns null.
   */
  public static PlacementHub[] moRefToPlacementHub(ManagedObjectReference[] moRefs) {
     if (moRefs == null) {
        return null;
     }

     PlacementHub[] hubs = new PlacementHub[moRefs.length];

     for (int i = 0; i < hubs.length; i++) {
        hubs[i] = moRefToPlacementHub(moRefs[i]);
     }
     return hubs;
  }

  /**
   * Inverse of moRefToPlacementHub; it rebuilds the reference from hubId and hubType with the
   * caller's server guid.
   */
  public static ManagedObjectReference placementHubToMoRef(PlacementHub hub, String serverGuid) {
     if (hub == null) {
        return null;
     }

     return ManagedUtil.buildMoRef(hub.hubId, hub.hubType, serverGuid);
  }

  /**
   * Keeps array length and positions; each null hub maps to a null reference.
   */
  public static ManagedObjectReference[] placementHubToMoRef(PlacementHub[] hubs, String serverGuid) {
     if (hubs == null) {
        return null;
     }

     ManagedObjectReference[] moRefs = new ManagedObjectReference[hubs.length];
     for(int i = 0; i < hubs.length; i++) {
        moRefs[i] = placementHubToMoRef(hubs[i], serverGuid);
     }
     return moRefs;
  }



  /**
   * Utility method used when processing rollup compliance data.
   *
   * Represents a helper method that updates a certain map with
   * entries of type: vm and isCompliant. The method follows
   * the following algorithm:
   *   if table does not contain the vm, add it
   *   if value in table is false:
   *       stop execution
   *   if complianceStatus is false
   *       override the previous value
   *   if value in table is null:
   *       stop execution
   *   otherwise override the value
  **/
  public static void parseComplianceData(
         String complianceStatus,
         Boolean profileMismatch,
         ManagedObjectReference vm,
         HashMap<ManagedObjectReference, Boolean> vmsComplianceMap) {

      // isCompliant stays null when the status string is null or names any status not listed
      // below; a true profileMismatch overrides the status and forces false.
      Boolean isCompliant = null;
      if(profileMismatch != null && profileMismatch) {
         isCompliant = Boolean.FALSE;
      } else {
         ComplianceStatus entityComplianceStatus = null;
         if (complianceStatus != null) {
            entityComplianceStatus = ComplianceStatus.valueOf(complianceStatus);
         }

         if (ComplianceStatus.compliant.equals(entityComplianceStatus)) {
             isCompliant = Boolean.TRUE;
         } else if (ComplianceStatus.nonCompliant.equals(entityComplianceStatus)) {
             isCompliant = Boolean.FALSE;
         } else if (ComplianceStatus.notApplicable.equals(entityComplianceStatus)) {
             isCompliant = Boolean.FALSE;
         }
      }

      // Across calls for one VM, false is sticky, a stored null is replaced only by false, and a
      // stored true is replaced by whatever comes next. Example: compliant, then an unknown
      // status, then nonCompliant store true, then null, then false; an unknown status followed by
      // compliant leaves null.
      if(!vmsComplianceMap.containsKey(vm)) {
         // first entry for this vm
         vmsComplianceMap.put(vm, isCompliant);
      } else if(vmsComplianceMap.get(vm) == Boolean.FALSE) {
         // do nothing if value is already false
      } else if (isCompliant != null && !isCompliant) {
         // if complianceStatus is false, only visible thing for user is
         // not compliant
         vmsComplianceMap.put(vm, isCompliant);
      } else if (vmsComplianceMap.get(vm) == null) {
         // table contains null, keep it
      } else {
         // Reached only when the stored value is neither FALSE nor null, and the new value (true
         // or null) replaces it.
         vmsComplianceMap.put(vm, isCompliant);
      }
  }

  /**
   * Returns one entry per VM tied to the profile, either directly or through one of its disks.
   * checkCompliance chooses a fresh compliance check over reading stored results. Null is returned
   * when no PBM service is available or when nothing is associated with the profile.
   */
  public static ProfileVmComplianceData[] getProfileComplianceData (
                         URI profileUri,
                         PbmServiceFactory pbmServiceFactory,
                         DataService dataService, boolean checkCompliance) throws Exception {

      // Initialize map. This map will store the data that we will return as result.
      LinkedHashMap<ManagedObjectReference, ProfileVmComplianceData> resultMap =
                                             new LinkedHashMap<ManagedObjectReference, ProfileVmComplianceData>();

      // The VC guid and the profile id are both taken from the profile URI, so every reference
      // built below is scoped to that VC.
      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);

      // Get PbmService for vc
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, pbmServiceFactory);
      if(pbmService == null) {
         return null;
      }

      // Get all VMs and/or Disks associated with this profile
      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);
      // Two separate association queries are made, one for VMs and one for disk ids; either answer
      // may be null or empty.
      ServerObjectRef[] associatedVmSoRefs =
            queryAssociatedEntities(pbmService, profileId,
                                    ObjectType.virtualMachine.toString());
      ServerObjectRef[] associatedDisksSoRefs =
            queryAssociatedEntities(pbmService, profileId,
                                    ObjectType.virtualDiskId.toString());
      // There is nothing to do if no VMs and no disks are returned.
      if(ArrayUtils.isEmpty(associatedVmSoRefs) &&
            ArrayUtils.isEmpty(associatedDisksSoRefs)) {
         return null;
      }

      // Prepare associatedVms and associatedDisks sets.
      Set<ManagedObjectReference> associatedVms = new HashSet<ManagedObjectReference>();
      if(!ArrayUtils.isEmpty(associatedVmSoRefs)) {
         for(int i = 0; i < associatedVmSoRefs.length; i++) {
            associatedVms.add(ManagedUtil.serverObjectRefToManagedObjectRef(associatedVmSoRefs[i], vcServiceGuid));
         }
      }

      Set<VirtualMachineDisk> associatedDisks = new HashSet<VirtualMachineDisk>();
      if(!ArrayUtils.isEmpty(associatedDisksSoRefs)) {
         for(int i = 0; i < associatedDisksSoRefs.length; i++) {
            // Each disk reference is parsed into its owning VM reference and integer device key.
            associatedDisks.add(serverObjectReferenceToVirtualMachineDisk(associatedDisksSoRefs[i], vcServiceGuid));
         }
      }

      // Retrieve VMs names and devices information so that names and disks names can be
      // used. The additional information is also used to prepare view model items.
      ManagedObjectReference[] uniqueVmRefs = getUniqueVmRefs(associatedVms, associatedDisks);
      // Filled by retrieveVmNamesAndDisks with each VM's VirtualDisk devices, and used later to
      // turn a disk's device key into its label.
      Hashtable<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksTable =
                              new Hashtable<ManagedObjectReference, ArrayList<VirtualDisk>>();
      // Creates the result entries. A VM that receives neither a non-null name nor any template
      // property gets no entry, and all its later compliance and disk data is discarded.
      retrieveVmNamesAndDisks(dataService, uniqueVmRefs, associatedVms, resultMap, vmDisksTable);

      // Now get information about VMs and/or Disks compliance
      ComplianceManager complianceManager = pbmService.getComplianceManager();

      RollupComplianceResult[] rollupComplianceResults = null;

      // Rollup compliance is requested for every VM that owns an associated disk too, not only for
      // directly associated VMs, so disk results arrive inside each VM's rollup.
      ServerObjectRef[] uniqueVmSoRefs = ManagedUtil.managedObjectRefToServerObjectRef(uniqueVmRefs);

      // Rollup results cover every profile attached to each VM; narrowing to profileId happens in
      // processRollupComplianceResults.
      rollupComplianceResults = getRollupComplianceResultsForEntities(
            complianceManager, profileId, uniqueVmSoRefs, checkCompliance);


      // Process rollup compliance results. Results is populated in the result map.
      processRollupComplianceResults(
            rollupComplianceResults, associatedDisks,
            vmDisksTable, resultMap, profileId, vcServiceGuid);

      // Order follows LinkedHashMap insertion, that is, the order in which each VM first appeared
      // in the property results.
      return resultMap.values().toArray(new ProfileVmComplianceData[0]);
  }

  /**
   * Per-entity compliance for one profile; null or empty input returns null without calling PBM.
   * true triggers a new check and false reads the last stored results. Either way the call blocks
   * on the future, and the results pass through PbmLocalizationUtil before being returned.
   */
  public static ComplianceResult[] getComplianceResultsForEntities (
        ComplianceManager complianceManager, ProfileId profileId,
        ServerObjectRef[] associatedSoRefs, boolean checkCompliance) throws Exception {

     if(ArrayUtils.isEmpty(associatedSoRefs)) {
        return null;
     }

     ComplianceResult[] complianceResults;

     BlockingFuture<ComplianceResult[]> futureComplianceResult =
           new BlockingFuture<ComplianceResult[]>();
     if(checkCompliance) {
        complianceManager.checkCompliance(associatedSoRefs, profileId, futureComplianceResult);
     } else {
        complianceManager.fetchComplianceResult(associatedSoRefs, profileId, futureComplianceResult);
     }

     complianceResults = futureComplianceResult.get();
     PbmLocalizationUtil.localizeComplianceResults(complianceResults);
     return complianceResults;
  }

   /**
    * Rollup form of the method above, with the same null-on-empty rule and blocking. profileId is
    * not sent to PBM, so each rollup can hold entries for several profiles.
    */
   public static RollupComplianceResult[] getRollupComplianceResultsForEntities(
         ComplianceManager complianceManager, ProfileId profileId, ServerObjectRef[] associatedSoRefs,
         boolean checkCompliance) throws Exception {
     if (ArrayUtils.isEmpty(associatedSoRefs)) {
         return null;
     }

     RollupComplianceResult[] rollupComplianceResults;

     BlockingFuture<RollupComplianceResult[]> futureRollupComplianceResult =
           new BlockingFuture<RollupComplianceResult[]>();
     if(checkCompliance) {
        complianceManager.checkRollupCompliance(associatedSoRefs, futureRollupComplianceResult);
     } else {
        complianceManager.fetchRollupComplianceResult(associatedSoRefs, futureRollupComplianceResult);
     }
     rollupComplianceResults = futureRollupComplianceResult.get();
     PbmLocalizationUtil.localizeRollupComplianceResults(rollupComplianceResults);
     return rollupComplianceResults;
  }

   /**
    * Routes VM-home and disk results for profileId into resultMap. A disk is reported at most
    * once: the first matching result removes it from the pending set, and later duplicates or
    * disks outside the associated set are ignored. Disks still pending at the end are added with a
    * null result.
    */
   private static void processRollupComplianceResults (
         RollupComplianceResult[] rollupComplianceResults,
         Set<VirtualMachineDisk> associatedDisks,
         Map<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksTable,
         Map<ManagedObjectReference, ProfileVmComplianceData> resultMap,
         ProfileId profileId,
         String vcServiceGuid) {
      // If no rollup compliance result present - return.
      if(ArrayUtils.isEmpty(rollupComplianceResults)) {
         // With no rollup results at all the method returns here, so associated disks get no rows
         // either.
         return;
      }

      Set<VirtualMachineDisk> disksWithoutComplianceData = new HashSet<VirtualMachineDisk>(associatedDisks);

      // Populate compliance information for VMs and Disks
      for (RollupComplianceResult rollupComplianceResult : rollupComplianceResults) {
         // A rollup with a null or empty result array contributes nothing.
         if (ArrayUtils.isEmpty(rollupComplianceResult.result)) {
            continue;
         }

         for (ComplianceResult complianceResult : rollupComplianceResult.result) {
            // profileId must have a non-null uniqueId; results without a profile belong to no
            // policy here and are skipped.
            if(complianceResult.profile == null ||
                  !profileId.getUniqueId().equals(complianceResult.profile.getUniqueId())) {
               // only add the relevant to this profile compliance info
               continue;
            }

            // Entities that are neither a VM home nor a virtual disk are skipped.
            if (ManagedUtil.isVmHome(complianceResult.entity)) {
                populateVmComplianceData(complianceResult, resultMap, vcServiceGuid);
            } else if (ManagedUtil.isVirtualDisk(complianceResult.entity)) {
                VirtualMachineDisk vmDisk =
                  serverObjectReferenceToVirtualMachineDisk(complianceResult.entity, vcServiceGuid);
                // remove returns true only the first time a still-pending disk is seen, which both
                // deduplicates results and stops the same disk from also being added in the
                // null-result pass below.
                if (disksWithoutComplianceData.remove(vmDisk)) {
                    populateVmDiskComplianceData(vmDisk, complianceResult, vmDisksTable, resultMap, vcServiceGuid);
                }
            }
         }
      }

      for (VirtualMachineDisk vmDisk : disksWithoutComplianceData) {
          populateVmDiskComplianceData(vmDisk, null, vmDisksTable, resultMap, vcServiceGuid);
      }
   }

   /**
    * Attaches the home result only to VMs that already have an entry; results for other VMs are
    * dropped. Clearing the unknown flag marks the home as having real data.
    */
   private static void populateVmComplianceData(ComplianceResult complianceResult, Map<ManagedObjectReference, ProfileVmComplianceData> resultMap, String vcServiceGuid) {
      ManagedObjectReference vmRef =
            ManagedUtil.serverObjectRefToManagedObjectRef(complianceResult.entity,
                  vcServiceGuid);
      ProfileVmComplianceData complianceData = resultMap.get(vmRef);
      if (complianceData != null) {
         // It is possible for rollup compliance to return results for home
         // either with roll up across files information or plain.
         complianceData.vmComplianceResult = complianceResult;
         complianceData.isHomeProfileUnknownComplianceStatus = false;
      }
   }

   /**
    * Adds one disk row under its VM, where complianceResult is null for disks that lack data. The
    * row is skipped when the disk label cannot be resolved or the VM has no result entry.
    */
   private static void populateVmDiskComplianceData(VirtualMachineDisk vmDisk,
         ComplianceResult complianceResult,
         Map<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksTable,
         Map<ManagedObjectReference, ProfileVmComplianceData> resultMap, String vcServiceGuid) {
      ManagedObjectReference vmRef = vmDisk.virtualMachine;
      String diskName = getDiskName(vmDisksTable, vmDisk, vcServiceGuid);
      if (StringUtils.isEmpty(diskName)) {
         // failed to get disk name
         //TODO: log an error
         return;
      }

      ProfileVmComplianceData perVmComplianceData = resultMap.get(vmRef);
      if (perVmComplianceData == null) {
         // VMs without a retrieved name or template value are not part of the result.
         return;
      }
      // The list is created lazily, so diskComplianceResults stays null for VMs that never get a
      // disk row.
      if(perVmComplianceData.diskComplianceResults == null){
         perVmComplianceData.diskComplianceResults =
               new ArrayList<ProfileVmDiskComplianceData>();
      }

      ProfileVmDiskComplianceData diskComplianceData = new ProfileVmDiskComplianceData();
      diskComplianceData.diskName = diskName;
      diskComplianceData.diskComplianceResult = complianceResult;

      perVmComplianceData.diskComplianceResults.add(diskComplianceData);
   }

   /**
    * Blocks until PBM returns the entities of entityType associated with the profile; the answer
    * may be null, which callers check for.
    */
   private static ServerObjectRef[] queryAssociatedEntities(
            PbmService pbmService, ProfileId profileId,
            String entityType) throws Exception{

      BlockingFuture<ServerObjectRef[]> futureServerObjRefs =
            new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            entityType, futureServerObjRefs);
      return futureServerObjRefs.get();
   }

   /**
    * Union of directly associated VMs and the owners of associated disks; duplicates are removed
    * by ManagedObjectReference equality. The returned order is HashSet order, which is
    * unspecified.
    */
   private static ManagedObjectReference[] getUniqueVmRefs(
         Set<ManagedObjectReference> associatedVms,
         Set<VirtualMachineDisk> associatedDisks) {
      HashSet<ManagedObjectReference> uniqueVmRefs =
            new HashSet<ManagedObjectReference>(associatedVms);

      if(associatedDisks != null) {
         for(VirtualMachineDisk disk : associatedDisks) {
            uniqueVmRefs.add(disk.virtualMachine);
         }
      }

      return uniqueVmRefs.toArray(new ManagedObjectReference[0]);
   }

   /**
    * Fetches name, template flag and devices for all VMs in one query. Values for the same VM
    * arrive as separate entries in any order, so each entry is routed by propertyName and the VM's
    * entry is created by whichever name or template value comes first.
    */
   private static void retrieveVmNamesAndDisks(
         DataService dataService, ManagedObjectReference[] vmRefs, Set<ManagedObjectReference> associatedVms,
         Map<ManagedObjectReference, ProfileVmComplianceData> vmResultMap,
         Map<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksTable) throws Exception {
      PropertyValue[] vmProperties =
            QueryUtil.getProperties(dataService, vmRefs,
                  new String[]{VM_NAME_PROPERTY, VM_TEMPLATE_PROPERTY, VM_DEVICES_PROPERTY});
      for(PropertyValue val : vmProperties) {
         ManagedObjectReference vmRef = (ManagedObjectReference) val.resourceObject;
         // A null name does not create an entry, while a template entry does even when its value
         // is null.
         if(VM_NAME_PROPERTY.equals(val.propertyName) && val.value != null) {
            ProfileVmComplianceData complianceData = vmResultMap.get(vmRef);
            if(complianceData == null) {
               complianceData = new ProfileVmComplianceData();
               vmResultMap.put(vmRef, complianceData);
               complianceData.vm = vmRef;
            }

            if(associatedVms.contains(vmRef)) {
               // we are interested in vms that are associated
               // on the SPBM level with this profile and not the related path from
               // vm to disk, if the vm is associated its home is too.
               // we assume profile is associated at the same level at which it returns
               // VM compliance data.
               complianceData.isHomeProfileUnknownComplianceStatus = true;
            }

            // Populate vm name property
            complianceData.vmName = (String) val.value;
         } else if(VM_TEMPLATE_PROPERTY.equals(val.propertyName)) {
            ProfileVmComplianceData complianceData = vmResultMap.get(vmRef);
            if(complianceData == null) {
               complianceData = new ProfileVmComplianceData();
               vmResultMap.put(vmRef, complianceData);
               complianceData.vm = vmRef;
            }

            // Populate the template info
            Boolean isTemplate = (Boolean) val.value;
            // A null template value leaves isTemplate unchanged.
            if(isTemplate != null) {
               complianceData.isTemplate = isTemplate;
            }
         } else if(VM_DEVICES_PROPERTY.equals(val.propertyName)) {
            // A null device value leaves no table entry for the VM, so its disks later resolve to
            // no name and are dropped.
            if(val.value != null) {
               // Each devices entry starts a fresh list for the VM, replacing any earlier list.
               vmDisksTable.put(vmRef, new ArrayList<VirtualDisk>());
               VirtualDevice[] devices = (VirtualDevice[]) val.value;
               for(VirtualDevice device : devices) {
                  // Only VirtualDisk devices are kept; controllers, NICs and other devices are
                  // ignored.
                  if(device instanceof VirtualDisk) {
                     VirtualDisk disk = (VirtualDisk) device;
                     vmDisksTable.get(vmRef).add(disk);
                  }
               }
            }
         }
      }
   }

  /**
   * Builds a rollup summary for one VM. Every PBM failure is logged and rethrown as the
   * MethodFault from getMethodFault. Null is returned for a null VM, a missing service or an empty
   * rollup answer.
   */
  public static VmRollupComplianceSummayData getVmRollupComplianceSummay(
            ManagedObjectReference vm, boolean checkCompliance, PbmServiceFactory pbmServiceFactory)
            throws Exception {
      if(vm == null) {
         return null;
      }

      PbmService pbmService;
      try {
         pbmService = PbmSessionUtil.getService(vm.getServerGuid(), pbmServiceFactory);
      } catch (Exception e) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", e);
         throw getMethodFault(e);
      }
      if (pbmService == null) {
         return null;
      }
      // Only this one VM is sent, so only rollupCompliance[0] is read below.
      ServerObjectRef vmSoRef = ManagedUtil.managedObjectRefToServerObjectRef(vm);

      BlockingFuture<RollupComplianceResult[]> future = new BlockingFuture<RollupComplianceResult[]>();
      try {
         if(checkCompliance) {
            pbmService.getComplianceManager().checkRollupCompliance(new ServerObjectRef[]{vmSoRef}, future);
         } else {
            pbmService.getComplianceManager().fetchRollupComplianceResult(new ServerObjectRef[]{vmSoRef}, future);
         }
      } catch (Exception e) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", e);
         throw getMethodFault(e);
      }
      RollupComplianceResult[] rollupCompliance;
      try {
         rollupCompliance = future.get();
      } catch (Exception e) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", e);
         throw getMethodFault(e);
      }

      if(rollupCompliance == null || rollupCompliance.length == 0) {
         return null;
      }

      for(RollupComplianceResult rc : rollupCompliance) {
         // Every returned rollup is localized, although only the first one is used.
         PbmLocalizationUtil.localizeRollupComplianceResult(rc);
      }

      VmRollupComplianceSummayData result = new VmRollupComplianceSummayData();
      // Check time, mismatch flag and overall status are copied from the single rollup before any
      // per-profile detail is added.
      result.oldestCheckTime = rollupCompliance[0].oldestCheckTime;
      result.profileMismatch = rollupCompliance[0].profileMismatch;
      result.vm = vm;
      result.rollupComplianceStatus = rollupCompliance[0].overallComplianceStatus;

      // With no per-entity results the summary carries only the top-level fields, and
      // entityComplianceResults stays unset.
      if(rollupCompliance[0].result == null) {
         return result;
      }

      Map<String, Profile> profilesMap;
      try {
         // One retrieveContent call fetches all distinct profiles referenced by the results, keyed
         // by uniqueId, so each row can look up its profile without another round trip.
         profilesMap = getProfilesFromRollupComplianceResult(pbmService, rollupCompliance);
      } catch (Exception e) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", e);
         throw getMethodFault(e);
      }

      ArrayList<ProfileComplianceResultData> profileComplianceResults = new ArrayList<ProfileComplianceResultData>();
      for(ComplianceResult complianceResult : rollupCompliance[0].result) {

         boolean isStorageProfileRestricted = isStorageProfileRestricted(complianceResult);

         // Results that have neither a profile nor a NoPermission cause are dropped. Restricted
         // ones are kept as rows flagged restricted, with no storageProfile.
         if(complianceResult.profile != null || isStorageProfileRestricted) {

            ProfileComplianceResultData complianceResultData = new ProfileComplianceResultData();
            complianceResultData.isStorageProfileRestricted = isStorageProfileRestricted;
            complianceResultData.complianceResult = complianceResult;

            if(!isStorageProfileRestricted) {
               // Stays null when retrieveContent did not return that profile.
               complianceResultData.storageProfile = profilesMap.get(complianceResult.profile.uniqueId);
            }

            profileComplianceResults.add(complianceResultData);
         }
      }
      // Rows keep the order of the rollup's result array.
      result.entityComplianceResults = profileComplianceResults.toArray(new ProfileComplianceResultData[0]);

      return result;
   }

   /**
    * Checks if a couple of compliance results are restricted.
    * @param complianceResults
    * @return True if all the complianceResults are restricted.
    */
   public static boolean isStorageProfileRestricted(ComplianceResult[] complianceResults) {
      // Null or empty input is not restricted; otherwise every element must be restricted.
      // Example: two restricted results give true, while one restricted and one with a profile
      // give false.
      if (ArrayUtils.isEmpty(complianceResults)) {
         return false;
      }

      boolean isRestricted = true;
      for (ComplianceResult complianceResult : complianceResults) {
         if (!isStorageProfileRestricted(complianceResult)) {
            // If one of the compliance results is not restricted
            // then the whole set is not restricted.
            isRestricted = false;
            break;
         }
      }

      return isRestricted;
   }

   /**
    * A single result counts as restricted only when it has no profile and at least one error cause
    * is a NoPermission fault; a null result is not restricted.
    */
   public static boolean isStorageProfileRestricted(ComplianceResult complianceResult) {
      return complianceResult != null &&
            complianceResult.profile == null &&
            ArrayUtils.isNotEmpty(complianceResult.errorCause) &&
            isStorageProfileRestricted(complianceResult.errorCause);
   }

   /**
    * One NoPermission among the causes is enough. The caller has already ruled out a null or empty
    * array.
    */
   private static boolean isStorageProfileRestricted(Exception[] errorCauses) {
      boolean isRestricted = false;

      for (Exception errorCause : errorCauses) {
         if (isStorageProfileRestricted(errorCause)) {
            isRestricted = true;
            break;
         }
      }

      return isRestricted;
   }

   public static boolean isStorageProfileRestricted(Exception errorCause) {
      // instanceof is false for null, so a null cause is not restricted.
      return errorCause instanceof NoPermission;
   }


   /**
    * Rebuilds the VM reference from the disk's type and value with serverGuid before looking it
    * up. Returns null when the VM has no device list or no VirtualDisk has the disk's key.
    */
   private static String getDiskName(Map<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksTable,
         VirtualMachineDisk vmDisk, String serverGuid) {
      // TODO: what if there is no disk data
      ManagedObjectReference vmRef = new ManagedObjectReference(
            vmDisk.virtualMachine.getType(),
            vmDisk.virtualMachine.getValue(),
            serverGuid);

      if(!vmDisksTable.containsKey(vmRef)) {
         return null;
      }

      for(VirtualDisk disk : vmDisksTable.get(vmRef)) {
         // Device keys are compared as ints, and the label is read from deviceInfo of the first
         // match.
         if(disk.key == vmDisk.diskKey) {
             return disk.deviceInfo.label;
         }
      }

      return null;
   }

   // TODO: We need an efficient way to get disks compliance
   private static ComplianceResult getDiskComplianceResult(
         VirtualMachineDisk vmDisk, ComplianceResult[] diskComplianceResults) {
      if(ArrayUtils.isEmpty(diskComplianceResults)) {
         return null;
      }

      for(ComplianceResult diskComplianceResult : diskComplianceResults) {
         VirtualMachineDisk disk = serverObjectReferenceToVirtualMachineDisk(
               diskComplianceResult.entity, diskComplianceResult.entity.getServerUuid());
         if(disk != null && disk.virtualMachine.getValue().equals(vmDisk.virtualMachine.getValue()) &&
               disk.diskKey == vmDisk.diskKey) {
            return diskComplianceResult;
         }
      }
      return null;
   }

   /**
    * Parses a disk reference key of the form vm-id:device-key. Example: vm-42:2001 gives a
    * VirtualMachine reference vm-42 on vcServiceGuid and device key 2001.
    */
   public static VirtualMachineDisk serverObjectReferenceToVirtualMachineDisk(
         ServerObjectRef diskSor, String vcServiceGuid) {
      // For invalid/non-disk input sors return null.
      VirtualMachineDisk result = new VirtualMachineDisk();

      // Diskkey == <Vm-id>:<device-key>
      String[] diskArtifacts = diskSor.key.split(":");

      // A key that does not split into exactly two parts is logged and yields null.
      if(diskArtifacts.length != 2) {
         _logger.error(
               "Failed to parse virtual disk key. Expected <vm-id>:<device-key>, got: "
               + diskSor.key);
         return null;
      }

      result.virtualMachine = ManagedUtil.buildMoRef(diskArtifacts[0],
            "VirtualMachine", vcServiceGuid);

      // A non-numeric device part makes parseInt throw NumberFormatException, which reaches the
      // caller.
      result.diskKey = Integer.parseInt(diskArtifacts[1]);

      return result;
   }

   /**
    * Returns the profiles referenced by the rollup results, keyed by uniqueId. The map is never
    * null: it stays empty, without any PBM call, when no profile is referenced, and also when PBM
    * returns nothing.
    */
   public static Map<String, Profile> getProfilesFromRollupComplianceResult(
         PbmService service,
         RollupComplianceResult[] rollupComplianceResults) throws Exception {
      Map<String, Profile> result = new HashMap<String, Profile>();
      ProfileId[] profilesToRetrieve = getProfileIdsFromRollupCompliance(rollupComplianceResults);

      if(profilesToRetrieve == null || profilesToRetrieve.length == 0) {
         return result;
      }

      BlockingFuture<Profile[]> future = new BlockingFuture<Profile[]>();
      service.getProfileManager().retrieveContent(profilesToRetrieve, future);
      Profile[] profiles = future.get();

      if(profiles != null) {
         for(Profile profile : profiles) {
            // Profiles are keyed by profileId.uniqueId, matching the keys callers take from
            // ComplianceResult.profile.uniqueId.
            result.put(profile.profileId.uniqueId, profile);
         }
      }

      return result;
   }

   /**
    * Reads stored rollup compliance for the VMs without starting a new check, and blocks for the
    * answer. Null or empty input returns an empty array rather than null.
    */
   public static RollupComplianceResult[] getRollupComplianceResult(
         PbmService service, ManagedObjectReference[] vms) throws Exception {
      if(vms == null || vms.length == 0) {
         return new RollupComplianceResult[0];
      }

      ComplianceManager complianceManager = service.getComplianceManager();

      ServerObjectRef[] vmSoRefs = ManagedUtil.managedObjectRefToServerObjectRef(vms);
      BlockingFuture<RollupComplianceResult[]> future = new BlockingFuture<RollupComplianceResult[]>();
      complianceManager.fetchRollupComplianceResult(vmSoRefs, future);
      RollupComplianceResult[] results = future.get();
      if(results != null) {
         // Each non-null answer is localized entry by entry before being returned.
         for(RollupComplianceResult rc : results) {
            PbmLocalizationUtil.localizeRollupComplianceResult(rc);
         }
      }
      return future.get();
   }

   /**
    * Collects distinct profile ids in first-seen order, deduplicating by uniqueId, so two
    * ProfileId objects with the same id count once. Null or empty input, null rollups and results
    * without a profile are all skipped.
    */
   public static ProfileId[] getProfileIdsFromRollupCompliance(RollupComplianceResult[] rollupComplianceResults) {
      if(rollupComplianceResults == null || rollupComplianceResults.length == 0) {
         return new ProfileId[0];
      }

      ArrayList<ProfileId> profileIds = new ArrayList<ProfileId>();
      HashSet<String> profileIdsSet = new HashSet<String>();
      for(RollupComplianceResult vmRollupCompliance : rollupComplianceResults) {
         if(vmRollupCompliance == null || vmRollupCompliance.result == null ||
               vmRollupCompliance.result.length == 0) {
            continue;
         }
         for(ComplianceResult complianceResult : vmRollupCompliance.result) {
            if(complianceResult.profile == null || profileIdsSet.contains(complianceResult.profile.uniqueId)) {
               continue;
            }

            profileIds.add(complianceResult.profile);
            profileIdsSet.add(complianceResult.profile.uniqueId);
         }
      }
      return profileIds.toArray(new ProfileId[0]);
   }

   /** Get profile id for disk
    * return null no info in vmAssignments model */
   public static ProfileId getDiskProfileId(
         VmStorageProfileAssignmentsData vmAssignments, int diskKey) {

      // Missing assignments data yields null; otherwise the first assignment whose diskId ends in
      // the key wins, and the matching assignment must have a non-null profile.
      if(vmAssignments == null || vmAssignments.diskAssignments == null) {
         return null;
      }

      // The leading colon anchors the match on the device-key part. Example: diskKey 2001 builds
      // :2001, which matches vm-42:2001 but not vm-42:12001.
      String diskIdString = ":" + Integer.toString(diskKey); //$NON-NLS-1$

      for(VirtualDiskStorageProfileAssignmentData diskAssignment : vmAssignments.diskAssignments) {
         if(diskAssignment.diskId != null && diskAssignment.diskId.endsWith(diskIdString)) {
            return diskAssignment.profile.profileId;
         }
      }

      return null;
   }

   /**
    * Retrieve the parent data service policy of the given dataservice profile
    * @param profileManager
    * @param dataServiceProfile
    * @return null if no parent policy mapping is returned
    * @throws Exception
    */
   public static ProfileId[] getParentProfileId(
      ProfileManager profileManager,
      ProfileId dataServiceProfile
   ) throws Exception {
      // Sends the one profile and reads only the first mapping. Null comes back when PBM returns
      // no mapping, and a mapping's parentStoragePolicies array is passed through as is.
      DataServiceToPoliciesMap[] parentProfileMap =
         profileManager.queryParentStoragePolicies(
            new ProfileId[] {
               dataServiceProfile
            }
         );

      if (!ArrayUtils.isEmpty(parentProfileMap)) {
         return parentProfileMap[0].parentStoragePolicies;
      }

      return null;
   }

   /**
    * Extract replication group ids from a compatibility result and stores them in the provided collection.
    * @param compatibilityResult
    * @param replicationGroups
    */
   public static void extractReplicationGroupIds(CompatibilityResult compatibilityResult,
         HashMap<String, ReplicationGroupId> replicationGroups) {
      // A null map, a null result or a null resources list adds nothing.
      if (replicationGroups == null || compatibilityResult == null ||
            compatibilityResult.matchingResources == null) {
         return;
      }
      for (MatchingResources matchingResources : compatibilityResult.matchingResources) {
         // Only replication-type resources carry group ids; plain MatchingResources entries are
         // skipped.
         if (matchingResources instanceof MatchingReplicationResources) {
            MatchingReplicationResources replicationResources = ((MatchingReplicationResources) matchingResources);
            if (replicationResources == null || replicationResources.replicationGroup == null) {
               continue;
            }

            for (ReplicationGroupId replicationGroupId : replicationResources.replicationGroup) {
               String rgKey = PbmUtil.replicationGroupIdAsString(replicationGroupId);
               // The first id stored under a key is kept, so the same group reported by several
               // resources appears once.
               if (!replicationGroups.containsKey(rgKey)) {
                  replicationGroups.put(rgKey, replicationGroupId);
               }
            }
         }
      }
   }

   /**
    * Turns replication group ids into GroupInfo through a parameterized data-service query on the
    * VC. Each GroupInfo is wrapped one to one in a ReplicationGroupInfo. Empty input, an empty
    * answer, or any exception raised inside the try block yields null, and an exception is also
    * logged.
    */
   public static ReplicationGroupInfo[] getReplicationGroupInfos(Collection<ReplicationGroupId> replicationGroupIds,
         ManagedObjectReference vcRef, QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder) {

      if (replicationGroupIds == null || replicationGroupIds.isEmpty()) {
         return null;
      }

      // Ids are deduplicated by their string key before the query, so each group is requested
      // once.
      HashMap<String, ReplicationGroupId> uniqueReplicationGroupIds = new HashMap<String, ReplicationGroupId>();
      for (ReplicationGroupId id : replicationGroupIds) {
         String stringId = PbmUtil.replicationGroupIdAsString(id);
         if (!uniqueReplicationGroupIds.containsKey(stringId)) {
            uniqueReplicationGroupIds.put(stringId, id);
         }
      }

      SourceGroupQuerySpec spec = new SourceGroupQuerySpec();
      spec.replicationGroupIds = uniqueReplicationGroupIds.values().toArray(new ReplicationGroupId[0]);

      QuerySpec querySpec = querySpecBuilder.buildQuerySpec(vcRef,
            new String[] { REPLICATION_GROUP_SOURCE_GROUP_INFO });

      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.propertyName = REPLICATION_GROUP_SOURCE_GROUP_INFO;
      paramSpec.parameter = spec;
      // Index 0 is the spec for the single property requested above; the SourceGroupQuerySpec
      // travels to the data provider as its parameter.
      querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] { paramSpec };
      ResultSet resultSet;
      try {
         resultSet = queryExecutor.getData(querySpec);
         if (resultSet == null || resultSet.items == null) {
            return null;
         }

         // A single ResultItem is expected.
         GroupInfo[] groupInfos = null;
         // If several items carry the property, the last one found is the one used.
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem == null || resultItem.properties == null) {
               continue;
            }
            for (PropertyValue propValue : resultItem.properties) {
               if (propValue != null &&
                     REPLICATION_GROUP_SOURCE_GROUP_INFO.equals(propValue.propertyName) &&
                     propValue.value instanceof GroupInfo[]) {
                  groupInfos = (GroupInfo[]) propValue.value;
               }
            }
         }

         // An answer without a GroupInfo[] value for the property is treated like no answer.
         if (groupInfos == null) {
            return null;
         }

         ArrayList<ReplicationGroupInfo> result = new ArrayList<ReplicationGroupInfo>();
         for (GroupInfo groupInfo : groupInfos) {
            ReplicationGroupInfo rgInfo = new ReplicationGroupInfo();
            rgInfo.id = groupInfo.groupId;
            rgInfo.groupInfo = groupInfo;
            result.add(rgInfo);
         }

         return result.toArray(new ReplicationGroupInfo[result.size()]);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve source group infos: ", ex);
         return null;
      }
   }


   /**
    * The key joins the fault-domain id and the device-group id with a colon, for example fd1 and
    * dg7 give fd1:dg7, and both inner ids must be non-null. It serves as the group identity when
    * deduplicating and intersecting.
    */
   public static String replicationGroupIdAsString(ReplicationGroupId id) {
      if (id == null) {
         return null;
      }
      return id.faultDomainId.id + ":" + id.deviceGroupId.id; //$NON-NLS-1$;
   }

   /**
    * A null result counts as compatible; otherwise compatibility means no error was reported.
    */
   public static boolean isResultCompatible(CompatibilityResult result) {
      if (result == null) {
         return true;
      }
      return result.error == null;
   }

   /**
    * Combines two compatibility results; when one side is null, the other is returned unchanged.
    * The merged result takes A's hub.
    */
   public static CompatibilityResult mergeCompatibilityResults(CompatibilityResult compResultA,
         CompatibilityResult compResultB) {
      if (compResultA == null) {
         return compResultB;
      }
      if (compResultB == null) {
         return compResultA;
      }

      CompatibilityResult mergedResult = new CompatibilityResult();
      mergedResult.hub = compResultA.hub;
      // Both sides without resources give an empty result, while only one side without resources
      // makes the pair incompatible and yields null.
      if (compResultA.matchingResources == null && compResultB.matchingResources == null) {
         return mergedResult;
      }

      if (compResultA.matchingResources == null || compResultB.matchingResources == null) {
         return null;
      }

      ArrayList<MatchingResources> mergedMatchingResources = new ArrayList<MatchingResources>();

      // TODO: possible reduction in complexity
      for (MatchingResources matchingResourcesA : compResultA.matchingResources) {
         boolean matchingGroupFound = false;
         for (MatchingResources matchingResourcesB : compResultB.matchingResources) {
            MatchingResources mergedResources = mergeMatchingResources(matchingResourcesA, matchingResourcesB);
            if (mergedResources != null) {
               mergedMatchingResources.add(mergedResources);
               matchingGroupFound = true;
               break;
            }
         }
         if (matchingGroupFound) {
            break;
         }
      }


      if (mergedMatchingResources.isEmpty()) {
         return null;
      }

      mergedResult.matchingResources =
            mergedMatchingResources.toArray(new MatchingResources[mergedMatchingResources.size()]);
      return mergedResult;
   }

   /**
    * Two groups merge only when both or neither are replication resources. Null is returned
    * whenever they cannot be combined, which the caller treats as no match for that pair.
    */
   private static MatchingResources mergeMatchingResources(MatchingResources matchingResourcesA,
         MatchingResources matchingResourcesB) {
      // Replication and non-replication resources cannot be merged.
      if ((matchingResourcesA instanceof MatchingReplicationResources &&
            !(matchingResourcesB instanceof MatchingReplicationResources)) ||
            (matchingResourcesB instanceof MatchingReplicationResources &&
            !(matchingResourcesA instanceof MatchingReplicationResources))) {
         return null;
      }

      ServerObjectRef[] compatibleHosts = null;
      // A null host list on one side takes the other side's list. Otherwise the lists are
      // intersected by host key, in B's order, and an empty intersection rejects the pair.
      // Example: A with h1,h2 and B with h2,h3 give h2.
      if (matchingResourcesA.compatibleHost == null) {
         compatibleHosts = matchingResourcesB.compatibleHost;
      } else if (matchingResourcesB.compatibleHost == null) {
         compatibleHosts = matchingResourcesA.compatibleHost;
      } else {
         ArrayList<ServerObjectRef> mergedCompatibleHosts = new ArrayList<ServerObjectRef>();
         HashSet<String> compatibleHostIds = new HashSet<String>();
         for (ServerObjectRef hostRef : matchingResourcesA.compatibleHost) {
            compatibleHostIds.add(hostRef.key);
         }
         for (ServerObjectRef hostRef : matchingResourcesB.compatibleHost) {
            if (compatibleHostIds.contains(hostRef.key)) {
               mergedCompatibleHosts.add(hostRef);
            }
         }

         if (mergedCompatibleHosts.isEmpty()) {
            return null;
         }

         compatibleHosts = mergedCompatibleHosts.toArray(new ServerObjectRef[mergedCompatibleHosts.size()]);
      }

      if (matchingResourcesA instanceof MatchingReplicationResources) {
         ReplicationGroupId[] replicationGroupIdsA =
               ((MatchingReplicationResources) matchingResourcesA).replicationGroup;
         ReplicationGroupId[] replicationGroupIdsB =
               ((MatchingReplicationResources) matchingResourcesB).replicationGroup;

         // For replication groups, ids on only one side reject the pair, and ids on both sides are
         // intersected by replicationGroupIdAsString, where an empty intersection rejects.
         if ((!ArrayUtils.isEmpty(replicationGroupIdsA) && ArrayUtils.isEmpty(replicationGroupIdsB)) ||
               (!ArrayUtils.isEmpty(replicationGroupIdsB) && ArrayUtils.isEmpty(replicationGroupIdsA))) {
            return null;
         }

         ArrayList<ReplicationGroupId> mergedReplicationGroupIds = new ArrayList<ReplicationGroupId>();

         if (!ArrayUtils.isEmpty(replicationGroupIdsA)) {
            HashSet<String> replicationGroupIdsSet = new HashSet<String>();
            for (ReplicationGroupId id : replicationGroupIdsA) {
               replicationGroupIdsSet.add(PbmUtil.replicationGroupIdAsString(id));
            }

            for (ReplicationGroupId id : replicationGroupIdsB) {
               if (replicationGroupIdsSet.contains(PbmUtil.replicationGroupIdAsString(id))) {
                  mergedReplicationGroupIds.add(id);
               }
            }

            if (mergedReplicationGroupIds.isEmpty()) {
               return null;
            }
         }

         MatchingReplicationResources result = new MatchingReplicationResources();
         result.compatibleHost = compatibleHosts;
         // When neither side had group ids, the merged group carries hosts only and
         // replicationGroup stays unset.
         if (!mergedReplicationGroupIds.isEmpty()) {
            result.replicationGroup =
                  mergedReplicationGroupIds.toArray(new ReplicationGroupId[mergedReplicationGroupIds.size()]);
         }
         return result;
      }

      // Plain resources merge to the host set alone.
      MatchingResources result = new MatchingResources();
      result.compatibleHost = compatibleHosts;
      return result;
   }

   /**
    * Returns the value of the first entry whose resource object and property name both match, or
    * null when none does. The cast is unchecked, so a wrong expected type surfaces as
    * ClassCastException at the caller; each entry needs a non-null resourceObject and
    * propertyName.
    */
   @SuppressWarnings("unchecked")
   private static <T> T valueOf(PropertyValue[] propertyValues,
         ManagedObjectReference resourceObject, String propertyName) {
      for( PropertyValue propertyValue : propertyValues ) {
         if(propertyValue.resourceObject.equals(resourceObject) &&
               propertyValue.propertyName.equals(propertyName)) {
            return (T) propertyValue.value;
         }
      }
      return null;
   }
}
