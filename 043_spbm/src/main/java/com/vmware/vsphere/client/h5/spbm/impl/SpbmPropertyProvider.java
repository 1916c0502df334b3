/*
 * Serves storage-policy data for virtual machines, datastores and vCenter root folders through
 * methods annotated as property providers, each keyed by an object type and a property name. Most
 * methods first check the caller's StorageProfile privileges. They then read properties through
 * the query service or the binding service, or call the PBM service of the object's vCenter, and
 * reshape the answers into the client data classes. The batch providers return lists parallel to
 * their input references, with null or false in slots they cannot fill. Work that spans several
 * vCenters or several requests runs on the shared thread pool, and each worker thread first
 * receives the caller's HTTP request. Failures are mostly logged and turned into empty, partial or
 * flagged results.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileDetails;
import com.vmware.vim.binding.pbm.profile.ProfileToIofilterMap;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupAssignmentInfo;
import com.vmware.vsphere.client.common.spbm.data.VirtualDiskStorageProfileAssignmentData;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.spbm.data.ManageVmStorageProfilesDatastoreData;
import com.vmware.vsphere.client.h5.spbm.data.ManageVmStorageProfilesVmData;
import com.vmware.vsphere.client.h5.spbm.data.VmComplianceSummaryData;
import com.vmware.vsphere.client.h5.spbm.data.VmSpbmEnabledData;
import com.vmware.vsphere.client.h5.spbm.data.VmStorageProfileComponentsData;
import com.vmware.vsphere.client.h5.spbm.data.VmStorageProfiles;
import com.vmware.vsphere.client.h5.spbm.data.VmStorageProfilesData;
import com.vmware.vsphere.client.h5.spbm.data.datastore.DatastoreCapabilityProfilesCapacityData;
import com.vmware.vsphere.client.h5.spbm.data.datastore.DatastoreResourceProfilesData;
import com.vmware.vsphere.client.h5.spbm.data.wizard.SpbmVcData;
import com.vmware.vsphere.client.h5.spbm.util.ComplianceFailureFormatter;
import com.vmware.vsphere.client.h5.spbm.util.SpbmPrivilegeUtil;
import com.vmware.vsphere.client.h5.spbm.util.SpbmStringUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.CapacityPerCapabilityProfileData;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.data.ProfileComplianceResultData;
import com.vmware.vsphere.client.spbm.data.StorageProfileData;
import com.vmware.vsphere.client.spbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.spbm.util.PbmVcUtil;
import com.vmware.vsphere.client.spbm.util.ReplicationGroupUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpbmPropertyProvider {
   private static final String PROPERTY_VM_STORAGE_PROFILE_ASSIGNMENTS = "vmStorageProfileAssignments";
   private static final String PROPERTY_VM_RG_ASSIGNMENTS  = "vmReplicationGroupAssignments";
   private static final String PROPERTY_PROFILE_TO_IOFILTER_MAP = "profileToIofilterMap";
   private static final String PROPERTY_VM_ROLLUP_COMPLIANCE_SUMMARY = "vmRollupComplianceSummay";
   /**
    * Holds the same property name as PROPERTY_VM_RG_ASSIGNMENTS; this constant is the one
    * requested together with the rollup compliance summary in getVmComplianceSummary.
    */
   private static final String VM_REPLICATION_GROUP_ASSIGNMENTS = "vmReplicationGroupAssignments";
   private static final String PROPERTY_VM_HARDWARE_DEVICE = "config.hardware.device";
   private static final String STORAGE_PROFILE_VIEW_PRIVILEGE = "StorageProfile.View";
   private static final String STORAGE_PROFILE_UPDATE_PRIVILEGE = "StorageProfile.Update";
   private static final String PROPERTY_CAPABILITY_PROFILE_CAPACITY_STAT = "capacityPerCapabilityProfileStats";
   private static final String NAMESPACE_CAPABILITY_METADATA = "namespaceCapabilityMetadata";
   private static final String DS_CAPABILITY_PROFILES = "capabilityProfiles";
   private static final String DS_DEFAULT_RESOURCE_PROFILES = "defaultProfiles";
   /**
    * Status string that replaces the reported compliance status whenever a compliance result or
    * rollup summary flags a profile mismatch.
    */
   private static final String OUT_OF_DATE_STATUS = "outOfDate";
   /**
    * Appended to the pbmProfiles relation name to build the where-clause property that filters
    * profiles by the vCenter reference in requestProfileNames and requestProfileContent.
    */
   private static final String INVERSE_SUFFIX = "/@deprecatedInverse";

   private static final Log _logger = LogFactory.getLog(SpbmPropertyProvider.class);

   private final QueryService _queryService;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   private final PbmServiceFactory _pbmServiceFactory;
   private final QueryBindingService _queryBindingService;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Shared pool that runs the per-vCenter profile tasks and the three parallel provisioning
    * requests; it is also passed to PbmVcUtil when profile URIs are listed.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;

   public SpbmPropertyProvider(
         final QueryServiceFactory queryServiceFactory,
         final QueryExecutor queryExecutor,
         final QuerySpecBuilder querySpecBuilder,
         final PbmServiceFactory pbmServiceFactory,
         final QueryBindingServiceFactory queryBindingServiceFactory,
         final ObjectReferenceService objectReferenceService,
         final ThreadPoolExecutor threadPoolExecutor ) {
      // The query service and binding service are taken from their factories once, here, and
      // reused for every call; the other collaborators are stored as given.
      this._queryService = queryServiceFactory.getQueryService();
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
      this._pbmServiceFactory = pbmServiceFactory;
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      this._objectReferenceService = objectReferenceService;
      this._threadPoolExecutor = threadPoolExecutor;

   }

   /**
    * Returns a VmStorageProfiles whose profile list stays unset when the caller lacks view rights
    * on storage profiles of the VM's vCenter.
    */
   @PropertyProvider("VirtualMachine/storagePoliciesData")
   public VmStorageProfiles getStoragePoliciesData(final ManagedObjectReference vmRef)
         throws Exception {
      final VmStorageProfiles profilesData = new VmStorageProfiles();

      // The privilege check is made per vCenter, using the server GUID carried by the VM
      // reference.
      profilesData.hasSpbmViewPrivilege = PbmUtil
         .canViewSpbmStorageProfiles(vmRef.getServerGuid(), _queryExecutor, _pbmServiceFactory);
      if (profilesData.hasSpbmViewPrivilege) {
         profilesData.profilesDataList = getProfilesData(vmRef);
      }
      return profilesData;
   }

   /**
    * Flattens the home and disk component entries into an array; when the VM has no profile
    * assignments, the array is empty.
    */
   @PropertyProvider("VirtualMachine/storagePolicyComponentsData")
   public VmStorageProfileComponentsData[] getStoragePolicyComponentsData(final ManagedObjectReference vmRef)
         throws Exception {
      List<VmStorageProfileComponentsData> componentsData = getProfileComponentsData(vmRef);
      return componentsData.toArray(new VmStorageProfileComponentsData[componentsData.size()]);
   }

   /**
    * Builds one entry for the VM home followed by one entry per virtual disk, all from a single
    * binding-service fetch of the VM.
    */
   private List<VmStorageProfileComponentsData> getProfileComponentsData(final ManagedObjectReference vmRef) {
      List<VmStorageProfileComponentsData> profileComponentsData = new ArrayList<VmStorageProfileComponentsData>();

      ManageVmStorageProfilesVmData manageVmStorageProfilesVmData =
            _queryBindingService.prepare(ManageVmStorageProfilesVmData.class).fetch(vmRef);

      // Without assignment data neither the home entry nor the disk entries can get a profile, so
      // the method logs the problem and returns an empty list.
      if (manageVmStorageProfilesVmData.profileAssignmentsData == null) {
         _logger.error(String.format(
               "No profile assignments could be fetched for VM %s.", vmRef));
         return Collections.emptyList();
      }

      // The home entry is always added first, so callers can rely on index 0 being the VM home
      // whenever the list is non-empty.
      profileComponentsData.add(getVmHomeComponentsData(manageVmStorageProfilesVmData));
      profileComponentsData.addAll(getVmDisksComponentsData(manageVmStorageProfilesVmData));
      return profileComponentsData;
   }

   /**
    * @param vmRefs
    * @return true if spbm is enabled on the provided vm, false otherwise
    */
   @PropertyProvider("VirtualMachine/spbmEnabled")
   public Collection<Boolean> getSpbmEnabled(Collection<ManagedObjectReference> vmRefs) {
      // An empty input gives an empty result without issuing a query.
      if (vmRefs.isEmpty()) {
         return Collections.emptyList();
      }
      Collection<VmSpbmEnabledData> vmSpbmEnabledDataResultSet =
            _queryBindingService.prepare(VmSpbmEnabledData.class).fetch(vmRefs);
      // If the batch fetch yields nothing, every VM is reported as not SPBM-enabled, keeping the
      // result size equal to vmRefs.size().
      if (vmSpbmEnabledDataResultSet == null) {
         _logger.error("No compute vm spbm enabled data data could be fetched.");
         return Collections.nCopies(vmRefs.size(), false);
      }

      Map<ManagedObjectReference, Boolean> vmSpbmEnabledData = new HashMap<ManagedObjectReference, Boolean>();
      // Results are keyed by each item's provider reference, because the fetched collection need
      // not follow the input order; null items are skipped.
      for (VmSpbmEnabledData resultItem : vmSpbmEnabledDataResultSet) {
         if (resultItem != null) {
            ManagedObjectReference vmRef = (ManagedObjectReference)resultItem.provider;
            vmSpbmEnabledData.put(vmRef, resultItem.computeResourceSpbmData.spbmEnabled);
         }
      }

      // to maintain parallel ordering with the vmRefs, create a new list & copy the data matching
      // the provided vmRefs
      Collection<Boolean> resultItems = new ArrayList<Boolean>(vmRefs.size());
      // A VM with no matching result item gets null in its slot. For example, input [vm-1, vm-2]
      // with data only for vm-2 yields [null, value for vm-2].
      for (ManagedObjectReference vm : vmRefs) {
         resultItems.add(vmSpbmEnabledData.get(vm));
      }
      return resultItems;
   }

   /**
    * Returns the profile-to-IO-filter map per folder, in input order, with null for every folder
    * where the caller lacks StorageProfile.View.
    */
   @PropertyProvider("Folder/profileToIofilterMapSafe")
   public List<ProfileToIofilterMap> getProfileToIofilterMapSafe(
         final Collection<ManagedObjectReference> folderRefs)
         throws Exception {
      if (folderRefs.isEmpty()) {
         return Collections.emptyList();
      }
      // Only folders that pass the privilege check are queried; getProperty puts null placeholders
      // back for the rest.
      List<ManagedObjectReference> privilegedFolders = getPrivilegedManagedObjectsList(
            folderRefs);

      List<ProfileToIofilterMap> result = getProperty(folderRefs,
            privilegedFolders, PROPERTY_PROFILE_TO_IOFILTER_MAP);

      return result;
   }

   /**
    * The home datastore is found by extracting the name from the bracketed home path and matching
    * it against the fetched datastore names.
    */
   private VmStorageProfileComponentsData getVmHomeComponentsData(
         final ManageVmStorageProfilesVmData manageVmStorageProfilesVmData) {
      VmStorageProfileComponentsData vmHomeData = new VmStorageProfileComponentsData();
      vmHomeData.isVmHome = true;
      vmHomeData.name = SpbmStringUtil.getString("viewVmProfileAssignments.homeProfileLabel");
      vmHomeData.profile = manageVmStorageProfilesVmData.profileAssignmentsData.homeStorageProfile;
      vmHomeData.isProfileRestricted = manageVmStorageProfilesVmData.profileAssignmentsData.isHomeStorageProfileRestricted;
      vmHomeData.dsName = getDsNameFromPath(manageVmStorageProfilesVmData.homeDatastorePath);
      vmHomeData.vmHomePath = manageVmStorageProfilesVmData.homeDatastorePath;
      ManageVmStorageProfilesDatastoreData manageVmStorageProfilesDatastoreData =
            getDsDataByName(vmHomeData.dsName, manageVmStorageProfilesVmData.datastoreData);
      // When no datastore name matches, the datastore reference and type fields are left unset,
      // while the name from the path is still kept.
      if (manageVmStorageProfilesDatastoreData != null) {
         vmHomeData.dsMor = (ManagedObjectReference)manageVmStorageProfilesDatastoreData.provider;
         vmHomeData.formattedDsType = manageVmStorageProfilesDatastoreData.formattedType;
         vmHomeData.dsType = manageVmStorageProfilesDatastoreData.type;
      }

      // The home entry's id is the bare VM reference value, whereas disk ids add ":" and the
      // device key.
      vmHomeData.diskId = ((ManagedObjectReference)manageVmStorageProfilesVmData.provider).getValue();

      return vmHomeData;
   }

   private List<VmStorageProfileComponentsData> getVmDisksComponentsData(
         final ManageVmStorageProfilesVmData manageVmStorageProfilesVmData) {
      List<VmStorageProfileComponentsData> vmDisksDataItems = new ArrayList<VmStorageProfileComponentsData>();

      // A VM without a device list contributes no disk entries.
      if (manageVmStorageProfilesVmData.virtualDevices == null) {
         return vmDisksDataItems;
      }

      // Only VirtualDisk devices produce entries; other hardware such as controllers or network
      // cards is skipped.
      for (final VirtualDevice virtualDevice : manageVmStorageProfilesVmData.virtualDevices) {
         if (virtualDevice instanceof VirtualDisk) {
            final VmStorageProfileComponentsData diskData = new VmStorageProfileComponentsData();
            final VirtualDisk virtualDisk = (VirtualDisk)virtualDevice;
            diskData.name = virtualDisk.deviceInfo.label;
            diskData.virtualDisk = virtualDisk;
            diskData.diskSizeInB = virtualDisk.capacityInBytes;
            if (manageVmStorageProfilesVmData.datastoreData != null) {
               // Each datastore is compared with the disk's file backing; if several match, the
               // last match sets the datastore fields.
               for (ManageVmStorageProfilesDatastoreData datastoreData :
                  manageVmStorageProfilesVmData.datastoreData) {
                  if (virtualDisk.backing instanceof VirtualDevice.FileBackingInfo) {
                     final VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo)virtualDisk.backing;
                     if (backing != null && datastoreData.provider.equals(backing.datastore)) {
                        diskData.dsMor = (ManagedObjectReference)datastoreData.provider;
                        diskData.dsName = datastoreData.name;
                        diskData.dsType = datastoreData.type;
                        diskData.formattedDsType = datastoreData.formattedType;
                     }
                  }
               }
            }
            // Builds the id in the same "vmValue:deviceKey" form that the assignment data uses.
            // For example, VM value "vm-42" and disk key 2000 give "vm-42:2000".
            final String diskIdToBeFound = String.format("%s:%s", ((ManagedObjectReference)manageVmStorageProfilesVmData.provider).getValue(),virtualDisk.getKey());
            diskData.diskId = diskIdToBeFound;

            VirtualDiskStorageProfileAssignmentData diskStorageProfileAssignment =
                  getDiskStorageProfileAssignment(manageVmStorageProfilesVmData.profileAssignmentsData.diskAssignments, diskIdToBeFound) ;

            // A disk with no assignment under that exact id keeps a null profile and no restricted
            // flag.
            if (diskStorageProfileAssignment != null) {
               diskData.profile = diskStorageProfileAssignment.profile;
               diskData.isProfileRestricted = diskStorageProfileAssignment.isStorageProfileRestricted;
            }
            vmDisksDataItems.add(diskData);
         }
      }
      return vmDisksDataItems;
   }

   /**
    * Filters moRefs down to those on which StorageProfile.View is granted, preserving input order.
    */
   private List<ManagedObjectReference> getPrivilegedManagedObjectsList(
         final Collection<ManagedObjectReference> moRefs) {
      // The input is copied into a list so that elements can be picked by the same index as the
      // privilege flags.
      final List<ManagedObjectReference> vmList = new ArrayList<ManagedObjectReference>(moRefs);
      final List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      if (moRefs.isEmpty()) {
         return result;
      }

      // The flags are read by index, one per reference in the iteration order of moRefs; the code
      // relies on this one-to-one ordering.
      final List<Boolean> vcPrivileges = SpbmPrivilegeUtil.hasRequiredPrivileges(_queryService,
            moRefs, STORAGE_PROFILE_VIEW_PRIVILEGE);

      for (int i = 0; i < moRefs.size(); i++) {
         if (vcPrivileges.get(i)) {
            result.add(vmList.get(i));
         }
      }
      return result;
   }

   /**
    * Returns one value of propertyToRequest per element of moRefs, in order, and null for elements
    * not in privilegedVms.
    */
   @SuppressWarnings("unchecked")
   private <T> List<T> getProperty(
         final Collection<ManagedObjectReference> moRefs,
         final List<ManagedObjectReference> privilegedVms,
         final String propertyToRequest) {
      Map<ManagedObjectReference, Map<String, Object>> properties;
      // No query is sent when nothing is privileged; an empty map stands in so that the loop below
      // only adds nulls.
      if (!privilegedVms.isEmpty()) {
         properties = QueryServiceUtil
               .queryPropertiesForMultipleObjects(_queryService, privilegedVms,
                     new String[] { propertyToRequest });
      } else {
         properties = new HashMap<ManagedObjectReference, Map<String, Object>>();
      }

      final List<T> result = new ArrayList<T>();
      for (final ManagedObjectReference moRef : moRefs) {
         // contains() is a linear scan of the privileged list, so this loop costs moRefs size
         // times privileged size.
         if (privilegedVms.contains(moRef)) {
            result.add((T) properties.get(moRef).get(
                  propertyToRequest));
         } else {
            result.add(null);
         }
      }
      return result;
   }

   /**
    * Builds table rows for the Storage Policies view: one "vmHome" row, then one "vmDisk" row per
    * virtual disk, from one property query plus one namespace-metadata call.
    */
   private List<VmStorageProfilesData> getProfilesData(
         final ManagedObjectReference vmRef) {
      List<VmStorageProfilesData> resultItems = new ArrayList<VmStorageProfilesData>();
      // Any failure is logged, and the rows built so far are returned, so a caller may receive an
      // empty or partial list.
      try {
         Map<String, Object> result = QueryServiceUtil
               .queryProperties(
                     _queryService,
                     vmRef,
                     new String[] {PROPERTY_VM_HARDWARE_DEVICE, PROPERTY_VM_STORAGE_PROFILE_ASSIGNMENTS});
         VmStorageProfileAssignmentsData profileAssignmentsData = (VmStorageProfileAssignmentsData) result
               .get(PROPERTY_VM_STORAGE_PROFILE_ASSIGNMENTS);

         Profile homeProfile = profileAssignmentsData.homeStorageProfile;
         ComplianceResult homeComplianceResult = profileAssignmentsData.homeComplianceResult;

         // Add data about home profile
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata
            = getNamespaceMetadataMap(vmRef.getServerGuid());

         final VmStorageProfilesData homeData = new VmStorageProfilesData();
         homeData.name = SpbmStringUtil.getString(
               "viewVmProfileAssignments.homeProfileLabel");
         homeData.type = "vmHome";

         // When there is no profile but the home is flagged as restricted, the policy column shows
         // the localized restricted label instead of a name; otherwise it stays empty.
         if (homeProfile != null) {
            homeData.storagePolicyId = homeProfile.profileId.uniqueId;
            homeData.storagePolicy = homeProfile.name;
         } else if (BooleanUtils.isTrue(profileAssignmentsData.isHomeStorageProfileRestricted)) {
            homeData.storagePolicy = SpbmStringUtil.getString("spbm.policy.restricted");
         }

         if (homeComplianceResult != null) {
            // A profile mismatch is shown as "Out of date"
            if (homeComplianceResult.mismatch) {
               homeData.complianceStatus = OUT_OF_DATE_STATUS;
            } else {
               homeData.complianceStatus = homeComplianceResult
                  .getComplianceStatus();
            }
            homeData.lastChecked = homeComplianceResult
                  .getCheckTime();
            homeData.complianceFailures = ComplianceFailureFormatter.getComplianceFailures(
                  homeComplianceResult, namespaceMetadata);
         }

         resultItems.add(homeData);

         // Add data about disk profiles
         VirtualDevice[] virtualDevices = (VirtualDevice[]) result
               .get(PROPERTY_VM_HARDWARE_DEVICE);

         if (virtualDevices != null) {
            for (VirtualDevice virtualDevice : virtualDevices) {
               if (virtualDevice instanceof VirtualDisk) {
                  final VirtualDisk virtualDisk = (VirtualDisk)virtualDevice;
                  final VmStorageProfilesData virtualDiskData = new VmStorageProfilesData();
                  virtualDiskData.name = virtualDisk.deviceInfo.label;
                  virtualDiskData.type = "vmDisk";

                  // Disk assignments are matched on the segment after the first ":" only. For
                  // example, "vm-42:2000".split(":") gives ["vm-42", "2000"], which matches a disk
                  // with key 2000. A disk with several matches takes its values from the last one.
                  for (VirtualDiskStorageProfileAssignmentData profileData : profileAssignmentsData.diskAssignments) {
                     String[] splittedDiskId = profileData.diskId.split(":");
                     if (splittedDiskId.length > 1 && splittedDiskId[1].equals(Integer.toString(virtualDisk.key))) {
                        Profile profile = profileData.profile;
                        ComplianceResult complianceResult = profileData.complianceResult;

                        if (profile != null) {
                           virtualDiskData.storagePolicyId = profile.profileId.uniqueId;
                           virtualDiskData.storagePolicy = profile.name;
                        } else if (BooleanUtils.isTrue(profileData.isStorageProfileRestricted)) {
                           virtualDiskData.storagePolicy = SpbmStringUtil.getString("spbm.policy.restricted");
                        }

                        if (complianceResult != null) {
                           if (complianceResult.mismatch) {
                              virtualDiskData.complianceStatus = OUT_OF_DATE_STATUS;
                           } else {
                              virtualDiskData.complianceStatus = complianceResult
                                 .getComplianceStatus();
                           }
                           virtualDiskData.lastChecked = complianceResult
                                 .getCheckTime();
                           virtualDiskData.complianceFailures = ComplianceFailureFormatter
                                 .getComplianceFailures(complianceResult, namespaceMetadata);
                        }
                     }
                  }
                  // Every disk gets a row, even one without any matching assignment; that row has
                  // only a name and a type.
                  resultItems.add(virtualDiskData);
               }
            }
         }

      } catch (Exception e) {
         _logger.error("Failed to retrieve profiles data", e);
      }
      return resultItems;
   }

   /**
    * Gets compliance information about VM
    * @param vmRef
    * @throws Exception
    */
   @PropertyProvider("VirtualMachine/vmComplianceSummary")
   public VmComplianceSummaryData getVmComplianceSummary(
         final ManagedObjectReference vmRef)
         throws Exception {
      // Without view privilege the result only carries hasSpbmViewPrivilege = false and no
      // compliance or replication data.
      if (PbmUtil.canViewSpbmStorageProfiles(vmRef.getServerGuid(), _queryExecutor, _pbmServiceFactory)){
         // The rollup summary and the replication group assignments come back from a single
         // properties query.
         Map<String,Object> properties = QueryServiceUtil.queryProperties(_queryService, vmRef,
            new String[] {PROPERTY_VM_ROLLUP_COMPLIANCE_SUMMARY, VM_REPLICATION_GROUP_ASSIGNMENTS});
         return populateComplianceSummaryInfo((VmRollupComplianceSummayData)properties.get(PROPERTY_VM_ROLLUP_COMPLIANCE_SUMMARY),
            (List<ReplicationGroupAssignmentInfo>) properties.get(VM_REPLICATION_GROUP_ASSIGNMENTS));
      } else {
         VmComplianceSummaryData vmComplianceSummaryData = new VmComplianceSummaryData();
         vmComplianceSummaryData.hasSpbmViewPrivilege = false;
         return vmComplianceSummaryData;
      }
   }

   /**
    * Answers true only when every compliance result of the VM is non-null and is either mismatched
    * or in the outOfDate status.
    */
   @PropertyProvider("VirtualMachine/areVmProfilesOutdated")
   public Boolean getAreVmProfilesOutdated(final ManagedObjectReference vmRef)
         throws Exception {
      ComplianceResult[] vmComplianceResults = null;
      // A failure while reading compliance is logged and treated the same as having no results,
      // which makes the answer false.
      try {
         vmComplianceResults = getVmComplianceResults(vmRef);
      } catch (Exception ex) {
         _logger.error("Failed to get VM Compliance status", ex);
      }

      if (ArrayUtils.isEmpty(vmComplianceResults)) {
         return false;
      }

      for (ComplianceResult complianceResult : vmComplianceResults) {
         // The first null result, or the first one that is neither mismatched nor outOfDate, ends
         // the loop with false. For example, results [outOfDate, compliant] give false.
         if (complianceResult == null
               || (!complianceResult.mismatch && !ComplianceResult.ComplianceStatus.outOfDate
                     .name().equals(complianceResult.complianceStatus))) {
            return false;
         }

      }

      return true;
   }


   @PropertyProvider("Datastore/datastoreCapabilityProfilesCapacity")
   public DatastoreCapabilityProfilesCapacityData getDatastoreCapabilityProfilesCapacity(
         final ManagedObjectReference dsRef) throws Exception {
      final DatastoreCapabilityProfilesCapacityData result = new DatastoreCapabilityProfilesCapacityData();
      // The privilege is checked on the root folder of the datastore's vCenter, not on the
      // datastore itself.
      final ManagedObjectReference vcRef = ManagedObjectUtil.getRootFolder(dsRef.getServerGuid());

      // Get the view privilege on VC Folder level
      result.hasViewPrivilege = hasPrivileges(vcRef, STORAGE_PROFILE_VIEW_PRIVILEGE);

      // Without view privilege profilesData is left at its default value.
      if (result.hasViewPrivilege) {
         result.profilesData = (CapacityPerCapabilityProfileData[]) QueryServiceUtil
               .queryProperty(this._queryService, dsRef, PROPERTY_CAPABILITY_PROFILE_CAPACITY_STAT);
      }

      return result;
   }

   @PropertyProvider("Datastore/datastoreCapabilityProfilesData")
   public DatastoreResourceProfilesData getDatastoreCapabilityProfilesData(
         final ManagedObjectReference dsRef) throws Exception {
      return getResourceProfilesInternal(dsRef, DS_CAPABILITY_PROFILES);
   }

   @PropertyProvider("Datastore/datastoreDefaultProfilesData")
   public DatastoreResourceProfilesData getDatastoreDefaultProfilesData(
         final ManagedObjectReference dsRef) throws Exception {
      return getResourceProfilesInternal(dsRef, DS_DEFAULT_RESOURCE_PROFILES);
   }

   /**
    * Shared by the capability and default profile providers. The datastore property to read is
    * passed in, and it is fetched together with the namespace capability metadata in one query.
    */
   private DatastoreResourceProfilesData getResourceProfilesInternal(
         final ManagedObjectReference dsRef, final String resourceProfilesProperty) {
      DatastoreResourceProfilesData result = new DatastoreResourceProfilesData();
      final ManagedObjectReference vcRef = ManagedObjectUtil.getRootFolder(dsRef.getServerGuid());

      // Get the view privilege on VC Folder level
      result.hasViewPrivilege = hasPrivileges(vcRef, STORAGE_PROFILE_VIEW_PRIVILEGE);

      if (result.hasViewPrivilege) {
         Map<String, Object> dsProps = QueryServiceUtil.queryProperties(this._queryService, dsRef,
            new String[]{resourceProfilesProperty, NAMESPACE_CAPABILITY_METADATA});
         result.profiles = (Profile[]) dsProps.get(resourceProfilesProperty);
         result.namespaceCapabilityMetadata = (NamespaceCapabilityMetadata[]) dsProps
               .get(NAMESPACE_CAPABILITY_METADATA);
      }

      return result;
   }

   @PropertyProvider("Folder/storageProfilesVcData")
   public StorageProfileData[] getStorageProfilesVcData(final ManagedObjectReference vcRef)
         throws Exception {
      // Both the resource type and the profile category come from the same
      // "PbmRequirementStorageProfile" type name; they are used to list URIs and later to rebuild
      // each profile's URI.
      ResourceType resourceType = ManagedUtil.getResourceTypeByProfileType("PbmRequirementStorageProfile");
      CapabilityBasedProfile.ProfileCategoryEnum profileCategory = ManagedUtil.getProfileCategory("PbmRequirementStorageProfile");

      // Get URIs of available profiles
      URI[] profileUris = PbmVcUtil.getProfilesForResourceType(resourceType,
            profileCategory, _pbmServiceFactory, _queryExecutor, _threadPoolExecutor);

      List<StorageProfileData> profilesList = new ArrayList<StorageProfileData>();

      // Return an empty array immediately if no profiles are found.
      if (profileUris.length == 0) {
         return profilesList.toArray(new StorageProfileData[0]);
      }

      try {
         // Groups the URIs by vCenter server GUID, so that one task fetches the profile content
         // for each vCenter.
         Map<String, List<URI>> profilesByGuid = ManagedUtil.getProfilesByServerGuid(profileUris);
         final Map<String, List<Profile>> profilesByVcsRequests = new HashMap<String, List<Profile>>();
         // The request is captured on the calling thread and installed in each task, so that calls
         // made inside a worker run with the caller's request.
         final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
         final List<Callable<Void>> retrieveProfileContentTasks = new ArrayList<Callable<Void>>();

         for (final String vcServerGuid : profilesByGuid.keySet()) {
            final PbmService pbmService = PbmSessionUtil.getService(vcServerGuid, _pbmServiceFactory);
            final List<Profile> vcProfiles = new ArrayList<Profile>();
            // Each vCenter is registered first with an empty list. A task that finds nothing or
            // fails leaves that empty list, so that vCenter adds no rows.
            profilesByVcsRequests.put(vcServerGuid, vcProfiles);
            final List<URI> profileUriList = profilesByGuid.get(vcServerGuid);
            // Only the first URI of the group is checked. If it is the all-profiles system URI,
            // every profile detail of the category is queried and the other URIs are ignored.
            final boolean isAllVcProfilesUri = ManagedUtil.isAllVcProfilesSystemUri(profileUriList.get(0));

            retrieveProfileContentTasks.add(new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  try {
                     SessionUtil.setHttpRequest(threadContext);
                     Profile[] profiles = null;

                     if (isAllVcProfilesUri) {
                        ProfileDetails[] profileDetails = pbmService
                              .getProfileManager()
                              .queryProfileDetails(profileCategory.toString(), false);

                        if (profileDetails != null) {
                           profiles = new Profile[profileDetails.length];
                           for (int i = 0; i < profiles.length; i++) {
                              profiles[i] = profileDetails[i].profile;
                           }
                        }
                     } else {
                        profiles = PbmVcUtil.getProfileContent(profileUriList, vcServerGuid, _pbmServiceFactory);
                     }

                     if (ArrayUtils.isEmpty(profiles)) {
                        return null;
                     }

                     // Tasks for different vCenters write to this shared map concurrently, so each
                     // write is made under the map's lock.
                     synchronized (profilesByVcsRequests) {
                        profilesByVcsRequests.put(vcServerGuid, Arrays.asList(profiles));
                     }
                  } catch (Exception ex) {
                     _logger.error("Failed to retrieve profile content: "
                           + ex.getMessage(), ex);
                     // The rethrown exception only ends up in the task's Future; the futures from
                     // invokeAll are not read here, so other vCenters still return their profiles.
                     throw ex;
                  }
                  return null;
               }
            });
         }

         if (!retrieveProfileContentTasks.isEmpty()) {
            // invokeAll blocks until every task has finished, so all map writes are complete
            // before the entries are read below.
            _threadPoolExecutor.invokeAll(retrieveProfileContentTasks);
            // Rows follow the iteration order of the HashMap, so vCenters come in no particular
            // order; within a vCenter, profiles keep the order of their array.
            for (Map.Entry<String, List<Profile>> profileEntry : profilesByVcsRequests.entrySet()) {
               final String vcServiceGuid = profileEntry.getKey();
               for (Profile profile : profileEntry.getValue()) {
                  // Each profile's URI is rebuilt from the type, the category, the vCenter GUID
                  // and the profile id, and it becomes the object UID in getStorageProfileData.
                  final URI profileUri = ManagedUtil.buildProfileUri(resourceType,
                        profileCategory, vcServiceGuid, profile.profileId);
                  StorageProfileData profileData = getStorageProfileData(
                        profile, profileUri, vcServiceGuid);
                  profilesList.add(profileData);
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to retrieve profile content: " + ex.getMessage(), ex);
      }

      return profilesList.toArray(new StorageProfileData[0]);
   }

   @PropertyProvider("Folder/spbmProfileProvisioningVcData")
   public SpbmVcData getSpbmProfileProvisioningVcData(final ManagedObjectReference vcRootFolder)
         throws Exception {
      final SpbmVcData spbmVcData = new SpbmVcData();

      // Both the Update and View privileges are passed for the root folder; the decision whether
      // they are granted rests with AuthorizationUtil.
      spbmVcData.hasViewAndUpdatePrivileges = hasPrivileges(
            vcRootFolder, STORAGE_PROFILE_UPDATE_PRIVILEGE,
            STORAGE_PROFILE_VIEW_PRIVILEGE);

      if (spbmVcData.hasViewAndUpdatePrivileges) {
         try {
            final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
            final List<Callable<Void>> requests = new ArrayList<Callable<Void>>();
            // Request the namespace data
            requests.add(new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  SessionUtil.setHttpRequest(threadContext);
                  spbmVcData.namespaceMetadata = retrieveNamespaceMetadata(vcRootFolder.getServerGuid());
                  return null;
               }
            });

            // Request the profile names
            requests.add(new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  SessionUtil.setHttpRequest(threadContext);
                  spbmVcData.profileNames = requestProfileNames(vcRootFolder, "PbmRequirementStorageProfile");
                  return null;
               }
            });

            // Request the data service profiles
            requests.add(new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  SessionUtil.setHttpRequest(threadContext);
                  // Data service names are derived from the fetched profiles, index by index, so
                  // names[i] belongs to profiles[i].
                  spbmVcData.dataServiceProfiles = requestProfileContent(vcRootFolder, "PbmDataServiceStorageProfile");
                  if (spbmVcData.dataServiceProfiles != null) {
                     spbmVcData.dataServiceNames = new String[spbmVcData.dataServiceProfiles.length];
                     for (int i=0; i < spbmVcData.dataServiceProfiles.length; i++) {
                        spbmVcData.dataServiceNames[i] = spbmVcData.dataServiceProfiles[i].name;
                     }
                  }

                  return null;
               }
            });

            List<Future<Void>> responses = _threadPoolExecutor.invokeAll(requests);
            // get() rethrows a task's failure wrapped in an ExecutionException. The first failure
            // in list order ends the loop and skips the supported-features call.
            for (Future<Void> response : responses) {
               response.get();
            }

            final PbmService pbmService = PbmSessionUtil.getService(vcRootFolder.getServerGuid(), _pbmServiceFactory);
            spbmVcData.spbmSupportedFeatures = pbmService.getSupportedFeatures();

         } catch (ExecutionException ex) {
            // The message of the underlying cause is preferred, because the wrapper's own message
            // is less direct.
            if (ex.getCause() != null) {
               spbmVcData.vcErrorMessage = ex.getCause().getMessage();
            } else {
               spbmVcData.vcErrorMessage = ex.getMessage();
            }
         } catch(Exception ex) {
            spbmVcData.vcErrorMessage = ex.getMessage();
         }
      }

      return spbmVcData;
   }

   private String[] requestProfileNames(final ManagedObjectReference vcRef, final String profileType) {
      // Selects the name of every profile of the given type whose relation to vcRef matches,
      // through the inverse pbmProfiles relation.
      String forwardRelation = "pbmProfiles" + INVERSE_SUFFIX;
      ResultSet resultSet = _queryService.select("name")
                                 .from(profileType)
                                 .where(forwardRelation, PropertyPredicate.ComparisonOperator.EQUAL, vcRef)
                                 .fetch();

      List<String> profileNames = new ArrayList<String>();

      // A null result set or item list yields an empty array instead of null.
      if (resultSet != null && resultSet.getItems() != null) {
         for (ResourceItem item : resultSet.getItems()) {
            profileNames.add((String) item.get("name"));
         }
      }

      return profileNames.toArray(new String[profileNames.size()]);
   }

   /**
    * Works like requestProfileNames but returns the full profile content objects, in result order.
    */
   private Profile[] requestProfileContent(final ManagedObjectReference vcRef, final String profileType) {
      String forwardRelation = "pbmProfiles" + INVERSE_SUFFIX;
      ResultSet resultSet = _queryService.select("profileContent")
                                 .from(profileType)
                                 .where(forwardRelation, PropertyPredicate.ComparisonOperator.EQUAL, vcRef)
                                 .fetch();

      List<Profile> profileContent = new ArrayList<Profile>();

      if (resultSet != null && resultSet.getItems() != null) {
         for (ResourceItem item : resultSet.getItems()) {
            profileContent.add((Profile) item.get("profileContent"));
         }
      }

      return profileContent.toArray(new Profile[profileContent.size()]);
   }

   /**
    * Reads the caller's granted privileges on the entity in one query, then lets AuthorizationUtil
    * check the required ones against them.
    */
   private boolean hasPrivileges(final ManagedObjectReference entity, final String... privileges) {
      final String[] grantedPrivileges = (String[]) QueryServiceUtil.queryProperty(_queryService,
            entity, "grantedPrivileges");

      return AuthorizationUtil.isPrivilegeGranted(privileges, grantedPrivileges);
   }

   private ComplianceResult[] getVmComplianceResults(final ManagedObjectReference vmRef)
         throws Exception {
      String vcServiceGuid = vmRef.getServerGuid();
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
      // Only one VM is requested, so only the first rollup result is used; a missing array or a
      // null result gives an empty array, never null.
      RollupComplianceResult[] summaryComplianceResult = PbmUtil.getRollupComplianceResult(
            pbmService, new ManagedObjectReference[] { vmRef });
      if (ArrayUtils.isNotEmpty(summaryComplianceResult)
            && summaryComplianceResult[0].result != null) {
         return summaryComplianceResult[0].result;
      }

      return new ComplianceResult[0];
   }

   /**
    * hasSpbmViewPrivilege is set to true here because this method is reached only after the
    * privilege check in getVmComplianceSummary.
    */
   private VmComplianceSummaryData populateComplianceSummaryInfo(
         VmRollupComplianceSummayData vmRollupComplianceSummayData,
         List<ReplicationGroupAssignmentInfo> replicationGroupAssignments) {
      VmComplianceSummaryData vmComplianceSummaryData = new VmComplianceSummaryData();
      vmComplianceSummaryData.hasSpbmViewPrivilege = true;
      if (vmRollupComplianceSummayData != null) {
         // HashSets remove duplicate names, for example several disks sharing one policy, and they
         // do not keep the input order.
         HashSet<String> storagePolicyNames = new HashSet<String>();
         if (vmRollupComplianceSummayData.entityComplianceResults != null) {
            for (final ProfileComplianceResultData complianceResultData:
               vmRollupComplianceSummayData.entityComplianceResults ) {
               if (complianceResultData.storageProfile != null) {
                  storagePolicyNames.add(complianceResultData.storageProfile.name);
               } else if (BooleanUtils.isTrue(complianceResultData.isStorageProfileRestricted)) {
                  storagePolicyNames.add(SpbmStringUtil.getString("spbm.policy.restricted"));
               }
            }
         }
         vmComplianceSummaryData.oldestCheckTime = vmRollupComplianceSummayData.oldestCheckTime;
         vmComplianceSummaryData.complianceStatus = vmRollupComplianceSummayData.rollupComplianceStatus;
         // A profile mismatch is displayed as out of date
         if (vmRollupComplianceSummayData.profileMismatch) {
            vmComplianceSummaryData.complianceStatus = OUT_OF_DATE_STATUS;
         }
         vmComplianceSummaryData.storagePolicyNames = storagePolicyNames.toArray(new String[0]);
      }

      // Replication names are set only when at least one assignment exists; otherwise the field
      // keeps its default value.
      if (replicationGroupAssignments != null && !replicationGroupAssignments.isEmpty()) {
         HashSet<String> replicationGroupNames = new HashSet<String>();
         for (ReplicationGroupAssignmentInfo assignmentInfo : replicationGroupAssignments) {
            if (assignmentInfo.replicationGroup != null) {
               replicationGroupNames.add(ReplicationGroupUtil.getReplicationGroupName(assignmentInfo.replicationGroup));
            }
         }
         vmComplianceSummaryData.replicationGroupNames = replicationGroupNames.toArray(new String[replicationGroupNames.size()]);
      }

      return vmComplianceSummaryData;
   }

   /**
    * Builds one profile row: a UID resolved from the rebuilt URI, the profile name, the vCenter's
    * service name and flags for the system-created profile kind.
    */
   private StorageProfileData getStorageProfileData(Profile profile, final URI profileUri,
         final String vcServiceGuid) {
      StorageProfileData storageProfileData = new StorageProfileData();
      storageProfileData.profileId = _objectReferenceService.getUid(profileUri, true);
      storageProfileData.profileName = profile.getName();
      storageProfileData.vCenterName = VcServiceUtil.getServiceName(vcServiceGuid);

      String systemCreatedType = getSystemCreatedProfileType(profile);
      // Any non-empty system-created type marks the profile as system created. The specific flags
      // below are true only when the type equals the matching enum name; a type that matches none
      // of them sets only this general flag.
      storageProfileData.isSystemCreatedProfile = (systemCreatedType != null && !systemCreatedType.isEmpty());
      storageProfileData.isVsanSystemCreatedProfile = CapabilityBasedProfile.SystemCreatedProfileType.VsanDefaultProfile
            .toString().equals(systemCreatedType);
      storageProfileData.isVvolSystemCreatedProfile = CapabilityBasedProfile.SystemCreatedProfileType.VVolDefaultProfile
            .toString().equals(systemCreatedType);
      storageProfileData.isPmemSystemCreatedProfile = CapabilityBasedProfile.SystemCreatedProfileType.PmemDefaultProfile
            .toString().equals(systemCreatedType);

      return storageProfileData;
   }

   /**
    * Only capability-based profiles carry a system-created type; any other profile type gives
    * null, which means not system created.
    */
   private static String getSystemCreatedProfileType(Profile profile) {
      if (profile instanceof CapabilityBasedProfile) {
         return ((CapabilityBasedProfile) profile).systemCreatedProfileType;
      }
      return null;
   }

   /**
    * Request localized storage namespace capability metadata from the PBM service of the given VC.
    * @return an array of namespace capability metadata
    * @throws Exception if the PBM service call fails
    */
   private NamespaceCapabilityMetadata[] retrieveNamespaceMetadata(String vcGuid) throws Exception {
      PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
      ResourceType resourceType = new ResourceType();
      // Metadata is always requested for the STORAGE resource type.
      resourceType.resourceType = ResourceTypeEnum.STORAGE.toString();
      return MetadataUtil.getLocalizedNamespaceCapabilityMetadata(pbmService, resourceType, vcGuid);
   }

   /** Map from namespace name to namespace capability metadata, or null if it could not be retrieved. */
   private Map<String, NamespaceCapabilityMetadata> getNamespaceMetadataMap(String vcGuid) {
      try {
         NamespaceCapabilityMetadata[] namespaces = retrieveNamespaceMetadata(vcGuid);
         Map<String, NamespaceCapabilityMetadata> metadataMap
            = new HashMap<String, NamespaceCapabilityMetadata>();
         if (namespaces != null) {
            for (NamespaceCapabilityMetadata namespace : namespaces) {
               metadataMap.put(namespace.namespaceInfo.namespace, namespace);
            }
         }
         return metadataMap;
      } catch (Exception ex) {
         _logger.error("Failed to retrieve namespace metadata. ", ex);
         return null;
      }
   }

   /**
    * Extracts the text between the first "[" and the first "]". For example, "[ds1] vm/vm.vmx"
    * gives "ds1". The path is returned unchanged when either bracket is missing or nothing lies
    * between them, as in "[]x".
    */
   private static String getDsNameFromPath(final String dsPath) {
      int leftSquareBracketIndex = dsPath.indexOf('[');
      int rightSquareBracketIndex = dsPath.indexOf(']');
      if (leftSquareBracketIndex > -1 && rightSquareBracketIndex > -1 && (leftSquareBracketIndex + 1) < rightSquareBracketIndex){
         return dsPath.substring(leftSquareBracketIndex + 1, rightSquareBracketIndex);
      }

      return dsPath;
   }

   /**
    * Returns the first datastore whose name equals the given name, or null when the array is null
    * or nothing matches.
    */
   private static ManageVmStorageProfilesDatastoreData getDsDataByName(final String name,
         final ManageVmStorageProfilesDatastoreData[] dsDataItems) {
      if (dsDataItems == null) {
         return null;
      }
      for (ManageVmStorageProfilesDatastoreData dsData : dsDataItems) {
         if (name.equals(dsData.name)) {
            return dsData;
         }
      }
      return null;
   }

   /**
    * Unlike the split-based match in getProfilesData, this lookup needs the whole
    * "vmValue:deviceKey" id to match exactly; the first match is returned.
    */
   private static VirtualDiskStorageProfileAssignmentData getDiskStorageProfileAssignment(
         final VirtualDiskStorageProfileAssignmentData[] diskStorageProfileAssignments, final String diskId) {
      for (VirtualDiskStorageProfileAssignmentData diskStorageProfileAssignment : diskStorageProfileAssignments) {
         if (diskId.equals(diskStorageProfileAssignment.diskId)) {
            return diskStorageProfileAssignment;
         }
      }
      return null;
   }

}
