/*
 * Estimates how much vSAN storage a storage policy would use if it were applied, and exposes these
 * estimates as data-service properties on a vCenter folder or on a storage profile. Each public
 * getter resolves vSAN datastores and hosts through DataService queries. It then reads policy
 * content as strings from the PBM service for the VC and groups the requests by datastore. For
 * each datastore it calls the VsanInternalSystem of one connected host, either canProvisionObjects
 * or reconfigurationSatisfiable. Results are matched back to the caller's requests through string
 * keys built from the datastore value plus a profile and size, or plus a VM path or disk uuid;
 * requests with no match get a default object whose cost is unset. The class keeps only its two
 * injected services as fields, so every call builds its own maps and no state carries over between
 * calls.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.NewPolicyBatch;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.PolicyChangeBatch;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.PolicyCost;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.PolicySatisfiability;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.ReapplyCostDatastoreData;
import com.vmware.vsphere.client.spbm.data.VsanDatastoreHostData;
import com.vmware.vsphere.client.spbm.spec.CalculateConsumptionModelSpec;
import com.vmware.vsphere.client.spbm.spec.CalculateCostSpecBase;
import com.vmware.vsphere.client.spbm.spec.CalculateDiskReconfigureCostSpec;
import com.vmware.vsphere.client.spbm.spec.CalculateProvisioningCostSpec;
import com.vmware.vsphere.client.spbm.spec.CalculateReconfigureCostSpec;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.vsancommon.data.VsanCreateCostData;
import com.vmware.vsphere.client.vsancommon.data.VsanReconfigureCostData;
import com.vmware.vsphere.client.vsancommon.spec.VsanCalculateCreateCostBatchSpec;
import com.vmware.vsphere.client.vsancommon.spec.VsanCalculateCreateCostSpec;
import com.vmware.vsphere.client.vsancommon.spec.VsanCalculateReconfigureCostBatchSpec;
import com.vmware.vsphere.client.vsancommon.spec.VsanCalculateReconfigureCostSpec;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpbmWhatIfPropertyProvider implements PropertyProviderBean {

   /**
    * Turned into a PbmService for a given VC server guid through PbmSessionUtil.getService; each
    * method that needs policy content asks for a service again rather than holding one.
    */
   private final PbmServiceFactory _pbmServiceFactory;
   /**
    * Answers every inventory lookup here: datastore type, name and free space, the hosts of a
    * datastore, VM properties, and the host's vsanInternalSystem reference that the cost calls
    * need.
    */
   private final DataService _dataService;

   private static final String DATASTORE_TYPE_PROP = "summary.type";
   private static final String DATASTORE_FREE_SPACE_PROP = "info.freeSpace";
   private static final String DATASTORE_NAME_PROP = "name";
   private static final String HOST_VERSION_PROPERTY = "config.product.version";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "connectionState";
   /**
    * Lowest host version that getConnectedHosts accepts; a host whose config.product.version
    * compares below it is never returned, however recent the other hosts are.
    */
   private static final Version HOST_VERSION_2015 = new Version("6.0.0");
   private static final String VM_PATH_PROPERTY = "vmPathName";
   private static final String VM_DISKS_PROPERTY = "virtualDisks";
   private static final String VM_SPBM_PROFILE_MISMATCH = "vmSpbmProfileMismatch";
   private static final String VM_DATASTORE_PROPERTY = "datastore";
   private static final String VM_STORAGE_PROFILE_ASSIGNMENTS = "vmStorageProfileAssignments";
   /**
    * The query in getVsanDatastoresForVc matches this value exactly. getVsanDatastores instead
    * lower-cases both sides, so there "VSAN" and "vsan" both count.
    */
   private static final String VSAN_DS_TYPE = "vsan";
   private static final String VSAN_DS_TYPE_LOWER = VSAN_DS_TYPE.toLowerCase();
   private static final String HOST_VSAN_INTERNAL_SYSTEM = "configManager.vsanInternalSystem";
   /**
    * Relationship from a datastore to its hosts, used to build the per-datastore host queries in
    * getConnectedHosts.
    */
   private static final String HOST_KEY_PROPERTY = "hostKey";
   private static final String SERVER_HOSTS_PROPERTY = "serverHosts";
   /**
    * Name given to the one serverHosts query in a batch. The other query specs in that batch are
    * named by datastore value, so this name tells their result sets apart.
    */
   private static final String SERVER_HOSTS_PROPERTIES_QUERY_SPEC = "serverHostsPropertiesQuerySpec";
   private static final Log _logger = LogFactory.getLog(SpbmWhatIfPropertyProvider.class);

   public SpbmWhatIfPropertyProvider(PbmServiceFactory pbmServiceFactory,
                                     DataService dataService) {
      _pbmServiceFactory = pbmServiceFactory;
      _dataService = dataService;
   }

   /**
    * Returns true exactly when getWhatIfVsanDatastoreAndHost finds a datastore and host pair. A
    * failure inside that lookup is rethrown as a method fault and does not return false.
    */
   @type("Folder")
   public boolean getIsWhatIfApiSupported(ManagedObjectReference vcRef) throws Exception {

      if (getWhatIfVsanDatastoreAndHost(vcRef) != null) {
         return true;
      }

      return false;
   }

   /**
    * Finds the vSAN datastore and connected host to be used for whatif API calls.
    * Only hosts with version 6.0 or later are considered.
    * Steps:
    * 1. Retrieve VC's datastores of type vSAN.
    * 2. Retrieve VC's connected hosts that mount the vsan datastore.
    * 3. Check if host version supports whatif APIs.
    * 4. Return a vsan datastore and host that supports whatif APIs.
    */
   @type("Folder")
   public VsanDatastoreHostData getWhatIfVsanDatastoreAndHost(ManagedObjectReference vcRef)
                                                                                  throws Exception {
      try {
         Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores =
               getVsanDatastoresForVc(vcRef);
         if (vsanDatastores == null) {
            return null;// No vSAN datastores available.
         }
         // The map holds at most one host per datastore: the connected host with the highest
         // version at or above HOST_VERSION_2015. When it is empty the loop below never runs and
         // the method returns null.
         Map<ManagedObjectReference, HostData> connectedHosts =
               getConnectedHosts(vsanDatastores.keySet());
         if (connectedHosts == null) {
            return null;// No connected hosts available.
         }

         // Pick the datastore whose host has the latest version
         VsanDatastoreHostData latestHostVsanData = null;
         Version latestHostVersionAvailable = null;
         // Keeps only a strictly greater version, so among datastores whose hosts share the top
         // version the first one met in hash map order wins. For example, with hosts at 6.5 and
         // 7.0 the pair with the 7.0 host is returned.
         for (ManagedObjectReference datastoreRef : connectedHosts.keySet()) {
            Version hostVersion = connectedHosts.get(datastoreRef).hostVersion;
            if (hostVersion.compareTo(latestHostVersionAvailable) > 0) {
               VsanDatastoreHostData result = new VsanDatastoreHostData();
               result.datastoreRef = datastoreRef;
               result.hostRef = connectedHosts.get(datastoreRef).hostReference;
               latestHostVsanData = result;
               latestHostVersionAvailable = hostVersion;
            }
         }

         return latestHostVsanData;
      } catch (Exception ex) {
         // Any failure, including query errors, is logged and converted by PbmUtil.getMethodFault
         // before it is rethrown, so callers see a method fault rather than the raw exception.
         _logger.error("Failed to find host and datastore for WhatIf API: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Estimates what a policy that does not exist yet would consume for spec.capacityInBytes. It
    * serializes the create spec into policy content and asks spec.host for a single create cost.
    * It returns null when the host yields no data.
    */
   @type("Folder")
   public VsanCreateCostData getSpbmStorageConsumptionModel(ManagedObjectReference vcRef,
                                                            CalculateConsumptionModelSpec spec)
                                                                                               throws Exception {
      try {
         PbmService pbmService =
               PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);

         // Update unset value types
         if (spec.createProfileSpec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints subProfileConstraints =
                  (SubProfileCapabilityConstraints) spec.createProfileSpec.constraints;

            MetadataUtil.updateValueTypesInSubProfiles(subProfileConstraints.subProfiles,
                  pbmService, spec.createProfileSpec.resourceType);
         }

         // Get profile content
         String profileContent =
               getProfileContentAsStringBySpec(pbmService, spec.datastore, spec.createProfileSpec);

         // Calculate cost
         VsanCalculateCreateCostSpec createCostSpec = new VsanCalculateCreateCostSpec();
         createCostSpec.policy = profileContent;
         // A single spec with a single size means at most one cost entry comes back. The empty
         // profileId is copied into that entry by getVsanCalculatedCreateCost.
         createCostSpec.profileId = "";
         createCostSpec.size = new long[] { spec.capacityInBytes };
         VsanCalculateCreateCostBatchSpec batchSpec = new VsanCalculateCreateCostBatchSpec();
         batchSpec.specs = new VsanCalculateCreateCostSpec[] { createCostSpec };
         // Passed unchanged to canProvisionObjects. The single-disk helpers further down pass
         // false instead.
         batchSpec.ignoreSatisfiability = true;

         // Uses the caller's host as given; there is no connected-host or version check on this
         // path.
         VsanCreateCostData[] result = getVsanCalculatedCreateCost(spec.host, batchSpec);
         if (result != null && result.length > 0) {
            return result[0];
         }

      } catch (Exception ex) {
         _logger.error("Failed to find host and datastore for WhatIf API: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }

      // Reached when the host has no vsanInternalSystem reference or the batch produced no
      // entries.
      return null;
   }

   /**
    * Retrieve the reconfigure cost data for a given storage profile.
    * Work flow:
    * 1. Find vSAN datastores of the VC and the entities associated with the profile and
    * prepare inputs for WhatIf API.
    * 2. Invoke WhatIf API to get SPBM policy reconfigure cost for all vm home and disks
    * 3. Summarize data on vSAN datastore
    * 4. Return a filtered result with only those vSAN datastores that are calculated
    * to be affected by the storage profile update.
    * @param profileUri - storage profile uri for which to calculate costs.
    * @throws Exception
    */
   @type("PbmRequirementStorageProfile")
   public ReapplyCostDatastoreData[] getSpbmReapplyProfileCostData(URI profileUri)
                                                                                  throws Exception {
      try {
         // The profile id, the VC guid and the VC reference are all derived from the profile URI,
         // so this getter needs no separate VC argument.
         ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);
         String vcGuid = ManagedUtil.getVcGuid(profileUri);
         ManagedObjectReference vcRef = ManagedUtil.buildVcMoRef(vcGuid);

         // Get information for all vSAN datastores in the VC.
         Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores =
               getVsanDatastoresForVc(vcRef);

         // Specs are produced only for VM homes and disks that are associated with the profile,
         // flagged with a profile mismatch, and placed on one of the VC's vSAN datastores.
         List<CalculateReconfigureCostSpec> specs =
               getReconfigureCostSpecsForProfile(vcGuid, profileId, vsanDatastores);
         // When nothing qualifies, an empty array is returned without contacting PBM or any host.
         if (specs == null || specs.isEmpty()) {
            return new ReapplyCostDatastoreData[0];
         }

         // Get reconfigure cost
         VsanReconfigureCostData[] reconfigureCosts =
               getSpbmReconfigureCostDataInternal(vcRef,
                     specs.toArray(new CalculateReconfigureCostSpec[specs.size()]), false);

         // Aggregate reconfigure cost information and filter out not affected datastores
         populateReconfigureCostsForDatastore(specs, reconfigureCosts, vsanDatastores);
         List<ReapplyCostDatastoreData> result = new ArrayList<>();
         // A datastore stays in the result only if at least one cost with a PolicySatisfiability
         // was attached to it, satisfiable or not.
         for (ReapplyCostDatastoreData datastoreData : vsanDatastores.values()) {
            if (datastoreData.reconfigureCosts != null && !datastoreData.reconfigureCosts.isEmpty()) {
               result.add(datastoreData);
            }
         }
         return result.toArray(new ReapplyCostDatastoreData[result.size()]);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to calculate reapply profile cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to calculate reapply profile cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Calculates reconfigure operation costs for vms and its home and disk profiles.
    * Work flow:
    * 1. Filter out non-vSAN vm home and disks from provided vm list
    * 2. Find VM home and virtual disk profile assignments on vSAN datastores
    * 3. Prepare reconfigure costs specs (vmPath, vm home ds, storage profile id)
    * 4. Feed the data from 3 to get reconfigure costs
    * 5. Prepare return result
    * @param vms - Array of VMs to calculate the reconfigure costs for.
    * 
    * @return Array of vSAN datastores and the associated reconfigure costs.
    * @throws Exception on error.
    */
   @type("Folder")
   public ReapplyCostDatastoreData[] getSpbmReapplyProfilesCostData(
                                                                    ManagedObjectReference _vcRef,
                                                                    Object[] vms)
                                                                                 throws Exception {
      // Handles VMs that may belong to several VCs. Each VC gets its own datastore lookup and its
      // own host calls, and the qualifying datastores of all VCs are concatenated into one array.
      // The _vcRef argument is not read; the VC comes from each VM reference.
      try {
         // Group VM moRefs by VC server guid
         Map<String, ArrayList<ManagedObjectReference>> vmGroups =
               ManagedUtil.groupMoRefsByVcGuid(vms);

         if (vmGroups.isEmpty()) {
            return new ReapplyCostDatastoreData[0];
         }

         List<ReapplyCostDatastoreData> result = new ArrayList<>();
         for (String vcGuid : vmGroups.keySet()) {
            ManagedObjectReference vcRef = ManagedUtil.buildVcMoRef(vcGuid);

            // Get information for all vSAN datastores in the VC.
            Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores =
                  getVsanDatastoresForVc(vcRef);

            // A VC with no vSAN datastores is skipped without querying its VMs.
            if (vsanDatastores.isEmpty()) {
               continue;
            }

            // Get information for all VMs in vmGroup
            Map<ManagedObjectReference, VmData> vmData =
                  getVmData(vmGroups.get(vcGuid).toArray(), true);
            // Adds cost entries and consumption sums to the vsanDatastores entries, which the loop
            // below then filters.
            populateVsanReconfigureCostDataForVms(vcRef, vsanDatastores, vmData);

            // Add the (filtered) datastores data to the result
            for (ReapplyCostDatastoreData datastoreData : vsanDatastores.values()) {
               if (datastoreData.reconfigureCosts != null && !datastoreData.reconfigureCosts.isEmpty()) {
                  result.add(datastoreData);
               }
            }
         }

         return result.toArray(new ReapplyCostDatastoreData[result.size()]);

      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to calculate reapply profile cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to calculate reapply profile cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Calculates provisioning operation costs for vms and its disks.
    *
    * @param vcRef VC server reference
    * @param specs Array of CalculateProvisioningCostSpec (disks and homes).
    * @return Create cost data for each of the provided specs.
    * @throws Exception on error.
    */
   @type("Folder")
   public VsanCreateCostData[] getSpbmCreateCostData(ManagedObjectReference vcRef, Object[] specs)
                                                                                                 throws Exception {
      // Empty input gives an empty array here, while getSpbmReconfigureCostData returns null for
      // the same input.
      if (specs == null || specs.length == 0) {
         return new VsanCreateCostData[0];
      }
      try {
         CalculateProvisioningCostSpec[] newItemSpecs =
               new CalculateProvisioningCostSpec[specs.length];
         // A single element of the wrong type aborts the whole call with an empty array, even if
         // every other element is valid.
         for (int i = 0; i < specs.length; i++) {
            // Check type of elements in specs array
            if (!(specs[i] instanceof CalculateProvisioningCostSpec)) {
               _logger.error("getSpbmCreateCostData: invalid argument!");
               return new VsanCreateCostData[0];
            }
            newItemSpecs[i] = (CalculateProvisioningCostSpec) specs[i];
         }

         // Group provisioning operations by datastore ref to reduce the number of invocations of
         // WhatIf API.
         Map<ManagedObjectReference, List<CalculateCostSpecBase>> datastoreGroups =
               groupSpecsByDatastore(newItemSpecs);

         // Find all vSAN datastores in the spec list to be used in invocation of the WhatIf API
         List<ManagedObjectReference> vsanDatastores =
               getVsanDatastores(datastoreGroups.keySet().toArray());

         // Retrieve host and datastore pairs
         Map<ManagedObjectReference, HostData> connectedVsanHosts =
               getConnectedHosts(vsanDatastores);

         // Keyed by generateCreateResultKey(datastore value, profile uniqueId or "", size), the
         // same form used when building result below.
         Map<String, VsanCreateCostData> createCostData =
               getVsanCreateCostData(vcRef.getServerGuid(), connectedVsanHosts, datastoreGroups);

         // Prepare the result
         VsanCreateCostData[] result = new VsanCreateCostData[newItemSpecs.length];
         // Results follow the input order. Each key is rebuilt from the spec, so duplicate specs
         // with the same datastore, profile and size all receive the same cost object. For
         // example, a spec on "ds-1" with profile uniqueId "abc" and 1024 bytes looks up
         // "ds-1:abc:1024".
         for (int i = 0; i < result.length; i++) {
            ManagedObjectReference containerRef = newItemSpecs[i].storageContainer;
            // A null profile becomes "", giving a key like "ds-1::1024". This matches the stored
            // key, because getVsanCreateCostData leaves the profileId of default-policy entries
            // null and generateCreateResultKey writes nothing for null.
            String profileId = getUniqueId(newItemSpecs[i].profileId);
            String resultKey = generateCreateResultKey(containerRef.getValue(),
                  profileId, newItemSpecs[i].sizeInBytes);
            // A miss happens when the datastore is not vSAN, has no qualifying connected host, or
            // the host call returned nothing; the default entry then carries no cost.
            if (createCostData.containsKey(resultKey)) {
               result[i] = createCostData.get(resultKey);
            } else {
               // Create default object to return cost unknown status.
               result[i] = new VsanCreateCostData();
               // Default entries for default-policy specs keep profileId unset rather than "".
               if (newItemSpecs[i].profileId != null) {
                  result[i].profileId = profileId;
               }
               result[i].size = newItemSpecs[i].sizeInBytes;
            }
         }

         return result;
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to calculate create cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to calculate create cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Calculates reconfigure operation costs for vms and its disks.
    *
    * @param vcRef VC server reference
    * @param specs Array of CalculateReconfigureCostSpec (disks and homes).
    * @return Reconfigure cost data for each of the provided specs, or null on invalid input.
    * @throws Exception on error.
    */
   @type("Folder")
   public VsanReconfigureCostData[] getSpbmReconfigureCostData(ManagedObjectReference vcRef,
                                                               Object[] specs) throws Exception {
      // Empty or ill-typed input returns null, unlike getSpbmCreateCostData, which returns an
      // empty array.
      if (specs == null || specs.length == 0) {
         return null;
      }
      try {
         CalculateReconfigureCostSpec[] reconfigSpecs =
               new CalculateReconfigureCostSpec[specs.length];
         for (int i = 0; i < specs.length; i++) {
            // Check type of elements in specs array if ok copy
            if (!(specs[i] instanceof CalculateReconfigureCostSpec)) {
               _logger.error("getSpbmReconfigureCostData: invalid argument!");
               return null;
            }
            reconfigSpecs[i] = (CalculateReconfigureCostSpec) specs[i];
         }

         // Passes true so that containers which are not vSAN datastores are dropped before any
         // host lookup; their specs get default entries with no cost.
         return getSpbmReconfigureCostDataInternal(vcRef, reconfigSpecs, true);
      } catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to calculate reconifgure cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to calculate reconfigure cost data: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Estimates the reconfigure cost of one disk under spec.profileId. If spec.newDiskSize is
    * positive, it also widens the data change to cover growth to that size. Every early return
    * still gives an object carrying diskVsanUuid.
    */
   @type("Folder")
   public VsanReconfigureCostData getSpbmDiskReconfigureCostData(ManagedObjectReference vcRef,
                                                                 CalculateDiskReconfigureCostSpec spec)
                                                                                                       throws Exception {
      if (spec == null) {
         return null;
      }

      try {
         PbmService pbmService =
               PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);

         VsanReconfigureCostData result = new VsanReconfigureCostData();
         result.diskVsanUuid = spec.diskVsanUuid;

         // Get vSAN host attached to the vSAN datastore
         Collection<ManagedObjectReference> vsanDatastores =
               getVsanDatastores(new Object[] { spec.storageContainer });
         Map<ManagedObjectReference, HostData> connectedVsanHosts =
               getConnectedHosts(vsanDatastores);

         if (connectedVsanHosts == null || connectedVsanHosts.isEmpty()) {
            return result;
         }

         // The map was built from this one container, so it holds at most this datastore's entry.
         ManagedObjectReference vsanHost =
               connectedVsanHosts.get(spec.storageContainer).hostReference;
         if (vsanHost == null) {
            return result;
         }

         // Get reconfigure policy satisfiability for disk
         String profileContent =
               getProfileContentAsString(pbmService, spec.storageContainer, spec.profileId);
         PolicySatisfiability reconfigureSatisfiability =
               getReconfigureDiskPolicySatisfiability(profileContent, spec.diskVsanUuid, vsanHost,
                     spec.storageContainer);
         // The reconfigure result is stored before it is checked, so an unsatisfiable answer still
         // reaches the caller. Because the object is shared, the later size update changes
         // result.cost in place.
         result.cost = reconfigureSatisfiability;

         if (isNullOrHasError(reconfigureSatisfiability)) {
            return result;
         }

         // Calculate additional disk space based on new disk size
         if (spec.newDiskSize == null || spec.newDiskSize <= 0) {
            return result;
         }

         // Asks for the cost of creating a new object of the new size under the same policy; this
         // serves as the baseline for the growth computed next.
         PolicySatisfiability createSatisfiability =
               getCreateDiskPolicySatisfiability(profileContent, spec.newDiskSize, vsanHost,
                     spec.storageContainer);
         updateDiskConsumptionForNewSize(reconfigureSatisfiability, createSatisfiability);

         return result;
      } catch (Exception ex) {
         _logger.error("Failed to calculate the reconfigure cost for disk!", ex);
         throw ex;
      }
   }

   /**
    * Merges a create estimate for the new disk size into the reconfigure estimate, changing
    * reconfigCost in place. If the create estimate is null, unsatisfiable or has no cost,
    * reconfigCost stays unchanged.
    */
   private static void updateDiskConsumptionForNewSize(
                                                       PolicySatisfiability reconfigCost,
                                                       PolicySatisfiability createCost) {
      if (isNullOrHasError(createCost)) {
         return;
      }

      // Keep the larger of the reported change and the delta implied by the new disk size
      reconfigCost.cost.changeDataSize = Math.max(reconfigCost.cost.changeDataSize,
            createCost.cost.changeDataSize - reconfigCost.cost.currentDataSize);
      // Unlike the data size, the flash read cache change is replaced outright. For example, a
      // create estimate of 4 and a current size of 1 give 3, whatever the host first reported.
      reconfigCost.cost.changeFlashReadCacheSize =
            createCost.cost.changeFlashReadCacheSize - reconfigCost.cost.currentFlashReadCacheSize;
   }

   /**
    * Runs a one-disk reconfigure batch with ignoreSatisfiability false through the given host. It
    * returns null when the host has no vsanInternalSystem, no entry comes back, or the entry's
    * cost is not a PolicySatisfiability. dsRef is not read.
    */
   private PolicySatisfiability getReconfigureDiskPolicySatisfiability(String profileContent,
                                                                       String diskUuid,
                                                                       ManagedObjectReference vsanHost,
                                                                       ManagedObjectReference dsRef)
                                                                                                    throws Exception {
      VsanCalculateReconfigureCostBatchSpec batchSpec = new VsanCalculateReconfigureCostBatchSpec();
      batchSpec.ignoreSatisfiability = false;
      VsanCalculateReconfigureCostSpec spec = new VsanCalculateReconfigureCostSpec();
      spec.policy = profileContent;
      spec.diskVsanUuids = new String[] { diskUuid };
      batchSpec.specs = new VsanCalculateReconfigureCostSpec[] { spec };

      VsanReconfigureCostData[] data = getVsanCalculatedReconfigureCost(vsanHost, batchSpec);
      // With one spec and one disk uuid, getVsanCalculatedReconfigureCost returns exactly one
      // entry, for that uuid.
      if (data != null && data.length > 0) {
         VsanReconfigureCostData vsanReconfigureCostData = data[0];
         if (vsanReconfigureCostData.cost != null
               && vsanReconfigureCostData.cost instanceof PolicySatisfiability) {
            return (PolicySatisfiability) vsanReconfigureCostData.cost;
         }
      }

      return null; // Return default case
   }

   /**
    * Runs a one-size create batch with ignoreSatisfiability false and unwraps the first cost. It
    * returns null under the same conditions as the reconfigure variant.
    */
   private PolicySatisfiability getCreateDiskPolicySatisfiability(String profileContent,
                                                                 long diskSize,
                                                                 ManagedObjectReference vsanHost,
                                                                 ManagedObjectReference dsRef)
                                                                                              throws Exception {
      VsanCalculateCreateCostBatchSpec batchSpec = new VsanCalculateCreateCostBatchSpec();
      batchSpec.ignoreSatisfiability = false;
      VsanCalculateCreateCostSpec spec = new VsanCalculateCreateCostSpec();
      spec.policy = profileContent;
      spec.size = new long[] { diskSize };
      batchSpec.specs = new VsanCalculateCreateCostSpec[] { spec };

      VsanCreateCostData[] data = getVsanCalculatedCreateCost(vsanHost, batchSpec);

      if (data != null && data.length > 0) {
         VsanCreateCostData vsanCreateCostData = data[0];
         if (vsanCreateCostData.cost != null
               && vsanCreateCostData.cost instanceof PolicySatisfiability) {
            return (PolicySatisfiability) vsanCreateCostData.cost;
         }
      }

      return null; // Return default case
   }

   /**
    * Callers read cost fields only after this returns false, so neither a null satisfiability nor
    * a null cost is dereferenced.
    */
   private static boolean isNullOrHasError(PolicySatisfiability policySatisfiability) {
      return (policySatisfiability == null || !policySatisfiability.isSatisfiable || policySatisfiability.cost == null);
   }

   /**
    * Builds reconfigure specs from each VM's current profile assignments and adds the resulting
    * costs to vsanDatastores. VMs without assignments are skipped. A home spec is added only when
    * the home datastore is one of the vSAN datastores. A disk spec is added only for flat ver2
    * disks on a vSAN datastore that have an assigned profile.
    */
   private void populateVsanReconfigureCostDataForVms(
                                                         ManagedObjectReference vcRef,
                                                         Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores,
                                                         Map<ManagedObjectReference, VmData> vmsData)
                                                                                                      throws Exception {
      List<CalculateReconfigureCostSpec> specs = new ArrayList<>();

      for (VmData vmData : vmsData.values()) {
         if (vmData.profileAssignments == null) {
            continue;
         }
         if (vmData.profileAssignments.homeStorageProfile != null) {
            // Add VM homes
            ManagedObjectReference vmHomeDatastore = getVmHomeDatastore(vmData, vsanDatastores);
            if (vmHomeDatastore != null) {
               CalculateReconfigureCostSpec vmHomeSpec = new CalculateReconfigureCostSpec();
               vmHomeSpec.vmPath = vmData.vmPath;
               vmHomeSpec.profileId = vmData.profileAssignments.homeStorageProfile.profileId;
               vmHomeSpec.storageContainer = vmHomeDatastore;
               specs.add(vmHomeSpec);
            }
         }

         if (vmData.virtualDisks == null) {
            continue;
         }

         // Add VM virtualDisks
         for (VirtualDisk virtualDisk : vmData.virtualDisks) {
            // Only this backing type is read for a datastore and a backingObjectId; disks with any
            // other backing are not costed.
            if (!(virtualDisk.backing instanceof VirtualDisk.FlatVer2BackingInfo)) {
               continue;
            }
            VirtualDisk.FlatVer2BackingInfo diskBackingInfo =
                  (VirtualDisk.FlatVer2BackingInfo) virtualDisk.backing;
            if (!vsanDatastores.containsKey(diskBackingInfo.datastore)) {
               continue;
            }

            // Get disk profile id
            ProfileId diskProfileId =
                  PbmUtil.getDiskProfileId(vmData.profileAssignments, virtualDisk.key);
            if (diskProfileId != null) {
               CalculateReconfigureCostSpec diskSpec =
                     createReconfigureCostSpecForDisk(diskBackingInfo, diskProfileId);
               specs.add(diskSpec);
            }
         }
      }

      if (specs.isEmpty()) {
         return;
      }

      // false is safe here because each spec's container is a key of vsanDatastores.
      VsanReconfigureCostData[] reconfigureCosts =
            getSpbmReconfigureCostDataInternal(vcRef,
                  specs.toArray(new CalculateReconfigureCostSpec[specs.size()]), false);

      populateReconfigureCostsForDatastore(specs, reconfigureCosts, vsanDatastores);
   }

   /**
    * Collects the VMs and disks that PBM associates with profileId and turns those with a profile
    * mismatch into reconfigure specs against that same profile. Only entities on vsanDatastores
    * are included.
    */
   private List<CalculateReconfigureCostSpec> getReconfigureCostSpecsForProfile(
                                                                                String vcServiceGuid,
                                                                                ProfileId profileId,
                                                                                Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores)
                                                                                                                                                     throws Exception {
      Set<ManagedObjectReference> associatedVmHomes = new HashSet<>();
      Map<ManagedObjectReference, Set<String>> associatedVmDisks = new HashMap<>();
      getAssociatedEntites(vcServiceGuid, profileId, associatedVmHomes, associatedVmDisks);

      // The union means a VM associated through both its home and its disks is queried only once.
      Set<ManagedObjectReference> allVms = new HashSet<>();
      allVms.addAll(associatedVmHomes);
      allVms.addAll(associatedVmDisks.keySet());

      List<CalculateReconfigureCostSpec> result = new ArrayList<>();
      if (allVms.isEmpty()) {
         return result;
      }

      // Passing false fetches vmSpbmProfileMismatch instead of the assignments, since the profile
      // to apply is already known.
      Map<ManagedObjectReference, VmData> vmsData = getVmData(allVms.toArray(), false);

      // Add VM homes
      for (ManagedObjectReference vmRef : associatedVmHomes) {
         if (!vmsData.containsKey(vmRef)) {
            continue; // No data retrieved for the VM.
         }
         VmData vmData = vmsData.get(vmRef);
         // profileMismatch defaults to false in VmData, so a VM whose flag was not returned is
         // also skipped.
         if (!vmData.profileMismatch) {
            continue;
         }

         ManagedObjectReference vmHomeDatastore = getVmHomeDatastore(vmData, vsanDatastores);
         if (vmHomeDatastore != null) {
            CalculateReconfigureCostSpec vmHomeSpec = new CalculateReconfigureCostSpec();
            vmHomeSpec.vmPath = vmData.vmPath;
            vmHomeSpec.profileId = profileId;
            vmHomeSpec.storageContainer = vmHomeDatastore;
            result.add(vmHomeSpec);
         }
      }

      // Add VM disks
      for (VmData vmData : vmsData.values()) {
         // The mismatch flag covers the whole VM; a VM that is not flagged contributes no disks
         // even if some of its disks are associated.
         if (vmData.virtualDisks == null || !vmData.profileMismatch
               || !associatedVmDisks.containsKey(vmData.vmRef)) {
            continue; // not linked to vSAN storage profile or does not have disks
         }
         Set<String> associatedDisks = associatedVmDisks.get(vmData.vmRef);

         // Add VM virtualDisks
         for (VirtualDisk virtualDisk : vmData.virtualDisks) {
            // PBM returns disk keys as strings, so the numeric device key is turned into text
            // first; for example, device key 2000 matches "2000".
            if (!associatedDisks.contains(Integer.toString(virtualDisk.key))) {
               continue; // non-associated disk
            }

            if (!(virtualDisk.backing instanceof VirtualDisk.FlatVer2BackingInfo)) {
               continue; // old style disk
            }

            VirtualDisk.FlatVer2BackingInfo diskBackingInfo =
                  (VirtualDisk.FlatVer2BackingInfo) virtualDisk.backing;
            if (!vsanDatastores.containsKey(diskBackingInfo.datastore)) {
               continue; // not on vSAN
            }

            CalculateReconfigureCostSpec diskSpec =
                  createReconfigureCostSpecForDisk(diskBackingInfo, profileId);
            result.add(diskSpec);
         }
      }

      return result;
   }

   /**
    * Fills the two output collections from two blocking PBM queries run one after the other:
    * associated VMs for VM homes, then associated virtual disk ids grouped by VM. Both collections
    * are added to, never cleared.
    */
   private void getAssociatedEntites(String vcServiceGuid,
                                     ProfileId profileId,
                                     Set<ManagedObjectReference> associatedVmHomes,
                                     Map<ManagedObjectReference, Set<String>> associatedVmDisks)
                                                                                                throws Exception {
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      // Calculate all associated VM homes for the profile
      BlockingFuture<ServerObjectRef[]> vmsFuture = new BlockingFuture<>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            ServerObjectRef.ObjectType.virtualMachine.toString(), vmsFuture);

      ServerObjectRef[] vmSoRefs = vmsFuture.get();
      if (vmSoRefs != null) {
         for (ServerObjectRef vmSoRef : vmSoRefs) {
            // VM references are rebuilt from the PBM key with type VirtualMachine and this VC's
            // guid, so they compare equal to references built the same way elsewhere.
            associatedVmHomes.add(ManagedUtil.buildMoRef(vmSoRef.key, "VirtualMachine",
                  vcServiceGuid));
         }
      }

      // Calculate all associated VM disks for the profile
      BlockingFuture<ServerObjectRef[]> diskFuture = new BlockingFuture<>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            ServerObjectRef.ObjectType.virtualDiskId.toString(), diskFuture);

      ServerObjectRef[] diskSoRefs = diskFuture.get();
      if (diskSoRefs != null) {
         for (ServerObjectRef diskSoRef : diskSoRefs) {
            // A key such as "vm-42:2000" gives VM "vm-42" and device key "2000". Keys with no
            // colon, or with more than one, are logged and skipped.
            String[] diskArtifacts = diskSoRef.key.split(":");
            if (diskArtifacts.length != 2) {
               _logger.error("Failed to parse virtual disk key. Expected <vm-id>:<device-key>, got: "
                     + diskSoRef.key);
            } else {
               ManagedObjectReference vmRef =
                     ManagedUtil.buildMoRef(diskArtifacts[0], "VirtualMachine", vcServiceGuid);
               if (!associatedVmDisks.containsKey(vmRef)) {
                  associatedVmDisks.put(vmRef, new HashSet<String>());
               }
               associatedVmDisks.get(vmRef).add(diskArtifacts[1]);
            }
         }
      }
   }

   /**
    * Groups the specs by datastore, finds one host per vSAN datastore, runs one batch per
    * datastore, and returns one entry per input spec in input order. If filterOutVsanDatastores is
    * false, every grouped datastore is treated as vSAN without checking its type.
    */
   private VsanReconfigureCostData[] getSpbmReconfigureCostDataInternal(
                                                                        ManagedObjectReference vcRef,
                                                                        CalculateReconfigureCostSpec[] reconfigSpecs,
                                                                        boolean filterOutVsanDatastores)
                                                                                                        throws Exception {
      // Group disks by datastore ref to reduce the number of invocations of WhatIf API.
      Map<ManagedObjectReference, List<CalculateCostSpecBase>> datastoreGroups =
            groupSpecsByDatastore(reconfigSpecs);

      Collection<ManagedObjectReference> vsanDatastores;
      if (filterOutVsanDatastores) {
         // Find all vSAN datastores in the spec list to be used in invocation of the WhatIf API
         vsanDatastores = getVsanDatastores(datastoreGroups.keySet().toArray());
      } else {
         // Assume all datastores are vSAN
         vsanDatastores = datastoreGroups.keySet();
      }

      // Retrieve host and datastore pairs
      Map<ManagedObjectReference, HostData> connectedVsanHosts =
            getConnectedHosts(vsanDatastores);

      Map<String, VsanReconfigureCostData> reconfigCostData =
            getVsanReconfigCostData(vcRef.getServerGuid(), connectedVsanHosts, datastoreGroups);

      // Prepare the result
      VsanReconfigureCostData[] result = new VsanReconfigureCostData[reconfigSpecs.length];
      for (int i = 0; i < result.length; i++) {
         CalculateReconfigureCostSpec reconfigSpec = reconfigSpecs[i];
         // The disk uuid wins over the VM path here. Host entries carry only one of the two, so
         // the keys still match those built in getVsanReconfigCostData. For example, a disk on
         // "ds-1" with uuid "u1" looks up "ds-1:u1".
         String resultKey = reconfigSpec.storageContainer.getValue() + ":";
         if (reconfigSpec.diskVsanUuid != null) {
            resultKey += reconfigSpec.diskVsanUuid;
         } else if (reconfigSpec.vmPath != null) {
            resultKey += reconfigSpec.vmPath;
         }

         // When nothing matches, a default entry echoes the spec's vmPath and diskVsanUuid and
         // leaves cost unset.
         if (reconfigCostData.containsKey(resultKey)) {
            result[i] = reconfigCostData.get(resultKey);
         } else {
            // Create default object to return cost unknown status.
            result[i] = new VsanReconfigureCostData();
            result[i].vmPath = reconfigSpec.vmPath;
            result[i].diskVsanUuid = reconfigSpec.diskVsanUuid;
         }
      }

      return result;
   }

   /**
    * Runs one create-cost batch per datastore that has a connected host and stores every returned
    * entry under its generateCreateResultKey. Datastores without a host are absent from the map,
    * and their specs become defaults in the caller.
    */
   private Map<String, VsanCreateCostData> getVsanCreateCostData(
                                                                 String vcServiceGuid,
                                                                 Map<ManagedObjectReference, HostData> connectedVsanHosts,
                                                                 Map<ManagedObjectReference, List<CalculateCostSpecBase>> datastoreGroups)
                                                                                                                                          throws Exception {
      Map<String, VsanCreateCostData> createCostData = new HashMap<>();
      if (connectedVsanHosts == null || connectedVsanHosts.isEmpty()) {
         // No vSAN hosts to calculate the cost
         return createCostData;
      }

      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      // For all VSAN data stores
      for (ManagedObjectReference vsanDatastore : connectedVsanHosts.keySet()) {
         Map<String, String> profileContent = new HashMap<>();
         Map<String, Set<Long>> sizes = new HashMap<>();
         for (CalculateCostSpecBase baseSpec : datastoreGroups.get(vsanDatastore)) {
            CalculateProvisioningCostSpec spec = (CalculateProvisioningCostSpec) baseSpec;
            String profileKey = getUniqueId(spec.profileId);

            // Non-positive sizes never reach the host. They get a satisfiable all-zero cost stored
            // under the same key form; for example, size 0 with profile "abc" on "ds-1" is stored
            // at "ds-1:abc:0".
            if (spec.sizeInBytes <= 0) {
               // Return default object
               VsanCreateCostData emptyCost = new VsanCreateCostData();
               emptyCost.cost = getEmptyCreatePolicySatisfiability();
               emptyCost.profileId = profileKey;
               emptyCost.size = spec.sizeInBytes;

               createCostData.put(generateCreateResultKey(vsanDatastore.getValue(),
                     profileKey, spec.sizeInBytes), emptyCost);

               continue;
            }

            // Group the sizes by profile id
            if (!sizes.containsKey(profileKey)) {
               sizes.put(profileKey, new HashSet<Long>());
               String content =
                     getProfileContentAsString(pbmService, vsanDatastore, spec.profileId);
               profileContent.put(profileKey, content);
            }
            // The set collapses duplicate sizes, so two 1024-byte requests with the same profile
            // on one datastore cost one host entry.
            sizes.get(profileKey).add(spec.sizeInBytes);
         }

         if (sizes.isEmpty()) {
            // No non-empty disks on this datastore.
            continue;
         }

         List<VsanCalculateCreateCostSpec> createCostSpecs = new ArrayList<>();
         // One host spec per profile carries all of that profile's sizes; for example, profile
         // "abc" with sizes 1024 and 4096 yields one spec and two result entries.
         for (String profileKey : sizes.keySet()) {
            VsanCalculateCreateCostSpec createCostSpec = new VsanCalculateCreateCostSpec();
            createCostSpec.policy = profileContent.get(profileKey);
            createCostSpec.size = setOfLongsToArray(sizes.get(profileKey));
            // The default policy's "" key leaves profileId null, so the stored key uses the null
            // form that generateCreateResultKey writes as nothing.
            if (!profileKey.isEmpty()) {
               createCostSpec.profileId = profileKey;
            }
            createCostSpecs.add(createCostSpec);
         }
         VsanCalculateCreateCostBatchSpec batchSpec = new VsanCalculateCreateCostBatchSpec();
         batchSpec.specs =
               createCostSpecs.toArray(new VsanCalculateCreateCostSpec[createCostSpecs.size()]);

         // Invoke WhatIf API
         ManagedObjectReference hostRef =
               connectedVsanHosts.get(vsanDatastore).hostReference;
         VsanCreateCostData[] data = getVsanCalculatedCreateCost(hostRef, batchSpec);
         if (data == null) {
            continue;
         }

         // Add results to global store
         for (VsanCreateCostData costData : data) {
            String resultKey =
                  generateCreateResultKey(vsanDatastore.getValue(), costData.profileId,
                        costData.size);
            createCostData.put(resultKey, costData);
         }
      }

      return createCostData;
   }

   /**
    * Produces "datastore:profile:size"; a null profile leaves the middle empty. For example,
    * "ds-1", null and 512 give "ds-1::512".
    */
   private static String generateCreateResultKey(String datastoreId, String profileId, long size) {
      String result = datastoreId + ":";
      if (profileId != null) {
         result += profileId;
      }
      result += ":" + size;

      return result;
   }

   /**
    * Zero-cost placeholder for zero or negative sizes: satisfiable, every size field 0, and the
    * space ratio 1.0.
    */
   private static PolicySatisfiability getEmptyCreatePolicySatisfiability() {
      PolicySatisfiability result = new PolicySatisfiability();
      result.isSatisfiable = true;
      result.cost = new PolicyCost();
      result.cost.changeDataSize = (long) 0;
      result.cost.changeFlashReadCacheSize = (long) 0;
      result.cost.currentDataSize = (long) 0;
      result.cost.currentFlashReadCacheSize = (long) 0;
      result.cost.diskSpaceToAddressSpaceRatio = (float) 1.0;
      result.cost.copyDataSize = (long) 0;
      result.cost.tempDataSize = (long) 0;

      return result;
   }

   /**
    * Runs one reconfigure batch per datastore that has a connected host, with specs split by
    * profile into VM paths and disk uuids. Each result is stored under "datastore:vmPath" or
    * "datastore:diskUuid".
    */
   private Map<String, VsanReconfigureCostData> getVsanReconfigCostData(
                                                                           String vcServiceGuid,
                                                                           Map<ManagedObjectReference, HostData> connectedVsanHosts,
                                                                           Map<ManagedObjectReference, List<CalculateCostSpecBase>> datastoreGroups)
                                                                                                                                                    throws Exception {
      Map<String, VsanReconfigureCostData> reconfigCostData = new HashMap<>();
      if (connectedVsanHosts == null || connectedVsanHosts.isEmpty()) {
         // No vSAN hosts to calculate the cost
         return reconfigCostData;
      }

      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      // For all VSAN data stores
      for (ManagedObjectReference vsanDatastore : connectedVsanHosts.keySet()) {
         Map<String, String> profileContent = new HashMap<>();
         Map<String, List<String>> vmPaths = new HashMap<>();
         Map<String, List<String>> diskUuids = new HashMap<>();
         for (CalculateCostSpecBase baseSpec : datastoreGroups.get(vsanDatastore)) {
            CalculateReconfigureCostSpec reconfigSpec = (CalculateReconfigureCostSpec) baseSpec;
            String profileKey = getUniqueId(reconfigSpec.profileId);

            // The three per-profile maps are filled together when a profile is first seen, so the
            // get calls below always find a list.
            if (!profileContent.containsKey(profileKey)) {
               String content =
                     getProfileContentAsString(pbmService, vsanDatastore, reconfigSpec.profileId);
               profileContent.put(profileKey, content);
               vmPaths.put(profileKey, new ArrayList<String>());
               diskUuids.put(profileKey, new ArrayList<String>());
            }

            // A spec with a disk uuid counts as a disk even if it also has a VM path; a spec with
            // neither is dropped and later falls back to a default entry.
            if (reconfigSpec.diskVsanUuid != null) {
               diskUuids.get(profileKey).add(reconfigSpec.diskVsanUuid);
            } else if (reconfigSpec.vmPath != null) {
               vmPaths.get(profileKey).add(reconfigSpec.vmPath);
            }
         }

         List<VsanCalculateReconfigureCostSpec> reconfigureCostSpecs = new ArrayList<>();
         for (String profileKey : profileContent.keySet()) {
            VsanCalculateReconfigureCostSpec reconfigureCostSpec =
                  new VsanCalculateReconfigureCostSpec();
            reconfigureCostSpec.policy = profileContent.get(profileKey);
            reconfigureCostSpec.vmPaths = vmPaths.get(profileKey).toArray(new String[0]);
            reconfigureCostSpec.diskVsanUuids = diskUuids.get(profileKey).toArray(new String[0]);
            reconfigureCostSpecs.add(reconfigureCostSpec);
         }

         VsanCalculateReconfigureCostBatchSpec batchSpec =
               new VsanCalculateReconfigureCostBatchSpec();
         batchSpec.specs = reconfigureCostSpecs.toArray(new VsanCalculateReconfigureCostSpec[reconfigureCostSpecs.size()]);

         // Invoke WhatIf API
         ManagedObjectReference hostRef =
               connectedVsanHosts.get(vsanDatastore).hostReference;
         VsanReconfigureCostData[] data = getVsanCalculatedReconfigureCost(hostRef, batchSpec);
         if (data == null) {
            continue;
         }

         // Add results to global store
         for (VsanReconfigureCostData costData : data) {
            // Returned entries carry either vmPath or diskVsanUuid, never both, because
            // getVsanCalculatedReconfigureCost creates them separately.
            String resultKey = vsanDatastore.getValue() + ":";
            if (costData.vmPath != null) {
               resultKey += costData.vmPath;
            } else if (costData.diskVsanUuid != null) {
               resultKey += costData.diskVsanUuid;
            }

            if (resultKey != null) {
               reconfigCostData.put(resultKey, costData);
            }
         }
      }

      return reconfigCostData;
   }

   /**
    * The empty string stands for the default policy when it is used as a map key and in result
    * keys.
    */
   private static String getUniqueId(ProfileId profileId) {
      if (profileId == null) {
         return "";
      }

      return profileId.uniqueId;
   }

   /**
    * Element order follows HashSet iteration and not request order. That does not matter here,
    * because costs are matched back by size through the result key.
    */
   private static long[] setOfLongsToArray(Set<Long> set) {
      if (set == null) {
         return null;
      }

      long[] result = new long[set.size()];
      int i = 0;
      for (Long value : set) {
         result[i] = value;
         i++;
      }

      return result;
   }

   /**
    * Maps each given datastore to its connected host with the highest version at or above
    * HOST_VERSION_2015. It uses one DataService request that holds a host query per datastore plus
    * one serverHosts query. Datastores with no qualifying host are left out, and empty input
    * returns an empty map without querying.
    */
   private Map<ManagedObjectReference, HostData> getConnectedHosts(
                                                                   Collection<ManagedObjectReference> datastores)
                                                                                                                 throws Exception {
      Map<ManagedObjectReference, HostData> result =
            new HashMap<>();
      if (datastores == null || datastores.isEmpty()) {
         return result;
      }
      List<QuerySpec> querySpecs = new ArrayList<>();
      for (ManagedObjectReference dsRef : datastores) {
         // Create constraints
         Constraint dsHostsConstraint =
               QueryUtil.createConstraintForRelationship(dsRef, HOST_KEY_PROPERTY,
                     HostSystem.class.getSimpleName());
         Constraint connectedHostsConstraint =
               QueryUtil.createPropertyConstraint(HostSystem.class.getSimpleName(),
                     HOST_CONNECTION_STATE_PROPERTY, Comparator.EQUALS,
                     HostSystem.ConnectionState.connected.name());
         Constraint dsConnectedHosts =
               QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                     dsHostsConstraint, connectedHostsConstraint
               }, Conjoiner.AND);

         // Create query
         QuerySpec qSpec =
               QueryUtil.buildQuerySpec(dsConnectedHosts, new String[] { HOST_VERSION_PROPERTY });
         // Naming each query by the datastore value is how the result set below is tied back to
         // its datastore.
         qSpec.name = dsRef.getValue();
         querySpecs.add(qSpec);
      }

      // Reads serverHosts for all datastores at once; getRetrievedServerHosts turns the result
      // into a per-datastore host set used for extra filtering.
      QuerySpec serverHostsSpec =
            QueryUtil.buildQuerySpec(datastores.toArray(new ManagedObjectReference[0]),
                  new String[] { SERVER_HOSTS_PROPERTY });
      serverHostsSpec.name = SERVER_HOSTS_PROPERTIES_QUERY_SPEC;
      querySpecs.add(serverHostsSpec);

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[0]);
      Response resultSets = _dataService.getData(requestSpec);

      if (resultSets == null || resultSets.resultSet == null) {
         return result;
      }

      // prepare a map of datastore id / hosts
      Map<String, Set<ManagedObjectReference>> serverHostsMap =
            getRetrievedServerHosts(resultSets);
      // Get moref of connected hosts with version >= 6.0
      for (ResultSet resultSet : resultSets.resultSet) {
         boolean isServerHostsQuery = resultSet.queryName.contains(SERVER_HOSTS_PROPERTIES_QUERY_SPEC);
         if (resultSet.items != null && !isServerHostsQuery) {
            String datastoreId = resultSet.queryName;
            ManagedObjectReference latestVersionHostRef = null;
            Version latestHostVersionAvailable = null;

            for (ResultItem resultItem : resultSet.items) {
               if (resultItem.properties == null || resultItem.properties.length == 0) {
                  continue;
               }

               ManagedObjectReference currentHost = (ManagedObjectReference) resultItem.resourceObject;
               // If the datastore's serverHosts set is missing or empty the host is accepted;
               // otherwise it must be in that set.
               Set<ManagedObjectReference> serverHosts = serverHostsMap.get(datastoreId);
               if (serverHosts == null || serverHosts.isEmpty()
                     || serverHosts.contains(currentHost)) {
                  // properties[0] is the version, the only property this query asked for.
                  String version = (String) resultItem.properties[0].value;
                  Version esxVersion = new Version(version);
                  // Hosts >= 6.0 support WhatIf APIs.
                  if (esxVersion.compareTo(HOST_VERSION_2015) >= 0
                        && esxVersion.compareTo(latestHostVersionAvailable) > 0) {
                     latestVersionHostRef = (ManagedObjectReference) resultItem.resourceObject;
                     latestHostVersionAvailable = esxVersion;
                  }
               }
            }

            if (latestVersionHostRef != null) {
               // Add datastore and host
               ManagedObjectReference dsRef =
                     new ManagedObjectReference(Datastore.class.getSimpleName(), datastoreId,
                           latestVersionHostRef.getServerGuid());
               HostData hostdata = new HostData(latestVersionHostRef, latestHostVersionAvailable);

               result.put(dsRef, hostdata);
            }

            latestVersionHostRef = null;
            latestHostVersionAvailable = null;
         }
      }

      return result;
   }

   /**
    * Builds a map from datastore value to the set of its serverHosts references, reading only the
    * result set named SERVER_HOSTS_PROPERTIES_QUERY_SPEC. Property values that are null are
    * skipped.
    */
   private Map<String, Set<ManagedObjectReference>> getRetrievedServerHosts(Response response) {
      Map<String, Set<ManagedObjectReference>> result = new HashMap<>();
      for (ResultSet resultSet : response.resultSet) {
         if (SERVER_HOSTS_PROPERTIES_QUERY_SPEC.equals(resultSet.queryName)
               && resultSet.items != null) {

            for (ResultItem resultItem : resultSet.items) {
               for (PropertyValue propertyValue : resultItem.properties) {
                  if (propertyValue.value == null
                        || !SERVER_HOSTS_PROPERTY.equals(propertyValue.propertyName)) {
                     continue;
                  }
                  ManagedObjectReference[] serverHostsRefs =
                        (ManagedObjectReference[]) propertyValue.value;
                  Set<ManagedObjectReference> serverHosts =
                        new HashSet<>(Arrays.asList(serverHostsRefs));
                  String datastoreId = ((ManagedObjectReference) resultItem.resourceObject).getValue();
                  result.put(datastoreId, serverHosts);
               }
            }
         }
      }
      return result;
   }

   /**
    * Keeps only Datastore references from the input and then keeps those whose summary.type equals
    * "vsan" in any letter case. Anything else, including non-reference objects, is dropped
    * quietly. Returns an empty list when nothing is left.
    */
   private List<ManagedObjectReference> getVsanDatastores(Object[] storageContainers)
                                                                                     throws Exception {
      List<ManagedObjectReference> dsRefs = new ArrayList<>();

      for (Object storageContainer : storageContainers) {
         // Check the input array type
         if (!(storageContainer instanceof ManagedObjectReference)) {
            // Not a valid storage container
            continue;
         }

         ManagedObjectReference storageContainerRef =
               (ManagedObjectReference) storageContainer;
         // Check if the type is datastore
         if (!Datastore.class.getSimpleName().equals(storageContainerRef.getType())) {
            // Not a valid storage container
            continue;
         }

         dsRefs.add(storageContainerRef);
      }

      if (dsRefs.isEmpty()) {
         // There are no valid storage containers
         return dsRefs;
      }

      // Retrieve runtime properties
      PropertyValue[] dsProperties =
            QueryUtil.getProperties(_dataService, dsRefs.toArray(),
                  new String[] { DATASTORE_TYPE_PROP });

      // Filter the storage containers and get all vsan storage container refs
      List<ManagedObjectReference> vsanDatastores = new ArrayList<>();
      if (dsProperties != null) {
         for (PropertyValue propValue : dsProperties) {
            String dsType = (String) propValue.value;
            ManagedObjectReference dsRef = (ManagedObjectReference) propValue.resourceObject;

            if ((dsType != null) && VSAN_DS_TYPE_LOWER.equals(dsType.toLowerCase())) {
               // It is vsan datastore
               vsanDatastores.add(dsRef);
            }
         }
      }

      return vsanDatastores;
   }

   /**
    * Pairs specs and costs by index and attaches each cost that has a PolicySatisfiability to the
    * entry for its spec's datastore. If the two counts differ nothing is changed.
    */
   private void populateReconfigureCostsForDatastore(
                                                     List<CalculateReconfigureCostSpec> specs,
                                                     VsanReconfigureCostData[] reconfigureCosts,
                                                     Map<ManagedObjectReference, ReapplyCostDatastoreData> datastoreDataMap) {
      if (specs.size() != reconfigureCosts.length) {
         return; // Sanity check on arguments
      }

      for (int i = 0; i < reconfigureCosts.length; i++) {
         if (reconfigureCosts[i].cost == null
               || !(reconfigureCosts[i].cost instanceof PolicySatisfiability)) {
            continue;
         }
         PolicySatisfiability cost = (PolicySatisfiability) reconfigureCosts[i].cost;
         ManagedObjectReference dsRef = specs.get(i).storageContainer;

         ReapplyCostDatastoreData datastoreData = datastoreDataMap.get(dsRef);
         if (datastoreData != null) {
            if (datastoreData.reconfigureCosts == null) {
               datastoreData.reconfigureCosts = new ArrayList<>();
            }
            // Unsatisfiable costs are still listed, so their datastore shows up in reapply
            // results, but only satisfiable ones are added to the totals.
            datastoreData.reconfigureCosts.add(reconfigureCosts[i]);

            if (cost.isSatisfiable && cost.cost != null) {
               // Update the information for the datastores consumption
               datastoreData.currentConsumption += cost.cost.currentDataSize;
               datastoreData.currentSsdConsumption += cost.cost.currentFlashReadCacheSize;
               datastoreData.deltaConsumption += cost.cost.changeDataSize;
               datastoreData.deltaSsdConsumption += cost.cost.changeFlashReadCacheSize;
               datastoreData.copyDataSize += cost.cost.copyDataSize;
            }
         }
      }
   }

   /**
    * Groups specs by storageContainer and keeps their input order within each group, so each
    * datastore can be sent one batch.
    */
   private Map<ManagedObjectReference, List<CalculateCostSpecBase>> groupSpecsByDatastore(CalculateCostSpecBase[] specs) {
      HashMap<ManagedObjectReference, List<CalculateCostSpecBase>> result =
            new HashMap<>();

      for (CalculateCostSpecBase spec : specs) {
         if (!result.containsKey(spec.storageContainer)) {
            result.put(spec.storageContainer, new ArrayList<CalculateCostSpecBase>());
         }

         result.get(spec.storageContainer).add(spec);
      }

      return result;
   }

   /**
    * Returns the serialized policy for profileId on the container's hub. A null profileId is
    * replaced by the hub's default requirement profile. If there is none, or the content comes
    * back null or empty, the result is "".
    */
   private String getProfileContentAsString(PbmService pbmService,
                                            ManagedObjectReference containerRef,
                                            ProfileId profileId) throws Exception {
      PlacementHub hub = PbmUtil.moRefToPlacementHub(containerRef);

      BlockingFuture<String> future = new BlockingFuture<>();

      if (profileId == null) {
         BlockingFuture<ProfileId> profileIdFuture = new BlockingFuture<>();
         pbmService.getProfileManager().queryDefaultRequirementProfile(hub, profileIdFuture);
         profileId = profileIdFuture.get();
      }

      if (profileId != null) {
         pbmService.getProfileManager().retrieveContentAsString(profileId, hub, null, future);
         String result = future.get();
         if (result == null || result.isEmpty()) {
            _logger.warn("PbmService.retrieveContentAsString(): empty result for "
                  + profileId.uniqueId);
            result = "";
         }

         return result;
      }

      // Return default policy.
      return "";
   }

   /**
    * Serializes an unsaved profile create spec against the container's hub; null or empty content
    * becomes "" and is logged as a warning.
    */
   private String getProfileContentAsStringBySpec(PbmService pbmService,
                                                  ManagedObjectReference containerRef,
                                                  CapabilityBasedProfileCreateSpec spec)
                                                                                              throws Exception {
      PlacementHub hub = PbmUtil.moRefToPlacementHub(containerRef);

      BlockingFuture<String> future = new BlockingFuture<>();

      pbmService.getProfileManager().retrieveContentAsStringBySpec(spec, hub, future);

      String result = future.get();
      if (result == null || result.isEmpty()) {
         _logger.warn("PbmService.getProfileContentAsStringBySpec(): empty result!");
         result = "";
      }

      return result;
   }

   /**
    * Retrieve VM data. VirtualDisks, ProfileInfo etc.
    * @throws Exception
    */
   private Map<ManagedObjectReference, VmData> getVmData(Object[] vmRefs,
                                                         boolean retrieveProfileAssingments)
                                                                                            throws Exception {
      Map<ManagedObjectReference, VmData> result = new HashMap<>();
      // Compose properties to retrieve
      String[] propetiesToRetrieve;
      if (retrieveProfileAssingments) {
         propetiesToRetrieve = new String[] {
               VM_PATH_PROPERTY, VM_DISKS_PROPERTY, VM_DATASTORE_PROPERTY,
               VM_STORAGE_PROFILE_ASSIGNMENTS
         };
      } else {
         propetiesToRetrieve = new String[] {
               VM_PATH_PROPERTY, VM_DISKS_PROPERTY, VM_DATASTORE_PROPERTY,
               VM_SPBM_PROFILE_MISMATCH
         };
      }

      // Query for data
      PropertyValue[] vmProps =
            QueryUtil.getProperties(_dataService, vmRefs, propetiesToRetrieve);
      if (vmProps != null) {
         for (PropertyValue propValue : vmProps) {
            ManagedObjectReference vmRef = (ManagedObjectReference) propValue.resourceObject;
            if (!result.containsKey(vmRef)) {
               VmData vmData = new VmData();
               vmData.vmRef = vmRef;
               result.put(vmRef, vmData);
            }

            if (propValue.propertyName.equals(VM_PATH_PROPERTY)) {
               result.get(vmRef).vmPath = (String) propValue.value;
            } else if (propValue.propertyName.equals(VM_DISKS_PROPERTY)) {
               result.get(vmRef).virtualDisks = (VirtualDisk[]) propValue.value;
            } else if (propValue.propertyName.equals(VM_DATASTORE_PROPERTY)) {
               result.get(vmRef).vmDatastores = (ManagedObjectReference[]) propValue.value;
            } else if (propValue.propertyName.equals(VM_STORAGE_PROFILE_ASSIGNMENTS)) {
               result.get(vmRef).profileAssignments =
                     (VmStorageProfileAssignmentsData) propValue.value;
            } else if (propValue.propertyName.equals(VM_SPBM_PROFILE_MISMATCH)) {
               // Only a Boolean value is copied, so a missing or differently typed value leaves
               // profileMismatch false.
               if (propValue != null && propValue.value instanceof Boolean) {
                  result.get(vmRef).profileMismatch = (Boolean) propValue.value;
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns every vSAN datastore related to the VC through "allDs", keyed by reference, with
    * name, free space and type filled in and cost fields empty. Items without properties are
    * skipped, and an empty result gives an empty map rather than null.
    */
   private Map<ManagedObjectReference, ReapplyCostDatastoreData> getVsanDatastoresForVc(
                                                                                        ManagedObjectReference vcRef)
                                                                                                                     throws Exception {
      Map<ManagedObjectReference, ReapplyCostDatastoreData> result =
            new HashMap<>();
      // Construct query to retrieve all vsan datastores from the VC
      PropertyConstraint vsanDatastores =
            QueryUtil.createPropertyConstraint(Datastore.class.getSimpleName(),
                  DATASTORE_TYPE_PROP, Comparator.EQUALS, VSAN_DS_TYPE);
      Constraint allVcDatastores =
            QueryUtil.createConstraintForRelationship(vcRef, "allDs",
                  Datastore.class.getSimpleName());
      Constraint allVcVsabDatastores =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                  vsanDatastores, allVcDatastores
            }, Conjoiner.AND);
      QuerySpec querySpec =
            QueryUtil.buildQuerySpec(allVcVsabDatastores, new String[] { DATASTORE_NAME_PROP,
                  DATASTORE_FREE_SPACE_PROP });

      // Retrieve the data
      ResultSet resultSet = QueryUtil.getData(_dataService, querySpec);
      if (resultSet == null || resultSet.items == null) {
         return result;
      }

      // Build the list of vSAN datastores for the given VC
      for (ResultItem resultItem : resultSet.items) {
         ManagedObjectReference dsRef = (ManagedObjectReference) resultItem.resourceObject;
         if (resultItem.properties == null || resultItem.properties.length == 0) {
            continue; // Need properties for creating the data
         }

         // The same datastore reference may appear in several items; its properties are merged
         // into one entry.
         ReapplyCostDatastoreData datastoreData = result.get(dsRef);
         if (datastoreData == null) {
            datastoreData = new ReapplyCostDatastoreData();
            datastoreData.datastoreRef = dsRef;
            datastoreData.datastoreType = VSAN_DS_TYPE;
            result.put(dsRef, datastoreData);
         }

         for (PropertyValue propValue : resultItem.properties) {
            if (DATASTORE_NAME_PROP.equals(propValue.propertyName)) {
               datastoreData.datastoreName = (String) propValue.value;
            } else if (DATASTORE_FREE_SPACE_PROP.equals(propValue.propertyName)) {
               datastoreData.freeSpace = (Long) propValue.value;
            }
         }
      }

      return result;
   }

   /**
    * The disk's vSAN uuid is backingObjectId, and vmPath is left null, so the result key uses the
    * uuid.
    */
   private CalculateReconfigureCostSpec createReconfigureCostSpecForDisk(
                                                                         VirtualDisk.FlatVer2BackingInfo diskBackingInfo,
                                                                         ProfileId diskProfileId) {
      CalculateReconfigureCostSpec diskSpec = new CalculateReconfigureCostSpec();
      diskSpec.diskVsanUuid = diskBackingInfo.backingObjectId;
      diskSpec.profileId = diskProfileId;
      diskSpec.storageContainer = diskBackingInfo.datastore;

      return diskSpec;
   }

   /**
    * Finds the VM home by name: the bracketed datastore name in vmPath must equal the
    * datastoreName of one of the VM's datastores that is in vsanDatastores. For example,
    * "[vsanDatastore] 1234/vm1.vmx" matches the entry named "vsanDatastore". Returns null when
    * nothing matches.
    */
   private ManagedObjectReference getVmHomeDatastore(VmData vmData, Map<ManagedObjectReference, ReapplyCostDatastoreData> vsanDatastores) {
      if (vmData == null || vmData.vmDatastores == null || vsanDatastores == null) {
         return null;
      }
      String vmHomeDatastoreName = vmData.getVmPathDatastoreName();
      if (vmHomeDatastoreName == null) {
         return null;
      }

      for (ManagedObjectReference dsRef : vmData.vmDatastores) {
         if (vsanDatastores.containsKey(dsRef)
               && vmHomeDatastoreName.equals(vsanDatastores.get(dsRef).datastoreName)) {
            return dsRef; // We found the vm home datastore
         }
      }

      return null;
   }

   private class VmData {
      public ManagedObjectReference vmRef;
      public String vmPath;
      public VirtualDisk[] virtualDisks;
      public VmStorageProfileAssignmentsData profileAssignments;
      /**
       * Stays false unless the mismatch property was fetched and held a Boolean.
       */
      public boolean profileMismatch;
      public ManagedObjectReference[] vmDatastores;

      /**
       * Returns the trimmed text between a leading '[' and the first ']'; for example, "[ ds1 ]
       * x/vm.vmx" gives "ds1". A path without a leading '[' or without a later ']' gives null, and
       * "[]x" gives "".
       */
      public String getVmPathDatastoreName() {
         if (vmPath == null || vmPath.startsWith("[") == false) {
            return null;
         }

         int endIndex = vmPath.indexOf("]");
         if (endIndex > 0) {
            return vmPath.substring(1, endIndex).trim();
         }

         return null;
      }
   }

   /**
    * The host chosen for a datastore, together with the version that won the comparison in
    * getConnectedHosts.
    */
   private class HostData {
      ManagedObjectReference hostReference;
      Version hostVersion;

      public HostData(ManagedObjectReference reference, Version version) {
         hostReference = reference;
         hostVersion = version;
      }
   }

   /**
    * Turns each create spec into a NewPolicyBatch and calls canProvisionObjects once, then pairs
    * the flat cost array with the specs by position, spec by spec and size by size. For example,
    * spec A with sizes 1 and 2 and spec B with size 3 take costs[0], costs[1] and costs[2]. If
    * fewer costs return, the trailing entries keep a null cost.
    */
   private VsanCreateCostData[] getVsanCalculatedCreateCost(ManagedObjectReference hostRef,
                                                            VsanCalculateCreateCostBatchSpec batchSpec)
                                                                                                       throws Exception {
      if (batchSpec == null || batchSpec.specs == null || batchSpec.specs.length == 0) {
         return null; // No specs to calculate.
      }

      VsanInternalSystem vsanSystem =
            getHostVsanInternalSystem(_dataService, hostRef);
      if (vsanSystem == null) {
         return null; // Default.
      }

      // Translate VsanCalculateCreateCost to NewPolicyBatch
      VsanCalculateCreateCostSpec[] specs = batchSpec.specs;
      NewPolicyBatch[] newPolicyBatch = new NewPolicyBatch[specs.length];
      for (int i = 0; i < specs.length; i++) {
         newPolicyBatch[i] = new NewPolicyBatch();
         newPolicyBatch[i].policy = specs[i].policy;
         newPolicyBatch[i].size = specs[i].size;
      }

      PolicySatisfiability[] costs = vsanSystem.canProvisionObjects(
            newPolicyBatch, batchSpec.ignoreSatisfiability);

      List<VsanCreateCostData> result = new ArrayList<>();
      int index = 0;
      for (VsanCalculateCreateCostSpec spec : specs) {
         for (long size : spec.size) {
            VsanCreateCostData data = new VsanCreateCostData();
            data.profileId = spec.profileId;
            data.size = size;

            if (costs != null && index < costs.length) {
               data.cost = costs[index];
               index++;
            }

            result.add(data);
         }
      }

      return result.toArray(new VsanCreateCostData[0]);
   }

   /**
    * Sends one PolicyChangeBatch per spec, holding the disk uuids plus the vSAN uuid parsed from
    * each VM path. The returned costs are matched by their uuid field, not by position. Entries
    * are emitted per spec with VM paths first, then disks; when a uuid repeats, the last cost
    * wins.
    */
   private VsanReconfigureCostData[] getVsanCalculatedReconfigureCost(ManagedObjectReference hostRef,
                                                            VsanCalculateReconfigureCostBatchSpec batchSpec)
                                                                                                       throws Exception {
      VsanInternalSystem vsanSystem =
            getHostVsanInternalSystem(_dataService, hostRef);

      if (vsanSystem == null || batchSpec == null || batchSpec.specs == null
            || batchSpec.specs.length == 0) {
         return null; // No specs to calculate.
      }

      VsanCalculateReconfigureCostSpec[] specs = batchSpec.specs;
      PolicyChangeBatch[] policyChangeBatch = new PolicyChangeBatch[specs.length];
      for (int i = 0; i < specs.length; i++) {
         policyChangeBatch[i] = new PolicyChangeBatch();
         policyChangeBatch[i].policy = specs[i].policy;
         List<String> uuid = new ArrayList<>();
         if (specs[i].diskVsanUuids != null) {
            for (String diskUuid : specs[i].diskVsanUuids) {
               uuid.add(diskUuid);
            }
         }
         if (specs[i].vmPaths != null) {
            for (String vmPath : specs[i].vmPaths) {
               String vmHomeUuid = getVmHomeVsanUuid(vmPath);
               // A VM path with no parsable uuid is not sent to the host, but it still gets an
               // entry below with cost unset.
               if (vmHomeUuid != null) {
                  uuid.add(vmHomeUuid);
               }
            }
         }
         policyChangeBatch[i].uuid = uuid.toArray(new String[0]);
      }

      PolicySatisfiability[] costs = vsanSystem.reconfigurationSatisfiable(policyChangeBatch,
            batchSpec.ignoreSatisfiability);

      Map<String, PolicySatisfiability> costsMap = new HashMap<>();
      if (costs != null) {
         for (PolicySatisfiability policyCost : costs) {
            if (policyCost != null && policyCost.uuid != null) {
               costsMap.put(policyCost.uuid, policyCost);
            }
         }
      }

      List<VsanReconfigureCostData> result = new ArrayList<>();
      for (VsanCalculateReconfigureCostSpec spec : specs) {
         if (spec.vmPaths != null) {
            for (String vmPath : spec.vmPaths) {
               VsanReconfigureCostData costData = new VsanReconfigureCostData();
               costData.vmPath = vmPath;
               String vmHomeUuid = getVmHomeVsanUuid(vmPath);
               if (vmHomeUuid != null && costsMap.containsKey(vmHomeUuid)) {
                  costData.cost = costsMap.get(vmHomeUuid);
               }

               result.add(costData);
            }
         }

         if (spec.diskVsanUuids != null) {
            for (String diskUuid : spec.diskVsanUuids) {
               VsanReconfigureCostData costData = new VsanReconfigureCostData();
               costData.diskVsanUuid = diskUuid;
               if (costsMap.containsKey(diskUuid)) {
                  costData.cost = costsMap.get(diskUuid);
               }
               result.add(costData);
            }
         }
      }

      return result.toArray(new VsanReconfigureCostData[0]);
   }

   /**
    * Takes the text between the first ']' and the first '/', so "[vsanDatastore] 1234/vm1.vmx"
    * gives "1234". A path with no ']', or whose first '/' comes before the ']', gives null.
    */
   private static String getVmHomeVsanUuid(String vmFilePath) {
      if (vmFilePath == null) {
         return null;
      }

      int startIndex = vmFilePath.indexOf(']');
      int endIndex = vmFilePath.indexOf('/');
      if (startIndex >= 0 && endIndex > startIndex) {
         return vmFilePath.substring(startIndex + 1, endIndex).trim();
      }

      return null;
   }

   /**
    * Reads the host's configManager.vsanInternalSystem reference and turns it into a managed
    * object for the cost calls. If the reference is null it logs and returns null, and callers
    * then produce no cost data.
    */
   private static VsanInternalSystem getHostVsanInternalSystem(DataService dataService,
                                                               ManagedObjectReference hostRef)
                                                                                              throws Exception {
      ManagedObjectReference vsanInternalSystemRef =
            (ManagedObjectReference) QueryUtil.getProperty(dataService, hostRef, HOST_VSAN_INTERNAL_SYSTEM);

      if (vsanInternalSystemRef == null) {
         _logger.error("getHostVsanInternalSystem: failed to retrieve VsanInternalSystem.");
         return null;
      }

      return (VsanInternalSystem) ManagedObjectUtil.getManagedObject(vsanInternalSystemRef);
   }
}
