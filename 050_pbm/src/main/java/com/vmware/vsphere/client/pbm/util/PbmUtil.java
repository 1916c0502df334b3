package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.data.ProfileComplianceResultData;
import com.vmware.vsphere.client.pbm.data.ProfileVmComplianceData;
import com.vmware.vsphere.client.pbm.data.ProfileVmDiskComplianceData;
import com.vmware.vsphere.client.pbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.pbm.impl.PbmServiceUnableToConnectException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for common use.
 */

public class PbmUtil {
   private static final String RESOURCE_BUNDLE_NAME   = "PbmService";
   private static final String SPBM_VIEW_PRIV_ID = "StorageProfile.View";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String VM_DEVICES_PROPERTY = "config.hardware.device";

   private static final Log _logger = LogFactory.getLog(PbmUtil.class);

   /**
    * Returns true if the user has a storagePropfile.view privilege
    *
    * @param authzService - the authorization service used to check for the privilege
    * @param serverGuid - Guid of the VC that the user will run the check against
    *
    * @return true if the user has a storagePrfile.view privilege for the given VC
    * @throws Exception
    */
   public static boolean hasSpbmViewPrivilege(AuthorizationService authzService,
         String serverGuid) throws Exception {
      // The privilege is checked against the root object of the VC named by serverGuid.
      ManagedObjectReference rootMoRef = ManagedUtil.buildVcMoRef(serverGuid);
      return authzService.checkPrivileges(
                     new ManagedObjectReference[] {rootMoRef},
                     new String[] {SPBM_VIEW_PRIV_ID});
   }

   /**
    * Connection failures and unexpected HTTP status codes, thrown directly or as the immediate
    * cause, become the localized "error.serviceUnavailable" fault with the original exception as
    * cause; anything else is converted as is. Only one cause level is examined.
    */
   public static MethodFault getMethodFault(Exception ex) {
      if (ex instanceof PbmServiceUnableToConnectException ||
            (ex instanceof UnexpectedStatusCodeException) ||
            (ex.getCause() instanceof UnexpectedStatusCodeException)) {
         return MixedUtil.getMethodFault(getLocalizedException("error.serviceUnavailable", ex));
      } else {
         return MixedUtil.getMethodFault(ex);
      }
   }

   /**
    * Returns a localized exception based on the message key supplied.
    */
   public static Exception getLocalizedException(String messageKey) {
      return new Exception(getLocalizedString(messageKey));
   }

   /**
    * Returns a localized exception (with original exception as a cause) based on
    * the message key supplied.
    */
   public static Exception getLocalizedException(String messageKey, Exception cause) {
      return new Exception(getLocalizedString(messageKey), cause);
   }

   /**
    * Retrieves the localized strings for passed keys on the server-side.
    */
   public static String getLocalizedString(String messageKey, String... params){
      // The bundle is loaded with this class's class loader so it resolves from the same module as
      // PbmUtil.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, messageKey, params,
            PbmUtil.class.getClassLoader());
   }

   /**
    * Method creates placement subject
    * @param subjectType
    * @param subjectId
    * @return
    */
   public static PlacementSubject createPlacementSubject(String subjectType,
         String subjectId) {
      PlacementSubject placementSubject = new PlacementSubject();
      placementSubject.subjectId = subjectId;
      placementSubject.subjectType = subjectType;
      return placementSubject;
   }

   /**
    * Method converts ManagedObjectReference to
    * com.vmware.vim.pbm.placement.PlacementHubs
    * @param moRef
    * @return
    */
   public static PlacementHub moRefToPlacementHub(ManagedObjectReference moRef) {
      if (moRef == null) {
         return null;
      }
      PlacementHub placementHub = new PlacementHub();
      // The moRef value becomes the hub id and its type the hub type; placementHubToMoRef reverses
      // this using the VC guid.
      placementHub.hubId = moRef.getValue();
      placementHub.hubType = moRef.getType();
      return placementHub;
   }

   /**
    * Method converts ManagedObjectReference[] to
    * com.vmware.vim.pbm.placement.PlacementHubs
    * @param moRefs
    * @return
    */
   public static PlacementHub[] moRefToPlacementHub(ManagedObjectReference[] moRefs) {
      if (moRefs == null) {
         return null;
      }
      // The output keeps the input length; null elements map to null hubs.
      PlacementHub[] placementHub = new PlacementHub[moRefs.length];
      for (int i = 0; i < placementHub.length; i++) {
         placementHub[i] = moRefToPlacementHub(moRefs[i]);
      }
      return placementHub;
   }

   /**
    * Method converts com.vmware.vim.pbm.placement.PlacementHubs to
    * ManagedObjectReference
    * @param placementHub
    * @param vcGuid
    * @return
    */
   public static ManagedObjectReference placementHubToMoRef(PlacementHub placementHub,
         String vcGuid) {
      if (placementHub == null) {
         return null;
      }
      return ManagedUtil.buildMoRef(placementHub.hubId, placementHub.hubType, vcGuid);
   }

   /**
    * Method converts com.vmware.vim.pbm.placement.PlacementHubs[] to
    * ManagedObjectReference[]
    * @param placementHubs
    * @param vcGuid
    * @return
    */
   public static ManagedObjectReference[] placementHubToMoRef(PlacementHub[] placementHubs,
         String vcGuid) {
      if (placementHubs == null) {
         return null;
      }
      // The output keeps the input length; null hubs map to null references.
      ManagedObjectReference[] moRefs = new ManagedObjectReference[placementHubs.length];
      for(int i=0;i<moRefs.length;i++) {
         moRefs[i] = placementHubToMoRef(placementHubs[i], vcGuid);
      }
      return moRefs;
   }

   /**
    * Merges a compliance status into the per-VM compliance result map.
    * @param complianceKey
    * @param isUnknownCompliance
    * @param vm
    * @param resultMap
    */
   public static void parseComplianceData(String complianceKey, Boolean isUnknownCompliance,
         ManagedObjectReference vm, HashMap<ManagedObjectReference, Boolean> resultMap) {
      // Stays null for the unknown status and for a null key, meaning "unknown" in the result map.
      Boolean isComplianceResult = null;
      //If the entity compliance status is unknown,
      //mark it as Non-compliant

      if (isUnknownCompliance != null && isUnknownCompliance) {
         isComplianceResult = Boolean.FALSE;
      } else {
         ComplianceResult.ComplianceStatus status = null;

         if (complianceKey != null) {
            // A key that names no ComplianceStatus constant makes valueOf throw; a null key leaves
            // status null, which falls through to the unknown branch.
            status = ComplianceResult.ComplianceStatus.valueOf(complianceKey);
         }

         if (ComplianceResult.ComplianceStatus.compliant.equals(status)) {
            isComplianceResult = Boolean.TRUE;
         } else if (ComplianceResult.ComplianceStatus.nonCompliant.equals(status)) {
            isComplianceResult = Boolean.FALSE;
         } else if (ComplianceResult.ComplianceStatus.notApplicable.equals(status)) {
            // Treat not applicable disks as non-compliant
            isComplianceResult = Boolean.FALSE;
         } else {
            // Nothing to be done if compliance status == unknown
         }
      }

      // The first status for a VM is stored as is, null included. Later statuses merge so that
      // false wins over everything, a stored null (unknown) stays put against anything but false,
      // and a stored true takes the new value. Example: disks reporting compliant, unknown,
      // compliant leave null; compliant then nonCompliant leaves false.
      if (!resultMap.containsKey(vm)) {
         resultMap.put(vm, isComplianceResult);
      } else {
         // Identity comparison; this method only ever stores Boolean.TRUE, Boolean.FALSE or null.
         if (resultMap.get(vm) == Boolean.FALSE) {
            // Already marked as non-compliant -> do nothing
            return;
         } else if (isComplianceResult != null && !isComplianceResult.booleanValue()){
            // Non-compliant result replaces all others
            resultMap.put(vm, isComplianceResult);
         } else if (resultMap.get(vm) == null) {
            // resultMap already contains a null value for this VM which means we found
            // a virtual disk of this VM with unknown status -> do nothing
            return;
         } else {
            // Reached only when the stored value is true, so a new null (unknown) replaces it and
            // true turns into unknown.
            resultMap.put(vm, isComplianceResult);
         }
      }
   }

   /**
    * This method returns the compliance data for a profile.
    * @param storageProfileId    Storage Profile for which to retrieve the compliance data.
    * @param pbmServiceFactory   Pbm service factory.
    * @param ds                  Data service instance.
    * @param checkCompliance     Whether to perform checkCompliance prior to fetching the results.
    * @return
    * @throws Exception
    */
   public static ProfileVmComplianceData[] getProfileComplianceData(URI storageProfileId,
         PbmServiceFactory pbmServiceFactory, DataService ds, boolean checkCompliance)
               throws Exception {
      Map<ManagedObjectReference, ProfileVmComplianceData> data =
            new LinkedHashMap<ManagedObjectReference, ProfileVmComplianceData>();

      String serverGuid = ManagedUtil.getVcGuid(storageProfileId);
      PbmService pbmService = PbmSessionUtil.getService(serverGuid, pbmServiceFactory);
      if(pbmService == null) {
         // Unable to get pbm service for given serverGuid in uri.
         return null;
      }

      ProfileId profileId = ManagedUtil.uriToProfileId(storageProfileId);

      // Retrieve the entities associated with this profile
      ServerObjectRef[] vmServerObjectRefs = queryAssociatedEntities(pbmService, profileId,
            ServerObjectRef.ObjectType.virtualMachine.toString());
      ServerObjectRef[] diskServerObjectRefs = queryAssociatedEntities(pbmService, profileId,
            ServerObjectRef.ObjectType.virtualDiskId.toString());

      // If there is no vm or disk reference we don't need to take it into account when
      // displaying profile compliance.
      if (ArrayUtil.isNullOrEmpty(vmServerObjectRefs)
            && ArrayUtil.isNullOrEmpty(diskServerObjectRefs)) {
         // Null, not an empty array, when the profile has neither VMs nor disks; also null when no
         // PBM service exists for the guid.
         return null;
      }

      // Convert ServerObjectRef to VC ManagedObjectReference
      ManagedObjectReference[] vms = ArrayUtil.isNullOrEmpty(vmServerObjectRefs)
            ? new ManagedObjectReference[0]
            : new ManagedObjectReference[vmServerObjectRefs.length];
      for (int i = 0; i < vms.length; i++) {
         vms[i] = ManagedUtil.serverObjectRefToManagedObjectRef(vmServerObjectRefs[i], serverGuid);
      }
      // Convert ServerObjectRef to VirtualMachineDisk
      VirtualMachineDisk[] disks = ArrayUtil.isNullOrEmpty(diskServerObjectRefs)
            ? new VirtualMachineDisk[0]
            : new VirtualMachineDisk[diskServerObjectRefs.length];
      for(int i = 0; i < disks.length; i++) {
         disks[i] = serverObjectReferenceToVirtualMachineDisk(diskServerObjectRefs[i], serverGuid);
      }

      // Retrieve the disk names and vm names for the reference
      ManagedObjectReference[] uniqueVMs = getUniqueVmRefs(vms, disks);
      // Store which disks belong to which VM. Keyed by VM ManagedObjectReference
      Map<ManagedObjectReference, ArrayList<VirtualDisk>> vmDisksMap =
            new Hashtable<ManagedObjectReference, ArrayList<VirtualDisk>>();
      // Must run before any compliance results are processed: those steps only update VM entries
      // already in data, so a VM whose name was not returned here never appears in the result.
      retrieveVmNamesAndDisks(ds, uniqueVMs, vms, data, vmDisksMap);

      // Retrieve the compliance data for the references
      ComplianceManager complianceManager = pbmService.getComplianceManager();
      ComplianceResult[] vmComplianceResults = getComplianceResultsForEntities(complianceManager,
            profileId, vmServerObjectRefs, checkCompliance);
      // Process vm compliance results
      processVmComplianceResults(vmComplianceResults, data, serverGuid);
      ComplianceResult[] diskComplianceResults = getComplianceResultsForEntities(
            complianceManager, profileId, diskServerObjectRefs, checkCompliance);
      // Process disk compliance results
      processVmDiskComplianceResults(diskComplianceResults, disks, vmDisksMap, data, serverGuid);

      // LinkedHashMap keeps the order in which VM names came back from the data service.
      return data.values().toArray(new ProfileVmComplianceData[0]);
   }

   /**
    * Retrieve compliance results for the given entities
    * @param complianceManager
    * @param profileId
    * @param serverObjectRef
    * @return
    * @throws Exception
    */
   private static ComplianceResult[] getComplianceResultsForEntities(
         ComplianceManager complianceManager, ProfileId profileId, ServerObjectRef[] serverObjectRef,
         boolean checkCompliance) throws Exception{
      // Null input returns null without a server call; the processing methods treat a null result
      // array as nothing to do.
      if (ArrayUtil.isNullOrEmpty(serverObjectRef)) {
         return null;
      }

      final BlockingFuture<ComplianceResult[]> complianceResultFuture =
            new BlockingFuture<ComplianceResult[]>();
      // checkCompliance makes the server recompute compliance, while fetchComplianceResult returns
      // the last stored results.
      if(checkCompliance) {
         complianceManager.checkCompliance(serverObjectRef, profileId, complianceResultFuture);
      } else {
         complianceManager.fetchComplianceResult(serverObjectRef, profileId, complianceResultFuture);
      }
      // Blocks the calling thread until the asynchronous call completes; a server failure is
      // rethrown from get.
      return complianceResultFuture.get();
   }

   /**
    * Process VM compliance results.
    * @param results          Compliance results
    * @param data             The ProfileVmComplianceData[] in which the compliance results are stored.
    * @param serverGuid       Server guid of the VC where the entities are located.
    */
   private static void processVmComplianceResults(ComplianceResult[] results,
         Map<ManagedObjectReference, ProfileVmComplianceData> data, String serverGuid) {
      if (ArrayUtil.isNullOrEmpty(results)) {
         return;
      }

      for (ComplianceResult result : results) {
         ManagedObjectReference vmMoRef = ManagedUtil.serverObjectRefToManagedObjectRef(
               result.entity, serverGuid);
         ProfileVmComplianceData vmCompliance = data.get(vmMoRef);
         if (vmCompliance != null) {
            vmCompliance.vmComplianceResult = result;
            vmCompliance.isHomeProfileUnknownComplianceStatus = false;
         }
      }
   }

   /**
    * Process VM disk compliance results.
    * @param diskComplianceResults  Compliance results for all entities associated with the profile
    * @param vmDisksFromProfile     Disks associated with the profile
    * @param allDisksForVM          All disks in a VM
    * @param data                   The ProfileVmComplianceData[] in which the compliance results are stored.
    * @param serverGuid             Server guid of the VC where the entities are located.
    */
   private static void processVmDiskComplianceResults(
         ComplianceResult[] diskComplianceResults,
         VirtualMachineDisk[] vmDisksFromProfile,
         Map<ManagedObjectReference, ArrayList<VirtualDisk>> allDisksForVM,
         Map<ManagedObjectReference, ProfileVmComplianceData> data,
         String serverGuid) {
      if (ArrayUtil.isNullOrEmpty(diskComplianceResults)) {
         return;
      }

      for (VirtualMachineDisk disk : vmDisksFromProfile) {
         ManagedObjectReference vm = disk.virtualMachine;

         // Get the name of the current disk
         String diskName = getDiskName(allDisksForVM, disk, serverGuid);
         if (StringUtil.isNullOrEmpty(diskName)) {
            // Ignore disks that we cannot find (orphan data).
            continue;
         }

         // Add the disk to the vm data
         ProfileVmComplianceData vmData = data.get(vm);
         if (vmData == null) {
            // VMs without a retrieved name are not part of the result.
            continue;
         }
         // The list is created lazily, so a VM without matching disks keeps a null list.
         if (vmData.diskComplianceResults == null) {
            vmData.diskComplianceResults = new ArrayList<ProfileVmDiskComplianceData>();
         }

         ProfileVmDiskComplianceData diskData = new ProfileVmDiskComplianceData();
         diskData.diskName = diskName;
         diskData.diskComplianceResult = getDiskComplianceResult(disk, diskComplianceResults);
         vmData.diskComplianceResults.add(diskData);
      }
   }

   /**
    * Retrieve the entities associated to the profile.
    * @param pbmService
    * @param profile      Storage Profile for which to retrieve the entities.
    * @param entityType   Type (vm OR disk) of entity to retrieve.
    * @return             The profile entities.
    * @throws Exception
    */
   private static ServerObjectRef[] queryAssociatedEntities(PbmService pbmService, ProfileId profile,
         String entityType) throws Exception {
      BlockingFuture<ServerObjectRef[]> queryAssociatedEntityFuture =
            new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager()
            .queryAssociatedEntity(profile, entityType, queryAssociatedEntityFuture);
      return queryAssociatedEntityFuture.get();
   }

   /**
    * Converts the passed VM moRef and disks moRefs into a union of their
    * external VM moRefs, to ensure we only have one instance of each VM.
    */
   private static ManagedObjectReference[] getUniqueVmRefs(
         ManagedObjectReference[] vms, VirtualMachineDisk[] diskData) {

      // A set removes VMs that are both associated directly and reached through their disks; the
      // order of the returned array is not preserved.
      HashSet<ManagedObjectReference> uniqueMoRefs =
            new HashSet<ManagedObjectReference>();

      if (vms != null) {
         for (ManagedObjectReference vm : vms) {
            uniqueMoRefs.add(vm);
         }
      }
      if (diskData != null) {
         for (VirtualMachineDisk curDisk: diskData) {
            uniqueMoRefs.add(curDisk.virtualMachine);
         }
      }

      return uniqueMoRefs.toArray(new ManagedObjectReference[0]);
   }

   /**
    * Method to retrieve VM data.
    * @param ds            Data service instance.
    * @param vmMoRefs      The VMs whose data will be retrieved.
    * @param vms           The VMs referenced by the Entity Compliance, not retrieve all VMs data.
    * @param vmDataMap     Map in which the retrieved data will be stored.
    * @param virualDisksPerVMMap   Map through which the virtual disks of a specific VM can be located
    * @throws Exception
    */
   private static void retrieveVmNamesAndDisks(DataService ds,
         ManagedObjectReference[] vmMoRefs, ManagedObjectReference[] vms,
         Map<ManagedObjectReference, ProfileVmComplianceData> vmDataMap,
         Map<ManagedObjectReference, ArrayList<VirtualDisk>> virualDisksPerVMMap)
               throws Exception {

      String[] properties = new String[] {VM_NAME_PROPERTY, VM_DEVICES_PROPERTY};

      for (PropertyValue curResult : QueryUtil.getProperties(ds, vmMoRefs, properties)) {
         // A VM whose name comes back null is not added to vmDataMap, which drops it from every
         // later step.
         if (curResult.propertyName.equals(VM_NAME_PROPERTY) && curResult.value != null) {
            ProfileVmComplianceData curVmData = new ProfileVmComplianceData();
            // VMs listed directly against the profile start as unknown until
            // processVmComplianceResults finds a result for them; VMs reached only through their
            // disks keep false.
            if (ArrayUtil.contains(curResult.resourceObject, vms)) {
               // The VM is in the entity compliance list. We assume the VM has
               // unknown status in the beginning of this method.
               curVmData.isHomeProfileUnknownComplianceStatus = true;
            }
            curVmData.vm = (ManagedObjectReference) curResult.resourceObject;
            curVmData.vmName = (String) curResult.value;
            vmDataMap.put(curVmData.vm, curVmData);
         } else if (curResult.propertyName.equals(VM_DEVICES_PROPERTY)) {
            if (curResult.value != null) {
               ManagedObjectReference curVmMoRef = (ManagedObjectReference) curResult.resourceObject;
               ArrayList<VirtualDisk> vmDisksList = new ArrayList<VirtualDisk>();
               // The list is registered before the loop, so a VM with no disks still gets an empty
               // entry.
               virualDisksPerVMMap.put(curVmMoRef, vmDisksList);

               for (VirtualDevice device : (VirtualDevice[]) curResult.value) {
                  // Only VirtualDisk devices are kept; other hardware in config.hardware.device is
                  // skipped.
                  if (device instanceof VirtualDisk) {
                     VirtualDisk disk = (VirtualDisk) device;
                     virualDisksPerVMMap.get(curResult.resourceObject).add(disk);
                  }
               }
            }
         }
      }
   }


   public static VmRollupComplianceSummayData getVmRollupComplianceSummay(
         ManagedObjectReference vm, boolean checkCompliance,
         PbmServiceFactory pbmServiceFactory) throws Exception {
      try {
         if (vm == null) {
            return null;
         }
         PbmService pbmService = PbmSessionUtil.getService(vm.getServerGuid(), pbmServiceFactory);
         if (pbmService == null) {
            // Unable to get pbm service for the VM's serverGuid.
            return null;
         }

         // A single VM is sent, so only the first rollup result is read below.
         ServerObjectRef[] vms = new ServerObjectRef[1];
         vms[0] = ManagedUtil.managedObjectRefToServerObjectRef(vm);

         final BlockingFuture<RollupComplianceResult[]> rollupComplianceFuture =
            new BlockingFuture<RollupComplianceResult[]>();
         if(checkCompliance) {
            pbmService.getComplianceManager()
                      .checkRollupCompliance(vms, rollupComplianceFuture);
         }
         else {
            pbmService.getComplianceManager()
                      .fetchRollupComplianceResult(vms, rollupComplianceFuture);
         }

         RollupComplianceResult[] rollupComplianceResults = rollupComplianceFuture.get();

         if(rollupComplianceResults == null || rollupComplianceResults.length == 0) {
            return null;
         }

         VmRollupComplianceSummayData vmData = new VmRollupComplianceSummayData();
         vmData.oldestCheckTime = rollupComplianceResults[0].oldestCheckTime;
         vmData.profileMismatch = rollupComplianceResults[0].profileMismatch;
         vmData.vm = vm;
         vmData.rollupComplianceStatus = rollupComplianceResults[0].overallComplianceStatus;

         // Without per-profile results the summary is returned with the rollup status only and no
         // profile lookup is made.
         if(rollupComplianceResults[0].result == null) {
            return vmData;
         }

         Map<String, Profile> profileMap =
            PbmUtil.getProfilesFromRollupComplianceResult(pbmService, rollupComplianceResults);

         ArrayList<ProfileComplianceResultData> entityComplianceResults =
            new ArrayList<ProfileComplianceResultData>();

         for(ComplianceResult result : rollupComplianceResults[0].result) {
            // Results not tied to a profile are left out of the summary.
            if(result.profile == null) {
               continue;
            }
            ProfileComplianceResultData pcr = new ProfileComplianceResultData();
            pcr.complianceResult = result;
            // Null when the profile was not returned by retrieveContent.
            pcr.storageProfile = profileMap.get(result.profile.uniqueId);
            entityComplianceResults.add(pcr);
         }

         vmData.entityComplianceResults =
            entityComplianceResults.toArray(new ProfileComplianceResultData[entityComplianceResults.size()]);

         // Connection and execution failures are logged and rethrown as MethodFault; other
         // exceptions propagate unchanged.
         return vmData;
      } catch (PbmServiceUnableToConnectException e) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", e);
         throw getMethodFault(e);
      } catch (ExecutionException ee) {
         _logger.error("Failed to retrieve VmRollupComplianceSummay: ", ee);
         throw getMethodFault(ee);
      }
   }

   /**
    * Iterate over the disks set and get the disk name for the one that matches the searched disk.
    */
   private static String getDiskName(Map<ManagedObjectReference, ArrayList<VirtualDisk>> allDisks,
         VirtualMachineDisk searchedDisk, String serverGuid) {

      // The lookup key is rebuilt from type, value and the given serverGuid so it matches the keys
      // of allDisks whatever guid searchedDisk carries.
      ManagedObjectReference vmMoRef = new ManagedObjectReference();
      vmMoRef.setType(searchedDisk.virtualMachine.getType());
      vmMoRef.setValue(searchedDisk.virtualMachine.getValue());
      vmMoRef.setServerGuid(serverGuid);

      if (!allDisks.containsKey(vmMoRef)) {
         return null;
      }

      for (VirtualDisk disk : allDisks.get(vmMoRef)) {
         // The profile disk key must equal the device key of the VM's disk; the label of the first
         // match is the disk name.
         if (disk.key == searchedDisk.diskKey) {
            return disk.deviceInfo.label;
         }
      }

      // Nothing found, return null as a disk name in the return object
      return null;
   }

   /**
    * Iterate over the disk compliance results and get the result for the one that matches the searched disk.
    */
   private static ComplianceResult getDiskComplianceResult(VirtualMachineDisk searchedDisk,
         ComplianceResult[] searchedCompResults) {
      if (ArrayUtil.isNullOrEmpty(searchedCompResults)) {
         return null;
      }

      for (ComplianceResult compResult: searchedCompResults) {
         // Each result is parsed with its own server UUID; matching below compares only the VM
         // moRef value and the disk key, so the guid does not affect the match.
         String jsonKey = compResult.entity.getServerUuid();
         VirtualMachineDisk vmd = serverObjectReferenceToVirtualMachineDisk(compResult.entity,
               jsonKey);
         // A linear scan per disk, so cost grows with disks times results; entities whose key does
         // not parse give null and are skipped.
         if (vmd != null
               && vmd.virtualMachine.getValue().equals(searchedDisk.virtualMachine.getValue())
               && vmd.diskKey == searchedDisk.diskKey) {
            return compResult;
         }
      }

      // Return null if not found.
      return null;
   }
   
   /**
    * Method to convert ServerObjectRef key to VirtualMachineDisk.
    * Valid key format: <vmid>:<deviceKey>
    */
   public static VirtualMachineDisk serverObjectReferenceToVirtualMachineDisk(
         ServerObjectRef dskRef, String serverGuid) {
      VirtualMachineDisk disk = new VirtualMachineDisk();
      // Example: key "vm-42:2000" gives a VirtualMachine moRef with value "vm-42" and diskKey
      // 2000. Exactly one colon is accepted; "vm-42:" splits to one element because trailing empty
      // strings are dropped, so it is rejected too.
      String[] deviceId = dskRef.key.split(":");
      if (deviceId.length != 2) {
         _logger.error("Failed to parse virtual disk key. Expected " + "<vm-id>:<device-key>"
               + ", got: " + dskRef.key);
         return null;
      }
      disk.virtualMachine = ManagedUtil.buildMoRef(deviceId[0], "VirtualMachine", serverGuid);
      // A non-numeric device key throws NumberFormatException instead of returning null.
      disk.diskKey = Integer.parseInt(deviceId[1]);
      return disk;
   }

   /**
    * Retrieves profile objects for every entry in the rolled up compliance data.
    * @param pbmService            - pbm service.
    * @param rollupComplianceData  - rollup compliance data
    * @return
    * @throws Exception
    */
   public static Map<String, Profile> getProfilesFromRollupComplianceResult(
         PbmService pbmService, RollupComplianceResult[] rollupComplianceData)
         throws Exception {

      Map<String, Profile> profileMap = new HashMap<String, Profile>();

      ProfileId[] profileIds = getProfileIdsFromRollupCompliance(rollupComplianceData);
      // No remote call is made when no profile ids are found; the map is then empty, never null.
      if(profileIds != null && profileIds.length != 0) {
         final BlockingFuture<Profile[]> resultFuture = new BlockingFuture<Profile[]>();
         pbmService.getProfileManager().retrieveContent(profileIds, resultFuture);
         Profile[] profiles = resultFuture.get();
         if(profiles != null) {
            for(Profile profile : profiles) {
               // Keyed by uniqueId, the same key ComplianceResult.profile carries, so callers can
               // look profiles up from results.
               profileMap.put(profile.profileId.uniqueId, profile);
            }
         }
      }

      return profileMap;
   }

   /**
    * This method fetches the rollup compliance data for the vms passed to the method.
    * The type of moRefs can be anything applicable to sps - vm, datastore, host(?), cluster(?)
    * The compliance data might not be up to date - it may have not been re-calculated from
    * the moment of the last compliance or storage configuration change.
    * @param pbmService
    * @param entities
    * @return Compliance data for the list of entities passed as parameters.
    * @throws Exception
    */
   public static RollupComplianceResult[] getRollupComplianceResult(
         PbmService pbmService, ManagedObjectReference[] entities)
               throws Exception {

      // Empty input gives an empty array without a server call. This method only fetches stored
      // results and never triggers a new compliance check.
      if (entities == null || entities.length == 0) {
         return new RollupComplianceResult[0];
      }

      ComplianceManager complianceManager = pbmService.getComplianceManager();
      ServerObjectRef[] serverObjectRefs = ManagedUtil.managedObjectRefToServerObjectRef(entities);
      final BlockingFuture<RollupComplianceResult[]> resultFuture =
            new BlockingFuture<RollupComplianceResult[]>();
      complianceManager.fetchRollupComplianceResult(serverObjectRefs, resultFuture);
      return resultFuture.get();
   }


   /**
    * Returns the list of profileIds provided in a rolled up compliance result.
    * @param rollupComplianceData
    * @return the list of all profileIds used in rolled up compliance data
    */
   public static ProfileId[] getProfileIdsFromRollupCompliance(RollupComplianceResult[] rollupComplianceData) {
      if(rollupComplianceData != null && rollupComplianceData.length != 0) {
         ArrayList<ProfileId> profileIds = new ArrayList<ProfileId>();
         // Profile ids are deduplicated by uniqueId, keeping the first occurrence and first-seen
         // order.
         HashSet<String> appended = new HashSet<String>();
         for (RollupComplianceResult rollupComplianceEntry : rollupComplianceData) {
            if(rollupComplianceEntry != null && rollupComplianceEntry.result != null &&
                  rollupComplianceEntry.result.length != 0) {
               for(ComplianceResult complianceResult : rollupComplianceEntry.result) {
                  if(complianceResult.profile != null && !appended.contains(complianceResult.profile.uniqueId)) {
                     profileIds.add(complianceResult.profile);
                     appended.add(complianceResult.profile.uniqueId);
                  }
               }
            }
         }
         return profileIds.toArray(new ProfileId[0]);
      }
      // An empty array, not null, when there is no rollup data.
      return new ProfileId[0];
   }

}
