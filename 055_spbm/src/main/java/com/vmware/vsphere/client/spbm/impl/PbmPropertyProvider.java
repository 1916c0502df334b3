/*
 * Serves storage-policy data to the data service query layer: each public method marked with @type
 * answers one property for the listed object types, given a profile URI or a managed object
 * reference. Most methods take the server guid from that input, get a PbmService through
 * PbmSessionUtil, call its profile manager, compliance manager or placement solver, and convert
 * the answers into client data types. Connection failures and ExecutionExceptions are usually
 * logged and rethrown through PbmUtil.getMethodFault. Compatible-storage requests go through
 * getPbmCompatibleStorageInternal into filterPlacements, which narrows the hub list one profile at
 * a time. The default-profile variant runs one such request per default profile on the shared
 * thread pool and merges the answers.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingReplicationResources;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.PmemPolicyInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileToIofilterMap;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.common.spbm.data.CompatibleStorageData;
import com.vmware.vsphere.client.common.spbm.data.ProfileExt;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupInfo;
import com.vmware.vsphere.client.common.spbm.spec.CompatibleStorageQuerySpec;
import com.vmware.vsphere.client.common.spbm.spec.QueryDrpSpec;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.CapacityPerCapabilityProfileData;
import com.vmware.vsphere.client.spbm.data.DataServiceProfileUsageData;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.data.ProfileComplianceSummaryData;
import com.vmware.vsphere.client.spbm.data.ProfileVmComplianceData;
import com.vmware.vsphere.client.spbm.data.SpbmCompatibilityResult;
import com.vmware.vsphere.client.spbm.data.SpbmLicenseBaseData;
import com.vmware.vsphere.client.spbm.data.VmCompatibilityResult;
import com.vmware.vsphere.client.spbm.data.VmObjectCompatibilityResult;
import com.vmware.vsphere.client.spbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.spbm.spec.QueryVmCompatibilityResultsSpec;
import com.vmware.vsphere.client.spbm.spec.VmObjectPlacementSpec;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.spbm.util.SpbmLicenseUtil;
import com.vmware.vsphere.client.spbm.util.VirtualMachineDisk;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PbmPropertyProvider implements PropertyProviderBean {

   /**
    * Passed to PbmSessionUtil.getService together with a server guid to get the PbmService that
    * each lookup uses.
    */
   private final PbmServiceFactory _pbmServiceFactory;
   /**
    * Handed to PbmUtil for profile compliance data and to SpbmLicenseUtil for the host connection
    * and license lookups.
    */
   private final DataService _dataService;
   /**
    * Object type string passed to queryAssociatedEntity so that only virtual machine associations
    * are returned.
    */
   private final static String VM_TYPE =
      ServerObjectRef.ObjectType.virtualMachine.toString();
   /**
    * Object type string for virtual disk ids, used in the second association query so disks are
    * counted apart from VMs.
    */
   private final static String VIRTUAL_DISK_ID_TYPE =
      ServerObjectRef.ObjectType.virtualDiskId.toString();
   private final static String NAME_PROP = "name";
   /**
    * Relation name used to fetch the Datacenter objects related to the Folder reference given to
    * getEnableSpbmData.
    */
   private final static String CHILDREN_DCS_RELATION = "childrenDCs";
   private final static String COMPUTE_RESOURCE_PROP = "computeResource";
   private final static String HOST_PROP = "host";
   /**
    * Dotted property path read for each compute resource; its Boolean value is stored in slot 2 of
    * the per-resource property array.
    */
   private static final String SPBM_ENABLED_PROP = "configurationEx.spbmEnabled";
   /**
    * Property path of the datastore type string that getIsDrpSupported compares against the two
    * type constants below.
    */
   private static final String DATASTORE_TYPE_PROPERTY = "summary.type";
   /**
    * Both type constants are lower case because the datastore type is lower-cased before the
    * comparison, which makes the match case-insensitive.
    */
   private static final String VSAN_TYPE_LOWER = "vsan";
   private static final String VVOL_TYPE_LOWER = "vvol";
   /**
    * 1024 * 1024 = 1,048,576 bytes per MB, held as a long so each product is computed in long
    * arithmetic; 2048 MB gives 2,147,483,648 bytes, one more than int can hold.
    */
   private static final long MB_TO_BYTES = 1024L * 1024L;

   private static final Log _logger = LogFactory.getLog(PbmPropertyProvider.class);

   /**
    * Used for datacenter, compute resource and datastore property lookups, and passed with the
    * spec builder to PbmUtil.getReplicationGroupInfos.
    */
   final private QueryExecutor _queryExecutor;
   final private QuerySpecBuilder _querySpecBuilder;
   /**
    * Runs the per-default-profile compatible-storage tasks in parallel; invokeAll blocks the
    * calling thread until every task has finished.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;

   /**
    * Only stores the injected collaborators; no argument is checked here, so a null surfaces at
    * the first call that uses it.
    */
   public PbmPropertyProvider(PbmServiceFactory pbmServiceFactory,
         DataService dataService, QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder,
         ThreadPoolExecutor threadPoolExecutor) {
      _pbmServiceFactory = pbmServiceFactory;
      _dataService = dataService;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      _threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Requirement profiles count as in use when at least one VM or virtual disk is associated; data
    * service profiles when at least one parent profile is found. Any other profile type returns
    * false. VMs are checked first, so the disk query is skipped once a VM is found.
    */
   @type("PbmRequirementStorageProfile,PbmDataServiceStorageProfile")
   public boolean getProfileInUse(URI profileUri) throws Exception {
      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      String profileType = ManagedUtil.getProfileTypeByUri(profileUri);
      if ("PbmRequirementStorageProfile".equals(profileType)) {
         // Check if the profile is associated with any VMs.
         BlockingFuture<ServerObjectRef[]> futureVms = new BlockingFuture<ServerObjectRef[]>();
         pbmService.getProfileManager().queryAssociatedEntity(profileId, VM_TYPE, futureVms);
         ServerObjectRef[] associatedVmSoRefs = futureVms.get();
         if (!ArrayUtils.isEmpty(associatedVmSoRefs)) {
            return true;
         }

         // Check if the profile is associated with any VirtualMachineDisks.
         BlockingFuture<ServerObjectRef[]> futureDisks = new BlockingFuture<ServerObjectRef[]>();
         pbmService.getProfileManager().queryAssociatedEntity(profileId, VIRTUAL_DISK_ID_TYPE,
               futureDisks);
         ServerObjectRef[] associatedVirtualDiskSoRefs = futureDisks.get();
         if (!ArrayUtils.isEmpty(associatedVirtualDiskSoRefs)) {
            return true;
         }
      } else if ("PbmDataServiceStorageProfile".equals(profileType)) {
         // A data service profile is counted as used only through parent profiles that
         // PbmUtil.getParentProfileId reports; its direct entity associations are not queried
         // here.
         ProfileId[] parentProfileIds =
               PbmUtil.getParentProfileId(pbmService.getProfileManager(), profileId);
         return !ArrayUtils.isEmpty(parentProfileIds);
      }
      return false;
   }

   /**
    * Counts parent profiles and the entities associated with them. VMs are deduplicated through a
    * HashSet. Entries that do not map to a VM are counted each time they appear. Example: results
    * vm-1, vm-1 and one entry that maps to null give numberOfAssociatedVms 1 and a total of 1 + 1
    * = 2.
    */
   @type("PbmDataServiceStorageProfile")
   public DataServiceProfileUsageData getDataServiceProfileUsage(URI profileUri) throws Exception {
      DataServiceProfileUsageData result = new DataServiceProfileUsageData();
      // Both counts start at zero so every early return below still carries valid numbers.
      result.numberOfAssociatedVms = 0;
      result.numberOfParentProfiles = 0;

      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      ProfileManager profileManager = pbmService.getProfileManager();
      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      ProfileId[] parentProfileIds = PbmUtil.getParentProfileId(profileManager, profileId);
      // With no parent profiles, queryAssociatedEntities is never called and the result reports
      // zero for everything.
      if (parentProfileIds == null || parentProfileIds.length == 0) {
         return result;
      }
      result.numberOfParentProfiles = parentProfileIds.length;

      QueryProfileResult[] profileResults = profileManager.queryAssociatedEntities(parentProfileIds);
      // A null answer from the association query ends the method with only numberOfParentProfiles
      // set.
      if (profileResults == null) {
         return result;
      }

      HashSet<ManagedObjectReference> vmRefs = new HashSet<ManagedObjectReference>();
      for (QueryProfileResult profileResult : profileResults) {
         if (profileResult != null && profileResult.object != null) {
            ManagedObjectReference vmRef =
                  ManagedUtil.serverObjectRefToVmMor(profileResult.object, vcServiceGuid);
            if (vmRef != null) {
               vmRefs.add(vmRef);
            } else {
               result.totalNumberOfAssociatedEntities++;
            }
         }
      }
      result.numberOfAssociatedVms = vmRefs.size();
      // The distinct VM count is added once, after the loop, so a VM reached through several
      // parents adds only 1 to the total.
      result.totalNumberOfAssociatedEntities += result.numberOfAssociatedVms;
      return result;
   }

   /**
    * Returns null instead of an empty array when the id cannot be parsed, the profile has no
    * content or it has no nested profiles. Otherwise a second retrieveContent call loads the
    * nested profiles themselves.
    */
   @type("PbmRequirementStorageProfile")
   public Profile[] getNestedProfiles(URI profileUri) throws Exception {
      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);
      if (profileId == null) {
         return null;
      }

      ProfileManager profileManager = pbmService.getProfileManager();
      Profile[] profiles = profileManager.retrieveContent(new ProfileId[] { profileId });

      if (ArrayUtils.isEmpty(profiles)) {
         return null;
      }

      // Only the first element is read because exactly one profile id was requested.
      List<ProfileId> nestedProfileIds = MetadataUtil.getNestedProfileIds(profiles[0]);

      if (!nestedProfileIds.isEmpty()) {
         return profileManager.retrieveContent(
               nestedProfileIds.toArray(new ProfileId[nestedProfileIds.size()]));
      }

      return null;
   }

   /**
    * Counts associated VMs by compliance state. Disk results are folded into the entry of their
    * owning VM, so the counts are per VM, not per disk. VMs and disks that get no compliance
    * result are recorded as unknown. The final counts come from the map values: null is unknown,
    * TRUE compliant, FALSE non-compliant.
    */
   @type("PbmRequirementStorageProfile")
   public ProfileComplianceSummaryData getProfileComplianceSummary(URI profileUri)
         throws Exception {
      ProfileComplianceSummaryData result = new ProfileComplianceSummaryData();

      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      // Query the associated with the profile VMs.
      BlockingFuture<ServerObjectRef[]> futureVms = new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId, VM_TYPE, futureVms);
      ServerObjectRef[] associatedVmSoRefs = futureVms.get();

      // Query the associated with the profile VirtualDisks.
      BlockingFuture<ServerObjectRef[]> futureDisks = new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId, VIRTUAL_DISK_ID_TYPE,
            futureDisks);
      ServerObjectRef[] associatedVirtualDiskSoRefs = futureDisks.get();

      boolean hasAssociatedVms = !ArrayUtils.isEmpty(associatedVmSoRefs);
      boolean hasAssociatedVirtualDisks = !ArrayUtils.isEmpty(associatedVirtualDiskSoRefs);

      // With nothing associated, the freshly created result is returned without any compliance
      // query.
      if (!hasAssociatedVms && !hasAssociatedVirtualDisks) {
         return result;
      }

      // Sets that will contain Entities without results from profile compliance check.
      // In case no ComplianceResult is returned for some of the entities, then
      // we know the compliance status for them is 'unknown'.
      // To cover this case, we retrieved a set with all the entities related to the profile above.
      // The entities left in this sets and for which no compliance status was returned
      // will be the VMs / VM Disks with 'unknown' compliance status.
      ManagedObjectReference[] associatedVirtualMachines = null;
      // Working set: each VM is removed when a compliance result names it, and the VMs left at the
      // end are the ones recorded as unknown.
      HashSet<ManagedObjectReference> associatedVirtualMachinesSet =
            new HashSet<ManagedObjectReference>();

      if (hasAssociatedVms) {
         associatedVirtualMachines = new ManagedObjectReference[associatedVmSoRefs.length];
         for (int i = 0; i < associatedVirtualMachines.length; i++) {
            ManagedObjectReference vm =
                  ManagedUtil.serverObjectRefToManagedObjectRef(associatedVmSoRefs[i],
                        vcServiceGuid);
            associatedVirtualMachines[i] = vm;
            associatedVirtualMachinesSet.add(vm);
         }
      }

      VirtualMachineDisk[] associatedVirtualDisks = null;
      // Same removal scheme as the VM set, for disks; the disks left over mark their owning VM as
      // unknown.
      HashSet<VirtualMachineDisk> associatedVirtualDisksSet = new HashSet<VirtualMachineDisk>();
      if (hasAssociatedVirtualDisks) {
         associatedVirtualDisks = new VirtualMachineDisk[associatedVirtualDiskSoRefs.length];
         for (int i = 0; i < associatedVirtualDiskSoRefs.length; i++) {
            VirtualMachineDisk disk =
                  PbmUtil.serverObjectReferenceToVirtualMachineDisk(associatedVirtualDiskSoRefs[i],
                        vcServiceGuid);
            associatedVirtualDisks[i] = disk;
            associatedVirtualDisksSet.add(disk);
         }
      }

      ComplianceManager complianceManager = pbmService.getComplianceManager();

      ComplianceResult[] vmComplianceStatuses = null;
      // Compliance is queried only for the kinds that have associations; otherwise the array stays
      // null and the isEmpty check below skips it.
      if (hasAssociatedVms) {
         vmComplianceStatuses =
               PbmUtil.getComplianceResultsForEntities(complianceManager, profileId,
                     associatedVmSoRefs, false);
      }

      ComplianceResult[] diskComplianceStatuses = null;
      if (hasAssociatedVirtualDisks) {
         diskComplianceStatuses =
               PbmUtil.getComplianceResultsForEntities(complianceManager, profileId,
                     associatedVirtualDiskSoRefs, false);
      }

      // Group the ComplianceResults by VM; needed to calculate the VMs compliance status.
      HashMap<ManagedObjectReference, Boolean> vmsComplianceMap =
            new HashMap<ManagedObjectReference, Boolean>();

      if (!ArrayUtils.isEmpty(vmComplianceStatuses)) {
         for (ComplianceResult complianceResult : vmComplianceStatuses) {
            ManagedObjectReference vmMoRef =
                  ManagedUtil.serverObjectRefToManagedObjectRef(complianceResult.entity,
                        vcServiceGuid);
            // Removal relies on ManagedObjectReference equality. A result for a VM that is not in
            // the set is still parsed into the map.
            associatedVirtualMachinesSet.remove(vmMoRef);
            PbmUtil.parseComplianceData(complianceResult.complianceStatus,
                  complianceResult.mismatch, vmMoRef, vmsComplianceMap);
         }
      }

      if (!ArrayUtils.isEmpty(diskComplianceStatuses)) {
         for (ComplianceResult complianceResult : diskComplianceStatuses) {
            // Extract directly the VM and disk from the serverObjectReference
            VirtualMachineDisk vmDisk =
                  PbmUtil.serverObjectReferenceToVirtualMachineDisk(complianceResult.entity,
                        vcServiceGuid);

            // Check if the current vmDisk is in our set of associatedVirtualDisksSet.
            VirtualMachineDisk vmDiskFromAssignmentsSet =
                  getVirtualMachineDisk(vmDisk, associatedVirtualDisksSet);
            if (vmDiskFromAssignmentsSet != null) {
               associatedVirtualDisksSet.remove(vmDiskFromAssignmentsSet);
            }

            // A disk result is keyed by its owning VM, so the VM entry and all of its disk entries
            // feed the same map value through parseComplianceData.
            PbmUtil.parseComplianceData(complianceResult.complianceStatus,
                  complianceResult.mismatch, vmDisk.virtualMachine, vmsComplianceMap);
         }
      }

      // For the VMs for which no compliance results where returned we set the status to 'unknown'.
      for (ManagedObjectReference vm : associatedVirtualMachinesSet) {
         // Unknown entries go through the same parseComplianceData path as real results, with
         // mismatch set to FALSE.
         PbmUtil.parseComplianceData(ComplianceResult.ComplianceStatus.unknown.toString(), Boolean.FALSE, vm,
               vmsComplianceMap);
      }

      // For the VirtualMachineDisks for which no compliance results where returned
      // we set the status to 'unknown'.
      for (VirtualMachineDisk disk : associatedVirtualDisksSet) {
         PbmUtil.parseComplianceData(ComplianceResult.ComplianceStatus.unknown.toString(), Boolean.FALSE,
               disk.virtualMachine, vmsComplianceMap);
      }

      // Example: a map of {vm-1: TRUE, vm-2: null, vm-3: FALSE} gives one compliant, one unknown
      // and one non-compliant entity.
      for (Boolean isCompliant : vmsComplianceMap.values()) {
         if (isCompliant == null) {
            result.unknownComplianceEntitiesCount++;
         } else if (isCompliant) {
            result.compliantEntitiesCount++;
         } else {
            result.nonCompliantEntitiesCount++;
         }
      }

      return result;
   }

   /**
    * On an ExecutionException the error is logged. It becomes a method fault only when its cause
    * is an UnexpectedStatusCodeException; otherwise the same exception is rethrown. Other
    * exception types pass through without logging.
    */
   @type("PbmRequirementStorageProfile")
   public ProfileVmComplianceData[] getProfileComplianceData(URI profileUri)
         throws Exception {
      try {
         return PbmUtil.getProfileComplianceData(profileUri, _pbmServiceFactory, _dataService, false);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve ProfileComplianceData:", ex);
         if (ex.getCause() instanceof UnexpectedStatusCodeException) {
            throw PbmUtil.getMethodFault(ex);
         }
         throw ex;
      }
   }

   /**
    * Builds license and enablement rows for the compute resources of every datacenter related to
    * the given folder, with host connection and license data merged in by SpbmLicenseUtil. A null
    * reference or any empty stage returns an empty array instead of null.
    */
   @type("Folder")
   public SpbmLicenseBaseData[] getEnableSpbmData(ManagedObjectReference vcRef) throws Exception {
      if (vcRef == null) {
         return new SpbmLicenseBaseData[0];
      }
      // VC mor ->
      // Dc names/values ->
      // CRs MoRef[] per DC ->
      // CR name/ configSpbm/ CR hosts connect state/CR hosts license capable vals ->
      // recommended SpbmLicenseBaseData results

      // Get VC's Datacenters
      PropertyValue[] dcProps =
            _queryExecutor.getPropertiesForRelatedObjects(vcRef, CHILDREN_DCS_RELATION,
                  Datacenter.class.getSimpleName(), new String[] { NAME_PROP, COMPUTE_RESOURCE_PROP });
      if (dcProps == null) {
         return new SpbmLicenseBaseData[0];
      }

      // contains dc name and array of computeResources
      HashMap<String, Object[]> propertiesPerDcMap = new HashMap<String, Object[]>();
      HashMap<String, SpbmLicenseBaseData> crIdToSpbmDataMap =
            new HashMap<String, SpbmLicenseBaseData>();
      ArrayList<Object> computeResourcesList = new ArrayList<Object>();

      // Put values in propertiesPerDcMap
      for (PropertyValue dcProperty : dcProps) {
         String providerId = ((ManagedObjectReference) dcProperty.resourceObject).getValue();

         Object[] propertyArray = propertiesPerDcMap.get(providerId);
         if (propertyArray == null) {
            propertyArray = new Object[2];
            propertiesPerDcMap.put(providerId, propertyArray);
         }

         if (dcProperty.propertyName.equals(NAME_PROP)) {
            propertyArray[0] = dcProperty.value;
         } else { // computeResource prop
            propertyArray[1] = dcProperty.value;
         }

         // True once both values of a datacenter are known; its compute resources are then added
         // to the batch list and registered in crIdToSpbmDataMap under its name.
         if ((propertyArray[0] != null) && (propertyArray[1] != null)) {
            String dcName = (String) propertyArray[0];
            Object[] valueArray = (Object[]) propertyArray[1];
            computeResourcesList.addAll(Arrays.asList(valueArray));

            // fill in crIdToSpbmDataMap and compute resources array
            crIdToSpbmDataMap =
                  SpbmLicenseUtil
                        .fillMapWithDataPerDc(dcName, valueArray, crIdToSpbmDataMap);
         }
      }

      // Stops before the compute resource query when no datacenter yielded any compute resource.
      if (computeResourcesList.size() == 0) {
         return new SpbmLicenseBaseData[0];
      }

      // Get CR server props
      PropertyValue[] crProperties =
            _queryExecutor.getProperties(computeResourcesList
                  .toArray(new Object[computeResourcesList.size()]), new String[] {
                  NAME_PROP, HOST_PROP, SPBM_ENABLED_PROP });

      // Hosts from all compute resources are gathered so their states are fetched in a single
      // batched lookup.
      ArrayList<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
      if (crProperties == null) {
         return new SpbmLicenseBaseData[0];
      }
      // Keyed by compute resource MoRef value: [0] name, [1] host reference array, [2] the
      // spbmEnabled Boolean; SpbmLicenseUtil.buildSpbmLicenseData reads these slots.
      HashMap<String, Object[]> crIdToPropsMap = new HashMap<String, Object[]>();
      for (PropertyValue property : crProperties) {
         String propId = ((ManagedObjectReference) property.resourceObject).getValue();

         Object[] props = crIdToPropsMap.get(propId);
         if (props == null) {
            props = new Object[3];
            crIdToPropsMap.put(propId, props);
         }

         if (property.propertyName.equals(NAME_PROP)) {
            props[0] = (String) property.value;
         } else if (property.propertyName.equals(HOST_PROP)) {
            ManagedObjectReference[] value =
                  (ManagedObjectReference[]) property.value;
            props[1] = value;
            hosts.addAll(Arrays.asList(value));
         } else if (property.propertyName.equals(SPBM_ENABLED_PROP)) {
            props[2] = (Boolean) property.value;
         }
      }

      HashMap<String, Object[]> hostIdToPropsMap = new HashMap<String, Object[]>();
      // With no hosts the lookup is skipped and an empty map is passed on.
      if (hosts.size() > 0) {
         // Get CR hosts states/ license capable values
         hostIdToPropsMap =
               SpbmLicenseUtil.getConnectionStateAndSpbmLicenseInfoForHosts(_dataService, hosts);
      }

      return SpbmLicenseUtil.buildSpbmLicenseData(crIdToSpbmDataMap, crIdToPropsMap,
            hostIdToPropsMap);
   }

   /**
    * When the server supports the "dataService" feature, the check goes through checkRequirements
    * with a CapabilityProfileRequirement; otherwise it uses checkCompatibility with the profile
    * id. Both fill the same future. Connection and execution failures are logged and turned into
    * method faults.
    */
   @type("PbmRequirementStorageProfile")
   public SpbmCompatibilityResult[] getSpbmCompatibleResultsForProfile(URI storageProfile) throws Exception {
      SpbmCompatibilityResult[] result = null;
      try {
         String vcServiceGuid = ManagedUtil.getVcGuid(storageProfile);
         ManagedObjectReference vcRef = ManagedUtil.buildVcMoRef(vcServiceGuid);
         ProfileId profileId = ManagedUtil.uriToProfileId(storageProfile);

         PbmService pbmService = PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);
         PlacementSolver solver = pbmService.getPlacementSolver();

         BlockingFuture<CompatibilityResult[]> future =
               new BlockingFuture<CompatibilityResult[]>();

         if (pbmService.isFeatureSupported("dataService")) {
            CapabilityProfileRequirement requirement = new CapabilityProfileRequirement();
            requirement.profileId = profileId;

            solver.checkRequirements(null, null, new Requirement[] { requirement }, future);
         } else {
            solver.checkCompatibility(null, profileId, future);
         }

         // Blocks until the solver answers; a failure surfaces here as the ExecutionException
         // caught below.
         CompatibilityResult[] compResults = future.get();

         result = compResultsToSpbmCompResult(compResults, vcServiceGuid);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Maps results one to one, in the same order, turning each hub into a MoRef of the given
    * server. The error and warning arrays are assigned, not copied. A null input returns null.
    */
   private static SpbmCompatibilityResult[] compResultsToSpbmCompResult(CompatibilityResult[] compResults, String vcServiceGuid) {
      if (compResults == null) {
         return null;
      }
      SpbmCompatibilityResult[] result = new SpbmCompatibilityResult[compResults.length];

      for (int i = 0; i < compResults.length; i++) {
         result[i] = new SpbmCompatibilityResult();
         result[i].storageContainer = PbmUtil.placementHubToMoRef(compResults[i].hub, vcServiceGuid);
         result[i].compatibilityErrors = compResults[i].error;
         result[i].compatibilityWarnings = compResults[i].warning;
      }
      return result;
   }

   /**
    * Checks a profile create spec before it is saved: a CapabilityConstraintsRequirement when
    * "dataService" is supported, otherwise checkCompatibilityWithSpec.
    */
   @type("Folder")
   public SpbmCompatibilityResult[] getSpbmCompatibilityResultsForCreateSpec(ManagedObjectReference vcRef,
         CapabilityBasedProfileCreateSpec spec) throws Exception {
      SpbmCompatibilityResult[] result = null;
      try {
         PbmService pbmService = PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);

         // Sub-profile value types are updated by MetadataUtil before either solver call reads
         // spec.constraints, so this step must stay ahead of the check.
         if (spec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints subProfileConstraints = (SubProfileCapabilityConstraints) spec.constraints;
            MetadataUtil.updateValueTypesInSubProfiles(subProfileConstraints.subProfiles, pbmService, spec.resourceType);
         }

         PlacementSolver solver = pbmService.getPlacementSolver();

         BlockingFuture<CompatibilityResult[]> future =
               new BlockingFuture<CompatibilityResult[]>();

         if (pbmService.isFeatureSupported("dataService")) {
            CapabilityConstraintsRequirement requirement = new CapabilityConstraintsRequirement();
            requirement.constraints = spec.constraints;

            solver.checkRequirements(null, null, new Requirement[] { requirement }, future);
         } else {
            solver.checkCompatibilityWithSpec(null, spec, future);
         }

         CompatibilityResult[] compResults = future.get();

         result = compResultsToSpbmCompResult(compResults, vcRef.getServerGuid());
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatibility results: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatibility results: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Checks each VM object placement against its own profile and single target storage with a
    * synchronous checkRequirements call. Only the first result per placement is kept, and
    * replication group ids from all kept results are resolved into group infos at the end. Any
    * exception, runtime ones included, is logged and turned into a method fault.
    */
   @type("Folder")
   public VmCompatibilityResult getVmCompatibilityResults(ManagedObjectReference moRef, QueryVmCompatibilityResultsSpec spec)
         throws Exception {
      VmCompatibilityResult result = new VmCompatibilityResult();

      try {
         String vcGuid = moRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

         // Without data service support or placements, return an empty result.
         if (!pbmService.isFeatureSupported("dataService") || spec == null || spec.vmPlacements == null) {
            return result;
         }

         PlacementSolver solver = pbmService.getPlacementSolver();

         ArrayList<VmObjectCompatibilityResult> vmObjectCompatibilityResults = new ArrayList<VmObjectCompatibilityResult>();

         // Keyed by string so that a replication group reported by several placements is resolved
         // only once.
         HashMap<String, ReplicationGroupId> rgIds = new HashMap<String, ReplicationGroupId>();
         for (VmObjectPlacementSpec placementSpec : spec.vmPlacements) {
            // A placement without a profile or storage is logged and skipped; the remaining
            // placements are still checked.
            if (placementSpec.profileId != null && placementSpec.storage != null) {
               CapabilityProfileRequirement requirement = new CapabilityProfileRequirement();
               requirement.profileId = placementSpec.profileId;
               PlacementHub[] placementHubs = new PlacementHub[] { PbmUtil.moRefToPlacementHub(placementSpec.storage) };
               ServerObjectRef vmObjectRef = ManagedUtil.vmObjectIdToServerObjectRef(placementSpec.vmObjectId, vcGuid);
               CompatibilityResult[] compatibilityResults = solver.checkRequirements(placementHubs, vmObjectRef, new Requirement[] { requirement });

               if (!ArrayUtils.isEmpty(compatibilityResults)) {
                  VmObjectCompatibilityResult vmObjectResult = new VmObjectCompatibilityResult();
                  vmObjectResult.vmObjectId = placementSpec.vmObjectId;
                  // One hub was passed in, so index 0 holds the result for that storage.
                  vmObjectResult.compatibilityResult = compatibilityResults[0];
                  vmObjectCompatibilityResults.add(vmObjectResult);
                  PbmUtil.extractReplicationGroupIds(compatibilityResults[0], rgIds);
               }
            } else {
               _logger.warn("getVmCompatibilityResults: invalid placementSpec.");
            }
         }

         result.compatibilityResults = vmObjectCompatibilityResults.toArray(new VmObjectCompatibilityResult[vmObjectCompatibilityResults.size()]);
         result.replicationGroupInfo = PbmUtil.getReplicationGroupInfos(rgIds.values(), moRef, _queryExecutor, _querySpecBuilder);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatibility results: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve compatibility results: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Looks up the default requirement profiles of the requested datastores, then computes
    * compatible storage per default profile in parallel through the internal helper. Failures
    * thrown by a worker reach this method as an ExecutionException and become a method fault.
    */
   @type("Folder")
   public CompatibleStorageData getPbmCompatibleStorageForDefaultProfile(
         ManagedObjectReference moRef, CompatibleStorageQuerySpec spec)
         throws Exception {
      try {
         String vcServiceGuid = moRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
         DefaultProfileInfo[] defaultProfileInfos =
               PbmUtil.getDefaultRequirementProfiles(pbmService, spec.datastoreRefs);

         CompatibleStorageData result =
               getPbmCompatibleStorageForDefaultProfileInternal(moRef, defaultProfileInfos,
                     pbmService);
         return result;
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Uses the caller's spec as it is: filtering by spec.profile or, without one, by the profiles
    * of spec.vmRefs.
    */
   @type("Folder")
   public CompatibleStorageData getPbmCompatibleStorage(
         ManagedObjectReference moRef, CompatibleStorageQuerySpec spec)
         throws Exception {
      try {
         String vcServiceGuid = moRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

         CompatibleStorageData result =
               getPbmCompatibleStorageInternal(moRef, spec, pbmService);

         return result;
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Fetches all storage-resource profile ids, then their IO filter mapping in one call. A null id
    * array gives an empty result without the second call; an empty array is still passed on to
    * queryIOFiltersFromProfileId.
    */
   @type("VirtualMachine,ComputeResource,ClusterComputeResource,Folder")
   public ProfileToIofilterMap[] getProfileToIofilterMap(ManagedObjectReference mo)
         throws Exception {
      String vc = mo.getServerGuid();
      PbmService pbm = PbmSessionUtil.getService(vc, _pbmServiceFactory);
      ProfileManager mgr = pbm.getProfileManager();
      ResourceType type = new ResourceType(ResourceTypeEnum.STORAGE.toString());
      ProfileId[] array = mgr.queryProfile(type, null);
      if (array == null) {
         return new ProfileToIofilterMap[0];
      }
      ProfileToIofilterMap[] maps = mgr.queryIOFiltersFromProfileId(array);
      return maps;
   }

   /**
    * Same two-step lookup as getProfileToIofilterMap, for persistent memory policy info; a null id
    * array returns an empty array.
    */
   @type("VirtualMachine,ComputeResource,ClusterComputeResource,Folder")
   public PmemPolicyInfo[] getPmemPolicyInfo(ManagedObjectReference mo) throws Exception {
      String vc = mo.getServerGuid();
      PbmService pbm = PbmSessionUtil.getService(vc, _pbmServiceFactory);
      ProfileManager mgr = pbm.getProfileManager();
      ResourceType type = new ResourceType(ResourceTypeEnum.STORAGE.toString());
      ProfileId[] array = mgr.queryProfile(type, null);
      if (array == null) {
         return new PmemPolicyInfo[0];
      }
      PmemPolicyInfo[] retVal = mgr.queryPmemPolicyInfo(array);
      return retVal;
   }

   /**
    * Default profiles come from queryDefaultCapabilityValues in getDatastoreProfiles; null when
    * there are none.
    */
   @type("Datastore")
   public Profile[] getDefaultProfiles(ManagedObjectReference datastoreRef) throws Exception {
      return getDatastoreProfiles(datastoreRef, true);
   }

   /**
    * Profiles associated with the datastore; getCapacityPerCapabilityProfileStats relies on the
    * null this returns when there are none.
    */
   @type("Datastore")
   public Profile[] getCapabilityProfiles(ManagedObjectReference datastoreRef) throws Exception {
      return getDatastoreProfiles(datastoreRef, false);
   }

   /**
    * Wraps the datastore's default requirement profile together with a restriction flag that
    * PbmUtil derives from the method fault reported with it. Returns null when there is no default
    * profile info. The catch clauses are tried in order: the two specific types become method
    * faults, and any other exception is logged and rethrown unchanged.
    */
   @type("Datastore")
   public ProfileExt getDefaultRequirementProfile(ManagedObjectReference datastoreRef)
         throws Exception {
      try {
         String vcServiceGuid = datastoreRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

         DefaultProfileInfo defaultProfileInfo =
               PbmUtil.getDefaultRequirementProfile(pbmService, datastoreRef);
         if (defaultProfileInfo == null) {
            return null;
         }
         ProfileExt profileExt = new ProfileExt();
         profileExt.profile = defaultProfileInfo.defaultProfile;
         profileExt.isRestricted =
               PbmUtil.isStorageProfileRestricted(defaultProfileInfo.methodFault);

         return profileExt;
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve default profile for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve default profile for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve applicable profiles for datastores: ", ex);
         throw ex;
      }
   }

   @type("Folder")
   public Profile[] getAvailableDefaultResourceProfiles(ManagedObjectReference vcRef,
         QueryDrpSpec spec) throws Exception {
      try {
         String vcServiceGuid = vcRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
         // Converts every datastore in the spec to a placement hub for one
         // findApplicableDefaultProfile call.
         PlacementHub[] hubs = PbmUtil.moRefToPlacementHub(spec.datastores);

         BlockingFuture<Profile[]> profileFuture = new BlockingFuture<Profile[]>();
         pbmService.getProfileManager().findApplicableDefaultProfile(hubs, profileFuture);
         return profileFuture.get();
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve applicable profiles for datastores: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve applicable profiles for datastores: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve applicable profiles for datastores: ", ex);
         throw ex;
      }
   }

   /**
    * The flag picks the id query: default capability values or associated profiles. The ids are
    * then loaded with retrieveContent. Returns null, not an empty array, when no ids come back,
    * and retrieveContent is skipped in that case.
    */
   private Profile[] getDatastoreProfiles(ManagedObjectReference datastoreRef,
         boolean defaultProfiles) throws Exception {
      try {
         String vcServiceGuid = datastoreRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

         ServerObjectRef datastoreSoRef =
               ManagedUtil.managedObjectRefToServerObjectRef(datastoreRef);

         BlockingFuture<ProfileId[]> futureAssociatedProfileIds =
               new BlockingFuture<ProfileId[]>();
         if (defaultProfiles) {
            pbmService.getProfileManager().queryDefaultCapabilityValues(datastoreSoRef, null,
                  futureAssociatedProfileIds);
         } else {
            pbmService.getProfileManager().queryAssociatedProfile(datastoreSoRef,
                  futureAssociatedProfileIds);
         }
         ProfileId[] associatedProfileIds = futureAssociatedProfileIds.get();
         if (ArrayUtils.isEmpty(associatedProfileIds)) {
            return null;
         }

         BlockingFuture<Profile[]> futureProfilesContent = new BlockingFuture<Profile[]>();
         pbmService.getProfileManager().retrieveContent(associatedProfileIds,
               futureProfilesContent);

         return futureProfilesContent.get();
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve profiles for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve profiles for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Reads the rollup compliance of the VMs and extracts their profile ids; used only when a
    * compatible-storage spec carries no explicit profile.
    */
   private ProfileId[] getProfileIdsForVMs(ManagedObjectReference[] vmRefs, PbmService pbmService)
         throws Exception {
      RollupComplianceResult[] vmComplResults =
            PbmUtil.getRollupComplianceResult(pbmService, vmRefs);

      return PbmUtil.getProfileIdsFromRollupCompliance(vmComplResults);
   }

   /**
    * Builds one task per default profile that has a profile id and runs them all with invokeAll.
    * Each task runs getPbmCompatibleStorageInternal for that profile limited to its own
    * datastores. Compatibility results, replication group infos and replicated datastore refs are
    * concatenated in task order. Example: P1 for ds-1 and ds-2 and P2 for ds-3 give two tasks and
    * the map {ds-1: P1, ds-2: P1, ds-3: P2}.
    */
   private CompatibleStorageData getPbmCompatibleStorageForDefaultProfileInternal(
         ManagedObjectReference moRef, DefaultProfileInfo[] defaultProfileInfos, final PbmService pbmService)
         throws Exception {
      CompatibleStorageData result = new CompatibleStorageData();
      // Captured on the calling thread; each task sets it on its worker thread before calling into
      // the PBM code, so those calls see the caller's request context.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
      List<Callable<CompatibleStorageData>> retrievePbmCompatibleStorageTasks =
            new ArrayList<Callable<CompatibleStorageData>>();
      Map<String, String> datastoreIdsToDefaultProfiles = new HashMap<String, String>();
      for (final DefaultProfileInfo defaultProfileInfo : defaultProfileInfos) {
         if (defaultProfileInfo.defaultProfile != null && defaultProfileInfo.defaultProfile.profileId != null) {
            final ManagedObjectReference[] associatedDatastores =
                  PbmUtil.placementHubToMoRef(defaultProfileInfo.datastores, moRef.getServerGuid());
            for (ManagedObjectReference datastoreRef : associatedDatastores) {
               // HashMap put keeps the last profile seen when one datastore is listed under
               // several default profiles.
               datastoreIdsToDefaultProfiles.put(datastoreRef.getValue(), defaultProfileInfo.defaultProfile.profileId.uniqueId);
            }
            retrievePbmCompatibleStorageTasks.add(new Callable<CompatibleStorageData>() {
               @Override
               public CompatibleStorageData call() throws Exception {
                  SessionUtil.setHttpRequest(threadContext);
                  CompatibleStorageQuerySpec compatibleStorageQuerySpec =
                        new CompatibleStorageQuerySpec();
                  compatibleStorageQuerySpec.profile = defaultProfileInfo.defaultProfile;
                  compatibleStorageQuerySpec.datastoreRefs = associatedDatastores;
                  return getPbmCompatibleStorageInternal(moRef, compatibleStorageQuerySpec,
                        pbmService);
               }
            });
         }
      }
      List<CompatibilityResult> compatibilityResults = new ArrayList<CompatibilityResult>();
      List<ReplicationGroupInfo> replicationGroupInfos = new ArrayList<ReplicationGroupInfo>();
      List<ManagedObjectReference> datastoresWithReplicationGroupsRefs = new ArrayList<ManagedObjectReference>();
      if (!retrievePbmCompatibleStorageTasks.isEmpty()) {
         List<Future<CompatibleStorageData>> compatibleStorageDataFutures =
               _threadPoolExecutor.invokeAll(retrievePbmCompatibleStorageTasks);
         for (Future<CompatibleStorageData> compatibleStorageDataFuture : compatibleStorageDataFutures) {
            CompatibleStorageData compatibleStorageData = compatibleStorageDataFuture.get();
            if (compatibleStorageData.compatibilityResults != null) {
               Collections.addAll(compatibilityResults, compatibleStorageData.compatibilityResults);
            }
            if (compatibleStorageData.replicationGroupInfo != null) {
               Collections.addAll(replicationGroupInfos, compatibleStorageData.replicationGroupInfo);
            }
            if (compatibleStorageData.datastoresWithReplicationGroupsRefs != null) {
               Collections.addAll(datastoresWithReplicationGroupsRefs, compatibleStorageData.datastoresWithReplicationGroupsRefs);
            }
         }
      }
      result = new CompatibleStorageData();
      result.compatibilityResults = compatibilityResults.toArray(new CompatibilityResult[0]);
      result.replicationGroupInfo = replicationGroupInfos.toArray(new ReplicationGroupInfo[0]);
      result.datastoresWithReplicationGroupsRefs = datastoresWithReplicationGroupsRefs.toArray(new ManagedObjectReference[0]);
      // The map is attached whether or not any task ran, so callers get the datastore-to-profile
      // mapping even when there are no compatibility results.
      result.datastoreIdsToDefaultProfiles = datastoreIdsToDefaultProfiles;

      return result;
   }

   /**
    * Returns an empty result when there are no datastores and no storage pods. When no profile can
    * be found, the input refs come back unfiltered. Otherwise datastores and pods are combined,
    * with datastores first, into one hub list for filterPlacements, which fills the result.
    */
   private CompatibleStorageData getPbmCompatibleStorageInternal(
         ManagedObjectReference moRef,
         CompatibleStorageQuerySpec spec, PbmService pbmService) throws Exception {
      CompatibleStorageData result = new CompatibleStorageData();

      if ((spec.datastoreRefs == null || spec.datastoreRefs.length == 0)
            && (spec.storagePodsRefs == null || spec.storagePodsRefs.length == 0)) {
         // return empty result immediately
         return result;
      }

      // filter storage based on the profile from spec or the VMs' profiles
      ProfileId[] profiles = null;
      if (spec.profile != null) {
         // An explicit spec profile takes priority; the VMs' profiles are used only without one.
         profiles = new ProfileId[] { spec.profile.profileId };
      } else {
         profiles = getProfileIdsForVMs(spec.vmRefs, pbmService);
      }
      if (ArrayUtils.isEmpty(profiles)) {
         result.datastoreRefs = spec.datastoreRefs;
         result.storagePodsRefs = spec.storagePodsRefs;
         return result;
      }

      // filter placements
      ManagedObjectReference[] hubsToFilter = null;
      if (spec.datastoreRefs != null && spec.datastoreRefs.length != 0) {
         if (spec.storagePodsRefs != null && spec.storagePodsRefs.length != 0) {
            // Example: 2 datastores and 1 pod give an array of 3, with the pod at index 2.
            hubsToFilter =
                  new ManagedObjectReference[spec.datastoreRefs.length +
                                             spec.storagePodsRefs.length];
            System.arraycopy(spec.datastoreRefs, 0, hubsToFilter, 0, spec.datastoreRefs.length);
            System.arraycopy(spec.storagePodsRefs, 0, hubsToFilter, spec.datastoreRefs.length,
                  spec.storagePodsRefs.length);
         } else {
            hubsToFilter = spec.datastoreRefs;
         }
      } else {
         hubsToFilter = spec.storagePodsRefs;
      }

      filterPlacements(hubsToFilter, pbmService, profiles, moRef.getServerGuid(), result);

      return result;
   }

   /**
    * Narrows the hubs one profile at a time: each pass checks only the hubs that survived the
    * previous profile, so the final hubs are compatible with every profile checked. A per-hub
    * CompatibilityResult map is also kept: incompatible results overwrite the entry, and
    * compatible ones are merged with the earlier entry. The loop stops as soon as no hub is left.
    */
   private void filterPlacements(ManagedObjectReference[] placementsToFilter,
         PbmService pbmService, ProfileId[] profiles, String vcServiceGuid, CompatibleStorageData result) throws Exception {
      PlacementSolver solver = pbmService.getPlacementSolver();

      PlacementHub[] hubsToFilter = null;
      if (placementsToFilter != null) {
         hubsToFilter = PbmUtil.moRefToPlacementHub(placementsToFilter);
      }

      HashMap<String, CompatibilityResult> hubCompatibilityResults =
            new HashMap<String, CompatibilityResult>();
      CompatibilityResult[] compatibilityResults;
      // A set, so a datastore reported with replication groups under several profiles appears
      // once.
      Set<ManagedObjectReference> datastoresWithReplicationGroups = new HashSet<ManagedObjectReference>();
      for (int profileIndex = 0; profileIndex < profiles.length; profileIndex++) {
         // The feature check picks the path for each profile: checkRequirements with detailed
         // results, or queryMatchingHub, which returns only the matching hubs and records no
         // per-hub results.
         if (pbmService.isFeatureSupported("dataService")) {
            CapabilityProfileRequirement requirement = new CapabilityProfileRequirement();
            requirement.profileId = profiles[profileIndex];
            compatibilityResults =
                  solver.checkRequirements(hubsToFilter, null, new Requirement[] { requirement });

            // A null answer stops the loop with no hubs left, so the result holds no matching
            // storage.
            if (compatibilityResults == null) {
               _logger.error("PlacementSolver.checkRequirements() returned null result!");
               hubsToFilter = null;
               break;
            }

            for (CompatibilityResult compatResult : compatibilityResults) {
               if (compatResult.matchingResources == null || compatResult.matchingResources.length <= 0) {
                  continue;
               }
               for (MatchingResources matchingResource : compatResult.matchingResources) {
                  if (matchingResource instanceof MatchingReplicationResources) {
                     ReplicationGroupId[] replicationGroup = ((MatchingReplicationResources) matchingResource).replicationGroup;
                     // One non-empty replication group is enough to record the hub; the break only
                     // leaves the inner loop over matching resources.
                     if (replicationGroup != null && replicationGroup.length >= 1) {
                        datastoresWithReplicationGroups.add(PbmUtil.placementHubToMoRef(compatResult.hub, vcServiceGuid));
                        break;
                     }
                  }
               }
            }

            ArrayList<PlacementHub> compatibleHubs = new ArrayList<PlacementHub>();
            for (CompatibilityResult compResult : compatibilityResults) {
               String hubId = compResult.hub.hubId;
               if (!PbmUtil.isResultCompatible(compResult)) {
                  // An incompatible result replaces any earlier entry for the hub, and the hub
                  // drops out of the next pass.
                  hubCompatibilityResults.put(hubId, compResult);
                  continue;
               }

               CompatibilityResult hubResult =
                     PbmUtil.mergeCompatibilityResults(compResult, hubCompatibilityResults.get(hubId));
               if (hubResult != null) {
                  compatibleHubs.add(compResult.hub);
                  hubCompatibilityResults.put(hubId, hubResult);
               } else {
                  hubCompatibilityResults.remove(hubId);
               }
            }

            // Example: hubs [ds-1, ds-2, ds-3] with profiles [P1, P2]. P1 rejects ds-3, leaving
            // [ds-1, ds-2]. P2 rejects ds-2, leaving [ds-1]. The map keeps the merged ds-1 result
            // and the rejections for ds-2 and ds-3.
            hubsToFilter = compatibleHubs.toArray(new PlacementHub[compatibleHubs.size()]);
         } else {
            hubsToFilter = solver.queryMatchingHub(hubsToFilter, profiles[profileIndex]);
         }
         if (hubsToFilter == null || hubsToFilter.length == 0) {
            break;
         }
      }

      // Set even when no per-hub results exist, so the caller always gets an array here.
      result.datastoresWithReplicationGroupsRefs = datastoresWithReplicationGroups.toArray(new ManagedObjectReference[0]);

      ManagedObjectReference[] matchingStorage = PbmUtil.placementHubToMoRef(hubsToFilter, vcServiceGuid);
      // The surviving hubs are split by MoRef type, into datastores and storage pods.
      result.datastoreRefs =
            ManagedUtil.filterMoRefByType(matchingStorage, "Datastore");
      result.storagePodsRefs =
            ManagedUtil.filterMoRefByType(matchingStorage, "StoragePod");
      // Compatibility results and replication group infos are set only when the data-service path
      // recorded per-hub results; otherwise both fields stay unset.
      if (!hubCompatibilityResults.isEmpty()) {
         result.compatibilityResults =
               hubCompatibilityResults.values().toArray(
                     new CompatibilityResult[hubCompatibilityResults.size()]);
         HashMap<String, ReplicationGroupId> rgIds = new HashMap<String, ReplicationGroupId>();
         for(CompatibilityResult compResult: hubCompatibilityResults.values()) {
            PbmUtil.extractReplicationGroupIds(compResult, rgIds);
         }
         result.replicationGroupInfo = PbmUtil.getReplicationGroupInfos(rgIds.values(), ManagedUtil.buildVcMoRef(vcServiceGuid),
               _queryExecutor, _querySpecBuilder);
      }
   }

   /**
    * Returns the first rollup compliance result for the single VM, or null when none comes back.
    */
   @type("VirtualMachine")
   public RollupComplianceResult getVmStorageRollupComplianceResult(
         ManagedObjectReference vm) throws Exception {
      try {
         PbmService service =
               PbmSessionUtil.getService(vm.getServerGuid(), _pbmServiceFactory);
         return getRollupComplianceResultInternal(service, vm);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   @type("VirtualMachine")
   public VmRollupComplianceSummayData getVmRollupComplianceSummay(
         ManagedObjectReference vm) throws Exception {
      return PbmUtil.getVmRollupComplianceSummay(vm, false, _pbmServiceFactory);
   }

   /**
    * Returns null when VcServiceUtil.isVc61OrLater is false for the server. Any failure while
    * getting the features is logged and also yields null, so callers cannot tell an error apart
    * from an unsupported server.
    */
   @type("Folder,VirtualMachine")
   public String[] getSpbmSupportedFeatures(ManagedObjectReference moRef) throws Exception {
      if (!VcServiceUtil.isVc61OrLater(moRef.getServerGuid())) {
         return null;
      }

      try {
         PbmService service =
               PbmSessionUtil.getService(moRef.getServerGuid(), _pbmServiceFactory);
         return service.getSupportedFeatures();
      } catch (Exception ex) {
         _logger.error("Failed to retrieve list of supported SPBM features.", ex);
      }
      return null;
   }

   /**
    * True only when the datastore type, ignoring case, equals one of the two type constants. A
    * missing type or any exception, which is logged, gives false, so this method never throws.
    */
   @type("Datastore")
   public boolean getIsDrpSupported(ManagedObjectReference dsRef) {
      try {
         String datastoreType =
               (String) _queryExecutor.getProperty(dsRef, DATASTORE_TYPE_PROPERTY);
         if (datastoreType != null) {
            datastoreType = datastoreType.toLowerCase();
         }

         // if the datastore is vVol or vSan then we can configure DRP on it
         if (VVOL_TYPE_LOWER.equals(datastoreType) || VSAN_TYPE_LOWER.equals(datastoreType)) {
            return true;
         }
      } catch (Exception ex) {
         _logger.error("Error in getIsDrpSupported. ", ex);
      }
      return false;
   }

   /**
    * Accepts either a managed object reference or a profile URI just to find the server guid; any
    * other object type returns null before any service lookup.
    */
   @type("Folder,Datastore,ClusterComputeResource,VirtualMachine,PbmRequirementStorageProfile,PbmDataServiceStorageProfile")
   public NamespaceCapabilityMetadata[] getNamespaceCapabilityMetadata(Object objectRef,
         ResourceType resourceType) throws Exception {
      String vcServiceGuid;
      if (objectRef instanceof ManagedObjectReference) {
         vcServiceGuid = ((ManagedObjectReference) objectRef).getServerGuid();
      } else if (objectRef instanceof URI) {
         vcServiceGuid = ManagedUtil.getVcGuid((URI) objectRef);
      } else {
         return null;
      }
      PbmService service =
            PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
      return MetadataUtil.getLocalizedNamespaceCapabilityMetadata(service,
            resourceType, vcServiceGuid);
   }

   /**
    * The capability profiles are loaded first, outside the try, through getCapabilityProfiles,
    * which maps its own failures to method faults. Their space statistics are then queried in one
    * call. Stats are matched back to profiles by uniqueId; stats with no match are dropped. A null
    * stats answer returns null.
    */
   @type("Datastore")
   public CapacityPerCapabilityProfileData[] getCapacityPerCapabilityProfileStats(ManagedObjectReference datastoreRef)
         throws Exception {
      Profile[] capabilityProfiles = getCapabilityProfiles(datastoreRef);
      if (capabilityProfiles == null || capabilityProfiles.length == 0) {
         return null;
      }

      try {
         String vcServiceGuid = datastoreRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

         Map<String, Profile> profileMap = new HashMap<String, Profile>();
         ProfileId[] capabilityProfileIds = new ProfileId[capabilityProfiles.length];
         for (int i = 0; i < capabilityProfileIds.length; i++) {
            capabilityProfileIds[i] = capabilityProfiles[i].profileId;
            // Keyed by the uniqueId string because each statistics entry identifies its profile by
            // that string.
            profileMap.put(capabilityProfiles[i].profileId.uniqueId, capabilityProfiles[i]);
         }

         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<DatastoreSpaceStatistics[]> future =
               new BlockingFuture<DatastoreSpaceStatistics[]>();

         profileManager.querySpaceStatsForStorageContainer(ManagedUtil.managedObjectRefToServerObjectRef(datastoreRef),
            capabilityProfileIds, future);

         DatastoreSpaceStatistics[] datastoreStats = future.get();
         if (datastoreStats == null) {
            return null;
         }

         ArrayList<CapacityPerCapabilityProfileData> result =
               new ArrayList<CapacityPerCapabilityProfileData>();

         for (DatastoreSpaceStatistics stats : datastoreStats) {
            CapacityPerCapabilityProfileData resultItem = createCapacityPerCapabilityProfileData(stats, profileMap);
            if (resultItem != null) {
               result.add(resultItem);
            }
         }

         return result.toArray(new CapacityPerCapabilityProfileData[result.size()]);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve capacity stats for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve capacity stats for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Returns null when the stats or map are missing or the profile is unknown; the caller skips
    * such entries. Example: 512 MB of free space becomes 512 * 1,048,576 = 536,870,912 bytes.
    */
   private CapacityPerCapabilityProfileData createCapacityPerCapabilityProfileData(DatastoreSpaceStatistics stats,
         Map<String, Profile> profileMap) {
      if (stats == null || profileMap == null) {
         return null;
      }

      Profile profile = profileMap.get(stats.profileId);
      if (profile == null) {
         return null;
      }

      CapacityPerCapabilityProfileData result = new CapacityPerCapabilityProfileData();
      result.profileName = profile.name;
      result.freeSpace = stats.physicalFreeInMB * MB_TO_BYTES;
      result.usedSpace = stats.physicalUsedInMB * MB_TO_BYTES;
      return result;

   }

   /**
    * Wraps the single VM in an array for PbmUtil and returns element 0, or null when nothing comes
    * back.
    */
   private RollupComplianceResult getRollupComplianceResultInternal(PbmService service,
         ManagedObjectReference vm) throws Exception {
      RollupComplianceResult[] complianceResults =
            PbmUtil.getRollupComplianceResult(service, new ManagedObjectReference[] { vm });
      if (complianceResults != null && complianceResults.length != 0) {
         return complianceResults[0];
      }

      return null;
   }

   /**
    * Linear scan that compares the owning VM with equals and diskKey with ==, returning the first
    * match from the set or null. Each call costs time in proportion to the set's size.
    */
   private static VirtualMachineDisk getVirtualMachineDisk(VirtualMachineDisk vmDisk,
         HashSet<VirtualMachineDisk> associatedDisksSet) {
      for (VirtualMachineDisk disk : associatedDisksSet) {
         if (disk.virtualMachine.equals(vmDisk.virtualMachine) &&
             disk.diskKey == vmDisk.diskKey) {
            return disk;
         }
      }

      return null;
   }
}
