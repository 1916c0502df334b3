/*
 * Exposes storage policy (PBM) data as properties that the data service can ask for. Each public
 * method tagged with @type answers one property for the listed resource types. Most methods find
 * the vCenter GUID from a profile URI or a managed object reference, get a PbmService through
 * PbmSessionUtil, start an asynchronous PBM call and then block on BlockingFuture.get() for the
 * result. Compatible-storage lookups go through the PlacementSolver, and filterPlacements narrows
 * the candidate hubs one profile at a time. The SPBM enablement data walks datacenters, then
 * compute resources, then hosts through the injected DataService. The only shared state is the two
 * final collaborators set in the constructor.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.data.CompatibleStorageData;
import com.vmware.vsphere.client.pbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.pbm.data.ProfileComplianceSummaryData;
import com.vmware.vsphere.client.pbm.data.ProfileVmComplianceData;
import com.vmware.vsphere.client.pbm.data.SpbmLicenseBaseData;
import com.vmware.vsphere.client.pbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.pbm.spec.CompatibleStorageQuerySpec;
import com.vmware.vsphere.client.pbm.util.ManagedUtil;
import com.vmware.vsphere.client.pbm.util.MetadataUtil;
import com.vmware.vsphere.client.pbm.util.PbmLocalizationUtil;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.pbm.util.PbmUtil;
import com.vmware.vsphere.client.pbm.util.SpbmLicenseUtil;
import com.vmware.vsphere.client.pbm.util.VirtualMachineDisk;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PbmPropertyProvider provides properties from the PBM service.
 */
public class PbmPropertyProvider implements PropertyProviderBean {

   /**
    * Used by every PBM-backed method, through PbmSessionUtil.getService, to get the PbmService of
    * the vCenter that owns the requested object.
    */
   private final PbmServiceFactory _pbmServiceFactory;

   /**
    * Inventory query service. It reads datacenter, compute resource and host properties in
    * getEnableSpbmData, and it is also handed to the PbmUtil and SpbmLicenseUtil helpers.
    */
   private final DataService _dataService;

   //PbmService related constants
   private static final String VM_TYPE = ServerObjectRef.ObjectType.virtualMachine.toString();
   /**
    * These two object types are passed to queryAssociatedEntity, so profile association is checked
    * for whole VMs and, separately, for single virtual disks.
    */
   private static final String VIRTUAL_DISK_ID_TYPE = ServerObjectRef.ObjectType.virtualDiskId.toString();

   // Query service related constants
   private static final String NAME_PROP = "name";
   /**
    * Names used only by getEnableSpbmData. SPBM_ENABLED_PROP is a nested property path read from
    * each compute resource.
    */
   private static final String CHILDREN_DCS_RELATION = "childrenDCs";
   private static final String COMPUTE_RESOURCE_PROP = "computeResource";
   private static final String HOST_PROP = "host";
   private static final String SPBM_ENABLED_PROP = "configurationEx.spbmEnabled";

   private final static Log _logger =
         LogFactory.getLog(PbmPropertyProvider.class);

   /**
    * Only stores the collaborators. No PBM or query call is made until a property is requested.
    */
   public PbmPropertyProvider(PbmServiceFactory pbmServiceFactory, DataService dataService) {
      _pbmServiceFactory = pbmServiceFactory;
      _dataService = dataService;
   }

   /**
    * Get PbmRequirementStorageProfile.profileInUse
    *
    * @param profileUri
    * @return
    * @throws Exception
    */
   @type("PbmRequirementStorageProfile")
   public boolean getProfileInUse(URI profileUri) throws Exception {
      String vcGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService =
            PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      BlockingFuture<ServerObjectRef[]> blockingFuture =
            new BlockingFuture<ServerObjectRef[]>();

      // VMs are queried first. The blocking get() below waits for the server's answer before
      // anything else runs.
      pbmService.getProfileManager().queryAssociatedEntity(profileId, VM_TYPE, blockingFuture);

      ServerObjectRef[] vmRefs = blockingFuture.get();

      // Returns early, so the disk query is skipped when at least one VM uses the profile.
      if (!ArrayUtil.isNullOrEmpty(vmRefs)) {
         return true;
      }

      // A new future is made for the second call instead of reusing the one already completed for
      // the VM query.
      blockingFuture = new BlockingFuture<ServerObjectRef[]>();

      pbmService.getProfileManager().queryAssociatedEntity(profileId, VIRTUAL_DISK_ID_TYPE, blockingFuture);

      ServerObjectRef[] diskRefs = blockingFuture.get();

      // True only when some disk is associated. A null or empty answer gives false.
      return !ArrayUtil.isNullOrEmpty(diskRefs);
   }

   /**
    * Get VM entity compliance for a given storage profile
    * @param profileUri
    * @return
    * @throws Exception
    */
   @type("PbmRequirementStorageProfile")
   public ProfileComplianceSummaryData getProfileComplianceSummary(URI 
               profileUri) throws Exception {
      // This summary is returned with its counters untouched when the profile has neither
      // associated VMs nor associated disks.
      ProfileComplianceSummaryData summary = new ProfileComplianceSummaryData();
      String vcGuid = ManagedUtil.getVcGuid(profileUri);

      PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      BlockingFuture<ServerObjectRef[]> blockingFutureVM =
            new BlockingFuture<ServerObjectRef[]>();
      // The VM and disk association queries run one after the other, and each blocks until its
      // result arrives.
      pbmService.getProfileManager().queryAssociatedEntity(profileId, VM_TYPE, blockingFutureVM);
      ServerObjectRef[] associatedVmsServerObjectRef = blockingFutureVM.get();

      BlockingFuture<ServerObjectRef[]> blockingFutureVirtualDisk =
            new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId, VIRTUAL_DISK_ID_TYPE, blockingFutureVirtualDisk);
      ServerObjectRef[] associatedVirtualDisksServerObjectRef = blockingFutureVirtualDisk.get();

      boolean hasVMs = !ArrayUtil.isNullOrEmpty(associatedVmsServerObjectRef);
      boolean hasVirtualDisks = !ArrayUtil.isNullOrEmpty(associatedVirtualDisksServerObjectRef);

      if (!hasVMs && !hasVirtualDisks) {
         return summary;
      }

      ManagedObjectReference[] associatedVmsManagedObjectRef = null;
      // Holds every associated VM that has not yet been seen in a compliance result. Entries are
      // removed as results come in, and the VMs left at the end are recorded as unknown.
      HashSet<ManagedObjectReference> associatedVmsManagedObjectRefHS = new HashSet<ManagedObjectReference>();
      if (hasVMs) {
         associatedVmsManagedObjectRef = new ManagedObjectReference[associatedVmsServerObjectRef.length];
         for(int i = 0 ; i < associatedVmsManagedObjectRef.length;i++){
            // Each ref is converted with the same vcGuid later used for compliance results, so
            // refs from both sources can be compared in the set and in the map.
            ManagedObjectReference mo = ManagedUtil.serverObjectRefToManagedObjectRef(associatedVmsServerObjectRef[i], vcGuid);
            associatedVmsManagedObjectRef[i]=mo;
            associatedVmsManagedObjectRefHS.add(mo);
         }
      }

      VirtualMachineDisk[] associatedVirtualDisks = null;
      // The disk counterpart of the VM set. Disks left in it after the results loop are recorded
      // as unknown against their VM.
      HashSet<VirtualMachineDisk> associatedVirtualDisksHS = new HashSet<VirtualMachineDisk>();
      if (hasVirtualDisks) {
         associatedVirtualDisks = new VirtualMachineDisk[associatedVirtualDisksServerObjectRef.length];
         for(int i = 0 ; i < associatedVirtualDisks.length;i++){
            VirtualMachineDisk vmd = PbmUtil.serverObjectReferenceToVirtualMachineDisk(associatedVirtualDisksServerObjectRef[i], vcGuid);
            associatedVirtualDisks[i]=vmd;
            associatedVirtualDisksHS.add(vmd);
         }
      }

      ComplianceManager complianceManager = pbmService.getComplianceManager();

      // This future is only used when VMs exist. Otherwise vmsComplianceResult stays null and the
      // VM results loop is skipped.
      BlockingFuture<ComplianceResult[]> blockingFutureVmsCompliance =
            new BlockingFuture<ComplianceResult[]>();
      ComplianceResult[] vmsComplianceResult = null;
      if (hasVMs) {
         complianceManager.fetchComplianceResult(associatedVmsServerObjectRef, profileId, blockingFutureVmsCompliance);
         vmsComplianceResult = blockingFutureVmsCompliance.get();
      }

      ComplianceResult[] disksComplianceResult = null;
      if (hasVirtualDisks) {
         BlockingFuture<ComplianceResult[]> blockingFutureDisksCompliance =
               new BlockingFuture<ComplianceResult[]>();
         complianceManager.fetchComplianceResult(associatedVirtualDisksServerObjectRef, profileId, blockingFutureDisksCompliance);
         disksComplianceResult = blockingFutureDisksCompliance.get();
      }

      // Keyed by VM. Both VM results and disk results are folded in here by
      // PbmUtil.parseComplianceData, so a VM with several results still produces one entry. How
      // the results for one VM combine is decided by that helper.
      HashMap<ManagedObjectReference, Boolean> vmsCompliance =
            new HashMap<ManagedObjectReference, Boolean>();

      if (!ArrayUtil.isNullOrEmpty(vmsComplianceResult)) {
         for (ComplianceResult complianceResult: vmsComplianceResult) {
            ManagedObjectReference vmManagedObjectRef =
                  ManagedUtil.serverObjectRefToManagedObjectRef(complianceResult.entity, vcGuid);
            // Marks this VM as answered, so it is not later counted as unknown.
            associatedVmsManagedObjectRefHS.remove(vmManagedObjectRef);

            PbmUtil.parseComplianceData(complianceResult.complianceStatus, 
                  complianceResult.mismatch, vmManagedObjectRef, 
                  vmsCompliance);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(disksComplianceResult)) {
         for (ComplianceResult complianceResult: disksComplianceResult) {
            VirtualMachineDisk disk = PbmUtil.serverObjectReferenceToVirtualMachineDisk(complianceResult.entity, vcGuid);
            // The disk built from the result is matched to the associated disk by VM and disk key,
            // not by a set lookup.
            VirtualMachineDisk fullvirtualDisk = getVirtualMachineDisk(disk, associatedVirtualDisksHS);
            
            if (fullvirtualDisk != null) {
               // Removing the set's own instance marks this disk as answered. If no match is
               // found, nothing is removed.
               associatedVirtualDisksHS.remove(fullvirtualDisk);
            }
            
            // Disk compliance is recorded against the owning VM, not the disk, so the summary
            // counts VMs.
            PbmUtil.parseComplianceData(complianceResult.complianceStatus, 
                  complianceResult.mismatch, disk.virtualMachine, 
                  vmsCompliance);
         }
      }

      // VMs that got no compliance result are recorded with status unknown and no mismatch.
      for (ManagedObjectReference vmManagedObjectRef: associatedVmsManagedObjectRefHS) {
         PbmUtil.parseComplianceData(ComplianceResult.ComplianceStatus.unknown.toString(), Boolean.FALSE, vmManagedObjectRef, 
               vmsCompliance);
      }
      
      // Disks that got no result are also recorded as unknown against their owning VM.
      for (VirtualMachineDisk virtualDisk: associatedVirtualDisksHS) {
         PbmUtil.parseComplianceData(ComplianceResult.ComplianceStatus.unknown.toString(), Boolean.FALSE, virtualDisk.virtualMachine, 
               vmsCompliance);
      }

      // A null value counts as unknown, true as compliant and false as non-compliant. Example:
      // values true, false and null give one compliant, one non-compliant and one unknown.
      for (Boolean complianceStatus: vmsCompliance.values()) {
         if (complianceStatus == null) {
            summary.unknownComplianceEntitiesCount++;
         } else if (complianceStatus) {
            summary.compliantEntitiesCount++;
         } else {
            summary.nonCompliantEntitiesCount++;
         }
      }

      return summary;
   }


   /**
    * Delegates the whole computation to PbmUtil. Only ExecutionException is handled here, and it
    * is logged first.
    */
   @type("PbmRequirementStorageProfile")
   public ProfileVmComplianceData[] getProfileComplianceData(URI profileUri) throws Exception {
      try {
         return PbmUtil.getProfileComplianceData(profileUri, _pbmServiceFactory, _dataService, false);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve ProfileComplianceData:", ex);

         // The cause decides the outcome. An UnexpectedStatusCodeException is turned into a method
         // fault, and any other cause rethrows the original ExecutionException unchanged.
         Throwable throwable = (Throwable) ex.getCause();
         if (throwable instanceof UnexpectedStatusCodeException) {
            throw PbmUtil.getMethodFault(ex);
         } else {
            throw ex;
         }
      }
   }

   @type("Folder")
   public SpbmLicenseBaseData[] getEnableSpbmData(ManagedObjectReference moRef)
         throws Exception {
      // A null folder gives an empty array, not null. The same holds for the other early exits in
      // this method.
      if (moRef == null) {
         return new SpbmLicenseBaseData[0];
      }

      // Get the DCs
      PropertyValue[] changesDCs =
            QueryUtil.getPropertiesForRelatedObjects(_dataService, moRef, CHILDREN_DCS_RELATION,
                  "Datacenter", new String[] { NAME_PROP, COMPUTE_RESOURCE_PROP });

      // The related-object query returns one PropertyValue per requested property per child
      // datacenter, so each datacenter shows up in up to two entries.
      if (changesDCs == null) {
         return new SpbmLicenseBaseData[0];
      }

      // Map from dc mo ref to [dc name, compute resources]
      HashMap<String, Object[]> dcProperties = new HashMap<String, Object[]>();
      // Data per DC, filled by SpbmLicenseUtil
      HashMap<String, SpbmLicenseBaseData> dataPerDC = new HashMap<String, SpbmLicenseBaseData>();
      // Compute resources from all datacenters are collected here, so their properties can be read
      // in one batched query.
      List<Object> computeResources = new ArrayList<Object>();

      for (PropertyValue value : changesDCs) {
         // Entries are grouped by the datacenter's moRef value. Slot 0 holds the name and slot 1
         // holds the compute resources.
         String key = ((ManagedObjectReference) value.resourceObject).getValue();

         Object[] valuesForDC = dcProperties.get(key);
         if (valuesForDC == null) {
            valuesForDC = new Object[2];
            dcProperties.put(key, valuesForDC);
         }

         // Only two properties were requested, so anything that is not the name is treated as the
         // compute resource array.
         if (value.propertyName.equals(NAME_PROP)) {
            valuesForDC[0] = value.value;
         } else {
            // get the compute resources objects.
            valuesForDC[1] = value.value;
         }

         // A datacenter is processed once both slots are filled, whichever entry comes second.
         // Example: name "dc-a" arrives and fills slot 0, then its compute resources fill slot 1
         // and trigger processing. A datacenter whose compute resource value stays null is never
         // processed.
         if (valuesForDC[0] != null && valuesForDC[1] != null) {
            // Now we can fill the data for the DC
            String dcName = (String) valuesForDC[0];
            Object[] resources = (Object[]) valuesForDC[1];

            computeResources.addAll(Arrays.asList(resources));
            // The helper returns the map, and the result is assigned back.
            dataPerDC = SpbmLicenseUtil.fillMapWithDataPerDc(dcName, resources, dataPerDC);
         }
      }

      // With no compute resources there is nothing to check, and the second query is skipped.
      if (computeResources.size() == 0) {
         return new SpbmLicenseBaseData[0];
      }

      // One batched query reads name, hosts and the SPBM flag for every collected compute
      // resource.
      PropertyValue[] changesCCRs =
            QueryUtil.getProperties(_dataService, computeResources.toArray(
                  new Object[computeResources.size()]), new String[] {
                  NAME_PROP, HOST_PROP, SPBM_ENABLED_PROP });

      ArrayList<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
      if (changesCCRs == null) {
         return new SpbmLicenseBaseData[0];
      }

      // Each compute resource gets three slots: name, host array and SPBM flag. There is no
      // completeness check here, so a slot whose property was not returned stays null.
      HashMap<String, Object[]> ccrProperties = new HashMap<String, Object[]>();
      for (PropertyValue value : changesCCRs) {
         String key = ((ManagedObjectReference) value.resourceObject).getValue();

         Object[] valuesForCCR = ccrProperties.get(key);
         if (valuesForCCR == null) {
            valuesForCCR = new Object[3];
            ccrProperties.put(key, valuesForCCR);
         }

         if (value.propertyName.equals(NAME_PROP)) {
            valuesForCCR[0] = (String) value.value;
         } else if (value.propertyName.equals(HOST_PROP)) {
            ManagedObjectReference[] valuesHost = (ManagedObjectReference[]) value.value;
            valuesForCCR[1] = valuesHost;
            // Hosts from all compute resources go into one list for a single host lookup.
            hosts.addAll(Arrays.asList(valuesHost));
         } else if (value.propertyName.equals(SPBM_ENABLED_PROP)) {
            valuesForCCR[2] = (Boolean) value.value;
         }
      }

      // Get the data for the hosts
      HashMap<String, Object[]> spbmLicenseInfoPerHost = new HashMap<String, Object[]>();
      // When no hosts were found, the host lookup is skipped and an empty map is passed on.
      if (hosts.size() > 0) {
         spbmLicenseInfoPerHost = SpbmLicenseUtil.getConnectionStateAndSpbmLicenseInfoForHosts(_dataService, hosts);
      }

      // Per-datacenter data, per-compute-resource properties and per-host license information are
      // combined by SpbmLicenseUtil into the returned array.
      return SpbmLicenseUtil.buildSpbmLicenseData(dataPerDC, ccrProperties, spbmLicenseInfoPerHost);
   }

   /**
    * Get compatible storage for a storage profile
    *
    * @param profileUri
    * @return
    * @throws Exception
    */
   @type("PbmRequirementStorageProfile")
   public CompatibleStorageData getPbmCompatibleStorageForProfile(URI profileUri) throws Exception {
      CompatibleStorageData storages = new CompatibleStorageData();

      try {
         String vcServerGuid = ManagedUtil.getVcGuid(profileUri);
         // A vCenter moRef is built from the GUID, and its server GUID is then used to find the
         // PBM service.
         ManagedObjectReference vcRef = ManagedUtil.buildVcMoRef(vcServerGuid);
         ProfileId[] profileIds = new ProfileId[1];
         profileIds[0] = ManagedUtil.uriToProfileId(profileUri);
         PbmService pbmService = PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);
         PlacementSolver placementSolver = (PlacementSolver) pbmService.getManagedObject(pbmService.getServiceInstanceContent()
               .getPlacementSolver());

         // Passing null input leaves the hub list null, so the first placement query gets no
         // candidate list to restrict it.
         ManagedObjectReference[] compatibleStorage = filterPlacements(null, placementSolver,
               profileIds, vcServerGuid);

         // The placement result is split by type. Refs that are neither Datastore nor StoragePod
         // are left out of both arrays.
         storages.datastoreRefs = ManagedUtil.filterMoRefByType(compatibleStorage, "Datastore");
         storages.storagePodsRefs = ManagedUtil.filterMoRefByType(compatibleStorage, "StoragePod");
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }

      return storages;
   }

   /**
    * Get compatible storage for a capability profile create spec
    *
    * @param createSpec
    * @return
    * @throws Exception
    */
   @type("Folder")
   public CompatibleStorageData getPbmCompatibleStorageForCreateSpec(ManagedObjectReference vcRef,
         CapabilityBasedProfileCreateSpec createSpec) throws Exception {
      CompatibleStorageData storages = new CompatibleStorageData();

      try {
         PbmService pbmService = PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);

         // Only sub-profile constraints are adjusted. This happens before the placement query,
         // because the spec is sent to the solver as it is after this point.
         Object constraints = createSpec.constraints;

         if (constraints instanceof SubProfileCapabilityConstraints) {
            // This is possible in PBM API, so update their values
            MetadataUtil.updateValueTypesInSubProfiles(
                  ((SubProfileCapabilityConstraints) constraints).subProfiles,
                  pbmService,
                  createSpec.resourceType);
         }

         PlacementSolver placementSolver = (PlacementSolver) pbmService.getManagedObject(pbmService.getServiceInstanceContent()
               .getPlacementSolver());

         // The spec is matched directly by the solver. No stored profile id is involved.
         ManagedObjectReference[] compatibleStorage = queryMatchingStorageByCreateSpec(placementSolver,
               createSpec, vcRef.getServerGuid());

         storages.datastoreRefs = ManagedUtil.filterMoRefByType(compatibleStorage, "Datastore");
         storages.storagePodsRefs = ManagedUtil.filterMoRefByType(compatibleStorage, "StoragePod");
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }

      return storages;
   }

   /**
    * Get compatible storage for a Virtual Machine and profile or collection of VMs(their profile is used)
    *
    * @param vcRef Folder to check compatibility with
    * @param querySpec query used to get the compatible storage
    * @return
    * @throws Exception
    */
   @type("Folder")
   public CompatibleStorageData getPbmCompatibleStorage(ManagedObjectReference vcRef,
         CompatibleStorageQuerySpec querySpec) throws Exception {
      CompatibleStorageData storages = new CompatibleStorageData();

      try {
         // When there is no storage to check, an empty result is returned before any service
         // lookup.
         if ((querySpec.datastoreRefs == null || querySpec.datastoreRefs.length == 0)
               && (querySpec.storagePodsRefs == null || querySpec.storagePodsRefs.length == 0)) {
            return storages;
         }

         String vcServerGuid = vcRef.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcServerGuid, _pbmServiceFactory);
         ProfileId[] profileIds = null;

         // An explicit profile in the spec takes precedence. Otherwise the profiles come from the
         // rollup compliance of the given VMs.
         if (querySpec.profile != null) {
            profileIds = new ProfileId[1];
            profileIds[0] = querySpec.profile.profileId;
         } else {
            // Get the profile that has to be applied on the VM
            profileIds = getProfileIdsForVMs(querySpec.vmRefs, pbmService);
         }

         // If VM is not associated with any profile, return all storages
         if (ArrayUtil.isNullOrEmpty(profileIds)) {
            // With no profile to apply, all supplied candidates are returned without filtering.
            storages.datastoreRefs = querySpec.datastoreRefs;
            storages.storagePodsRefs = querySpec.storagePodsRefs;
            return storages;
         }

         ManagedObjectReference[] moRefs = null;
         // Datastores and pods are merged into one candidate list. Example: two datastores and one
         // pod give a three-element array with the datastores at indexes 0 and 1 and the pod at
         // index 2. When only one kind is present, its array is used as it is.
         if (querySpec.datastoreRefs != null && querySpec.datastoreRefs.length != 0) {
            if (querySpec.storagePodsRefs != null && querySpec.storagePodsRefs.length != 0) {
               // We have something to check compatibility with
               moRefs = new ManagedObjectReference[querySpec.datastoreRefs.length
                     + querySpec.storagePodsRefs.length];
               System.arraycopy(querySpec.datastoreRefs, 0, moRefs, 0, querySpec.datastoreRefs.length);
               System.arraycopy(querySpec.storagePodsRefs, 0, moRefs,
                     querySpec.datastoreRefs.length, querySpec.storagePodsRefs.length);
            } else {
               // we have only Datastores in querySpec
               moRefs = querySpec.datastoreRefs;
            }
         } else {
            // we have only StoragePods in querySpec
            moRefs = querySpec.storagePodsRefs;
         }

         // If we end up here, we are sure that querySpec contains storages
         PlacementSolver placementSolver = (PlacementSolver) pbmService.getManagedObject(pbmService.getServiceInstanceContent()
               .getPlacementSolver());

         // The candidates are narrowed by every profile, then split back into datastores and pods.
         ManagedObjectReference[] compatibleStorageRefs = filterPlacements(moRefs, placementSolver, profileIds, vcServerGuid);
         storages.datastoreRefs = ManagedUtil.filterMoRefByType(compatibleStorageRefs, "Datastore");
         storages.storagePodsRefs = ManagedUtil.filterMoRefByType(compatibleStorageRefs, "StoragePod");

      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve compatible storage: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }

      return storages;
   }

   /**
    * Get VM storage profiles for a datastore
    *
    * @param datastoreRef
    * @return
    * @throws Exception
    */
   @type("Datastore")
   public Profile[] getDefaultProfiles(ManagedObjectReference datastoreRef) throws Exception {
      // True selects the default-capability query for the datastore.
      return getDatastoreProfiles(datastoreRef, true);
   }

   /**
    * Get VM storage capability profiles for a datastore
    *
    * @param datastoreRef
    * @return
    * @throws Exception
    */
   @type("Datastore")
   public Profile[] getCapabilityProfiles(ManagedObjectReference datastoreRef)
         throws Exception {
      // False selects the profiles associated with the datastore.
      return getDatastoreProfiles(datastoreRef, false);
   }

   /**
    * Two round trips: first the profile ids, then their full content. Returns null, not an empty
    * array, when no ids are found.
    */
   private Profile[] getDatastoreProfiles(ManagedObjectReference datastoreRef, boolean getDefaultProfiles) throws Exception {
      try {
         PbmService pbmService = PbmSessionUtil.getService(datastoreRef.getServerGuid(), _pbmServiceFactory);
         ServerObjectRef serverObjectRef = ManagedUtil.managedObjectRefToServerObjectRef(datastoreRef);

         BlockingFuture<ProfileId[]> blockingFuture =
               new BlockingFuture<ProfileId[]>();

         if (getDefaultProfiles) {
            // The second argument is passed as null. Only the datastore reference narrows this
            // query.
            pbmService.getProfileManager().queryDefaultCapabilityValues(serverObjectRef, null, blockingFuture);
         } else {
            pbmService.getProfileManager().queryAssociatedProfile(serverObjectRef, blockingFuture);
         }

         ProfileId[] profileIds= blockingFuture.get();

         if (ArrayUtil.isNullOrEmpty(profileIds)) {
            return null;
         }

         // Get VM policies content
         BlockingFuture<Profile[]> contentBlockingF =
               new BlockingFuture<Profile[]>();
         // Fetches the profile bodies for all ids in one call.
         pbmService.getProfileManager().retrieveContent(profileIds, contentBlockingF);

         Profile[] profiles = contentBlockingF.get();
         return profiles;
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve profiles for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve profiles for the datastore: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * The VMs' rollup compliance is fetched, and the profile ids are taken from it by PbmUtil.
    */
   private ProfileId[] getProfileIdsForVMs(ManagedObjectReference[] vmRefs,
         PbmService pbmService) throws Exception {
      RollupComplianceResult[] compResults = PbmUtil.getRollupComplianceResult(pbmService, vmRefs);
      return PbmUtil.getProfileIdsFromRollupCompliance(compResults);
   }

   /**
    * Chains placement queries. The hubs matched by one profile become the candidates for the next,
    * so the result matches every profile. Example: input ds1, ds2, ds3; profile A matches ds1 and
    * ds2; profile B, given ds1 and ds2, matches ds2; the result is ds2. profileIds must not be
    * null, because its length is read; the callers pass either one id or a checked, non-empty
    * array.
    */
   private ManagedObjectReference[] filterPlacements(ManagedObjectReference[] input,
         PlacementSolver placementSolver, ProfileId[] profileIds, String vcServerGuid) throws Exception {
      PlacementHub[] placementHubs = null;

      // Restrict the search to the given storage, if any
      if (input != null) {
         placementHubs = PbmUtil.moRefToPlacementHub(input);
      }

      // Each profile narrows down the hubs matched by the previous one
      for (int i = 0; i < profileIds.length; i++) {
         BlockingFuture<PlacementHub[]> blockingFuture =
               new BlockingFuture<PlacementHub[]>();
         placementSolver.queryMatchingHub(placementHubs, profileIds[i], blockingFuture);
         placementHubs = blockingFuture.get();

         // If there are no available MO-s for the specified profile, exit
         if (placementHubs == null || placementHubs.length == 0) {
            // Stops as soon as a profile matches nothing. The null or empty hubs are then passed
            // to the conversion below.
            break;
         }
      }

      // Now process the input and pack it into the result
      return PbmUtil.placementHubToMoRef(placementHubs, vcServerGuid);
   }

   /**
    * A single placement query with null hubs and the create spec. The matched hubs are turned into
    * refs for the given vCenter.
    */
   private ManagedObjectReference[] queryMatchingStorageByCreateSpec(PlacementSolver placementSolver,
         CapabilityBasedProfileCreateSpec createSpec, String vcServerGuid) throws Exception {
      BlockingFuture<PlacementHub[]> blockingFuture =
            new BlockingFuture<PlacementHub[]>();
      placementSolver.queryMatchingHubWithSpec(null, createSpec, blockingFuture);

      PlacementHub[] placementHubs = blockingFuture.get();

      // Now process the input and pack it into the result
      return PbmUtil.placementHubToMoRef(placementHubs, vcServerGuid);
   }

   @type("VirtualMachine")
   public RollupComplianceResult getVmStorageRollupComplianceResult(ManagedObjectReference vmRef)
         throws Exception {
      try {
         // The PBM service is chosen by the VM's server GUID.
         PbmService pbmService = PbmSessionUtil.getService(vmRef.getServerGuid(), _pbmServiceFactory);

         return getRollupComplianceResultInternal(pbmService, vmRef);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   @type("VirtualMachine")
   public VmRollupComplianceSummayData getVmRollupComplianceSummay(ManagedObjectReference vmRef)
         throws Exception {
      // Delegates to PbmUtil, passing false for its flag.
      return PbmUtil.getVmRollupComplianceSummay(vmRef, false, _pbmServiceFactory);
   }

   @type("VirtualMachine")
   public boolean getIsSpbmSupportedForVc(ManagedObjectReference vmRef)
         throws Exception {
     // Support is decided only by the version check of the VM's vCenter. No PBM call is made.
     String vcGuid = vmRef.getServerGuid();

     return VcServiceUtil.isOPVcOrLater(vcGuid);
   }

   @type("Folder,Datastore,ClusterComputeResource,VirtualMachine,PbmRequirementStorageProfile")
   public NamespaceCapabilityMetadata[] getNamespaceCapabilityMetadata(Object serverId,
         ResourceType resourceType) throws Exception {

      // serverId may be a managed object reference or a URI. Any other type, including null, makes
      // the method return null.
      String vcGuid = null;

      if (serverId instanceof ManagedObjectReference) {
         vcGuid = ((ManagedObjectReference) serverId).getServerGuid();
      } else if (serverId instanceof URI) {
         vcGuid = ManagedUtil.getVcGuid((URI) serverId);
      } else {
         // Invalid data
         return null;
      }

      PbmService pbmService =
            PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

      // Metadata is fetched from PBM for the given resource type, then handed to
      // PbmLocalizationUtil with the VIM service of the same vCenter before being returned.
      NamespaceCapabilityMetadata[] namespaces =
              MetadataUtil.getNamespaceCapabilityMetadata(pbmService, resourceType);

      // localize
      PbmLocalizationUtil.localizeNamespaceCapabilityMetadata(namespaces, VimSessionUtil.getService(vcGuid));

      return namespaces;
   }

   /**
    * Wraps one VM in an array for the batch helper. Returns the first result, or null when there
    * is none.
    */
   private RollupComplianceResult getRollupComplianceResultInternal(PbmService pbmService,
         ManagedObjectReference vmRef) throws Exception {
      RollupComplianceResult[] vmRollupComplianceResult =
            PbmUtil.getRollupComplianceResult(pbmService, new ManagedObjectReference[] { vmRef });

      RollupComplianceResult result = null;
      if (vmRollupComplianceResult != null && vmRollupComplianceResult.length != 0) {
         result = vmRollupComplianceResult[0];
      }

      return result;
   }

   /**
    * Linear scan matching by VM and disk key. It returns the set's own instance, so the caller can
    * remove that exact element. Because the scan runs once per disk result, the disk loop takes
    * quadratic time in the number of disks.
    */
   private static VirtualMachineDisk getVirtualMachineDisk(VirtualMachineDisk virtualDisk, HashSet<VirtualMachineDisk> disksHS) {
      for (VirtualMachineDisk disk: disksHS) {
         if (disk.virtualMachine.equals(virtualDisk.virtualMachine) && 
               disk.diskKey == virtualDisk.diskKey) {
            return disk;
         }
      }

      return null;
   }
}
