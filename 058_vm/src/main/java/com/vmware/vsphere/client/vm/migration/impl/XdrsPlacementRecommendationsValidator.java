/*
 * Asks a DRS cluster where a VM should go. It builds a PlacementSpec from the caller's
 * VmPlacementSpec and calls placeVm on the cluster, and any failure becomes the result's error
 * rather than being thrown. validate runs a fixed order of steps. First it decides whether the
 * move crosses vCenter instances, and that choice decides whether the VM's config is fetched along
 * with its cluster. It then builds the spec, carrying over the source cluster's rules for the VM
 * and, when the config was fetched, a config spec with device edits, and only then places the VM.
 * The relocate spec object is shared rather than copied, so changes made while building the spec
 * also show in the caller's VmPlacementSpec.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.check.CheckType;
import com.vmware.vsphere.client.vm.config.impl.ConfigSpecBuilder;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.migration.VmPlacementSpec;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sole purpose of this class is to retrieve the hosts recommended by
 * DRS-Placement Api to be suited for the spec passed as arguments. In case of
 * errors, the error will be returned in the result for the given spec.
 */
public class XdrsPlacementRecommendationsValidator
                                                 implements
                                                       MutationProvider
{
   /**
    * Placement failures are logged at error level, while failed rule lookups are logged only at
    * debug level.
    */
   private static final Log LOGGER = LogFactory.getLog(XdrsPlacementRecommendationsValidator.class);
   
   /**
    * These names are both requested from the data service and matched against the returned values
    * in populateVmData, so the two uses stay in step through these constants.
    */
   private static final String VM_CONFIG_PROPERTY = "config";
   private static final String VM_CLUSTER_RELATION = "cluster";

   /**
    * Used to read VM properties and to work out the valid destination hosts.
    */
   private final DataService _dataService;
   /**
    * Passed to Util.populateVcServiceIfNeeded when deciding whether the move is cross-vCenter.
    */
   private final ServiceLocatorFactory _serviceLocatorFactory;

   public XdrsPlacementRecommendationsValidator(DataService dataService,
                                                ServiceLocatorFactory serviceLocatorFactory)
   {
      _dataService = dataService;
      _serviceLocatorFactory = serviceLocatorFactory;
   }

   /**
    * The returned entity is always clusterRef. On success, result holds the PlacementResult
    * unchanged. On any exception, error holds the fault from MixedUtil.getMethodFault and result
    * is left unset.
    */
   public ValidationResult validate(ManagedObjectReference clusterRef,
                                                 VmPlacementSpec vmPlacementSpec)
   {
      ValidationResult result = new ValidationResult();
      result.entity = clusterRef;
      try {
         // Data from the VM required for XDRS PlaceVm call
         boolean isXvcMigration = isXvcRelocation(vmPlacementSpec);
         // Must run after isXvcRelocation, because its answer decides whether the config property
         // is fetched. A failure here skips placeVm and lands in the catch.
         PropertyValue[] vmData = getVmData(vmPlacementSpec.vm, isXvcMigration);

         PlacementSpec placementSpec =
                  createPlacementSpec(vmPlacementSpec, vmData);

         ClusterComputeResource cluster =
                  (ClusterComputeResource) ManagedObjectUtil
                           .getManagedObject(clusterRef);

         PlacementResult vmPlacementResult = cluster.placeVm(placementSpec);

         result.result = vmPlacementResult;
      } catch (Exception ex) {
         LOGGER.error("Cannot retrieve cluster placement recommendation!", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   //--------------------------------------------------------------------------
   // Internal Methods
   //--------------------------------------------------------------------------

   private final boolean isXvcRelocation(VmPlacementSpec vmPlacementSpec) {
      // The pair wraps the same relocateSpec object, so if populateVcServiceIfNeeded sets its
      // service field, the check below sees it.
      LocationSpecPair locationSpecPair = createLocationSpecPair(vmPlacementSpec);
      Util.populateVcServiceIfNeeded(locationSpecPair, _serviceLocatorFactory);
      
      // A non-null service marks the move as cross-vCenter. When it stays null, only the cluster
      // relation is fetched.
      return vmPlacementSpec.relocateSpec.service != null;
   }

   /**
    * @param isXvcRelocation - if true the VM config is also retrieved.
    */
   private final PropertyValue[] getVmData(ManagedObjectReference vm,
                                           boolean isXvcRelocation) throws Exception {
      String[] vmProperties;
      
      if(isXvcRelocation) {
         vmProperties = new String[] {
            VM_CLUSTER_RELATION,
            VM_CONFIG_PROPERTY
         };
      } else {
         vmProperties = new String[] {
            VM_CLUSTER_RELATION
         }; 
      }
      return QueryUtil.getProperties(_dataService, vm, vmProperties);
   }

   private final PlacementSpec createPlacementSpec(
                                                    VmPlacementSpec vmPlacementSpec,
                                                    PropertyValue[] vmData) throws Exception {
      PlacementSpec placementSpec = new PlacementSpec();
      placementSpec.priority = vmPlacementSpec.priority;
      placementSpec.vm = vmPlacementSpec.vm;
      placementSpec.relocateSpec = vmPlacementSpec.relocateSpec;
      // When the target is a StoragePod, it is moved into storagePods and datastore is cleared.
      // Because relocateSpec is shared, the caller's spec loses the datastore as well. A plain
      // datastore is left where it is.
      ManagedObjectReference storageRef = vmPlacementSpec.relocateSpec.datastore;
      if (storageRef != null
                && ManagedObjectUtil.isOfType(storageRef, StoragePod.class)) {
         placementSpec.storagePods = new ManagedObjectReference[] { storageRef };
         placementSpec.relocateSpec.datastore = null;
      }
      populateVmData(placementSpec, vmData);
      
      LocationSpecPair locationSpecPair = createLocationSpecPair(vmPlacementSpec);
      // Hosts are derived from the relocate spec's pool, after the datastore change above, using a
      // fresh pair built from the same relocate spec.
      placementSpec.hosts = Util.getValidDestinationHosts(placementSpec.relocateSpec.pool, locationSpecPair, _dataService);
      return placementSpec;
   }

   /**
    * Builds a pair whose entity is the VM and whose location spec shares relocateSpec and
    * priority. validate builds one twice, once in isXvcRelocation and once in createPlacementSpec.
    */
   private static final LocationSpecPair createLocationSpecPair(VmPlacementSpec vmPlacementSpec) {
      LocationSpec locationSpec = new LocationSpec();
      locationSpec.relocateSpec = vmPlacementSpec.relocateSpec;
      locationSpec.priority = vmPlacementSpec.priority;
      locationSpec.testsToRun =
               new CheckType[] { CheckType.sourceTests, CheckType.resourcePoolTests,
                        CheckType.hostTests, CheckType.networkTests,
                        CheckType.datastoreTests };

      LocationSpecPair locationSpecPair = new LocationSpecPair();
      locationSpecPair.entity = vmPlacementSpec.vm;
      locationSpecPair.spec = locationSpec;
      return locationSpecPair;
   }

   private static final void populateVmData(PlacementSpec placementSpec,
                                            PropertyValue[] vmData) throws Exception {
      ClusterComputeResource sourceCluster = null;
      ConfigSpec configSpec = null;

      // Values are matched by property name and by type, so the array order does not matter. A
      // null entry, or a value of an unexpected type, is ignored.
      for (PropertyValue propVal : vmData) {
         if (propVal == null) {
            continue;
         }
         
         if (VM_CLUSTER_RELATION.equals(propVal.propertyName)
                  && propVal.value instanceof ManagedObjectReference) {
            
            ManagedObjectReference sourceClusterRef =
                     (ManagedObjectReference) propVal.value;
            sourceCluster =
                     (ClusterComputeResource) ManagedObjectUtil
                              .getManagedObject(sourceClusterRef);
         } else if (VM_CONFIG_PROPERTY.equals(propVal.propertyName)
                  && propVal.value instanceof ConfigInfo) {
            
            ConfigInfo vmConfigInfo =
                     (ConfigInfo) propVal.value;
            
            // As the config info is read-only,
            // we need to create a ConfigSpec that will
            // hold its information.
            configSpec = ConfigSpecBuilder.createSpec(vmConfigInfo);
            
            // Populate the device changes needed for
            // the X-VC XVMOTION.
            populateDeviceChange(configSpec, vmConfigInfo);
         }
      }

      // Copy the current DRS rules for the given VM, if cluster
      // is available.
      if (null != sourceCluster) {
         RuleInfo[] existingVmRules = null;
         try {
            // A failed lookup is only logged and leaves rules null, so placement still goes ahead
            // without the VM's existing rules.
            existingVmRules = sourceCluster.findRulesForVm(placementSpec.vm);
         } catch (Exception ex) {
            LOGGER.debug("Error, while retrieving existing VM DRS rules!", ex);
         }
         // If no source cluster was found, this line is skipped and rules keeps whatever the new
         // PlacementSpec had.
         placementSpec.rules = existingVmRules;
      }

      // Set the configSpec if there is any
      if(configSpec != null) {
         placementSpec.configSpec = configSpec;
      }
   }

   /**
    * This operation creates the deviceChange for the VM placement spec. This
    * process is called when XVC XVMOTION is about to occur. VMs
    * with: 1) NICs 2) NVDIMM 3) Disks go through this process.
    * 
    */
   private static final void populateDeviceChange(ConfigSpec configSpec, 
                                                 ConfigInfo configInfo) {
      // Only NICs, NVDIMMs and disks get edit entries, and all other devices are left out. For a
      // VM with two disks, one NIC and a CD-ROM, three specs result, and the two disk specs also
      // carry fileOperation replace. The finished list replaces any deviceChange the builder had
      // set.
      List<VirtualDeviceSpec> deviceSpecs = new ArrayList<>();
      for (VirtualDevice vmDevice : configInfo.hardware.device) {
         if (vmDevice instanceof VirtualEthernetCard
                  || vmDevice instanceof VirtualNVDIMM
                  || vmDevice instanceof VirtualDisk) {
            VirtualDeviceSpec vmDeviceSpec = new VirtualDeviceSpec();
            vmDeviceSpec.operation = VirtualDeviceSpec.Operation.edit;
            vmDeviceSpec.device = vmDevice;

            // If the VirtualDevice is VirtualDisk,
            // the fileOperation shall be set regardless
            if (vmDevice instanceof VirtualDisk) {
               vmDeviceSpec.fileOperation = VirtualDeviceSpec.FileOperation.replace;
            }
            deviceSpecs.add(vmDeviceSpec);
         }
      }

      // Copy the deviceSpec list to the original configSpec
      configSpec.deviceChange =
               ArrayUtil.toArray(deviceSpecs, VirtualDeviceSpec.class);
   }
}
