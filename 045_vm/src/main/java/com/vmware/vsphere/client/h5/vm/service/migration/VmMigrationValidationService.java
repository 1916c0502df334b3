package com.vmware.vsphere.client.h5.vm.service.migration;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationFlowValidationData;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationFlowValidationSpec;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * VM Migration Validation Service.
 */
public class VmMigrationValidationService implements MutationProvider {
   private static final String PROP_VM_NAME = "name";
   private static final String PROP_VM_POWERSTATE = "powerState";
   private static final String PROP_VM_HOST = "host";
   private static final String PROP_VM_FTSTATE = "runtime/faultToleranceState";
   private static final String PROP_VM_FTINFO = "config/ftInfo";
   private static final String PROP_VM_DEVICES = "config/hardware/device";
   private static final String PROP_VM_MANAGED_BY_INFO = "managedByInfo";
   private static final String PROP_VM_VSAN_FAULT_DOMAIN_NAME = "vsanFaultDomainName";

   private QueryServiceFactory _queryServiceFactory;
   private ObjectReferenceService _objectReferenceService;

   public VmMigrationValidationService(QueryServiceFactory queryServiceFactory,
         ObjectReferenceService objectReferenceService) {
      _queryServiceFactory = queryServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   public ValidationResult validate(VmMigrationFlowValidationSpec spec) {
      ValidationResult validation = new ValidationResult();
      validation.result = new VmMigrationFlowValidationData();

      List<String> vmPropertiesList = new ArrayList<>(
            Arrays.asList(PROP_VM_NAME, PROP_VM_POWERSTATE, PROP_VM_HOST,
                  PROP_VM_FTSTATE, PROP_VM_FTINFO, PROP_VM_DEVICES, PROP_VM_MANAGED_BY_INFO));

      // The vSAN fault domain name is requested only when exactly one VM is validated.
      if (spec.vms.length == 1) {
         vmPropertiesList.add(PROP_VM_VSAN_FAULT_DOMAIN_NAME);
      }

      // The lookups below use the spec.vms strings directly as map keys, so they must match the
      // form returned by getUid for each row.
      Map<String, Map<String, Object>> vmProperties = getVmProperties(spec.vms, vmPropertiesList.toArray(new String[vmPropertiesList.size()]));

      validation.result = validateMigration(spec.vms, vmProperties);

      return validation;
   }

   private VmMigrationFlowValidationData validateMigration(String[] vms, Map<String, Map<String, Object>> vmProperties) {
      VmMigrationFlowValidationData result = new VmMigrationFlowValidationData();
      
      // This must run before stripping, because the devices array is removed from every VM's map
      // on the next line and is absent from the returned properties.
      result.hasNetworkAdapter = hasNetworkAdapter(vmProperties);
      stripVmDevicesProperties(vmProperties);

      // always allow the migration of a single vm
      if (vms.length == 1) {
         // A single VM skips the power-state and FT checks, and its result leaves the errors and
         // warnings arrays unset.
         result.availableVms = vms;
         result.vmProperties = vmProperties;
      } else {

         List<String> ftVms = new ArrayList<String>();
         List<String> normalVms = new ArrayList<String>();

         for (String vm : vms) {
            // A VM with no returned properties is left out of both lists and is not available.
            if (vmProperties.get(vm) == null) {
               continue;
            }
            if (isFtVm(vmProperties.get(vm))) {
               ftVms.add(vm);
            } else {
               normalVms.add(vm);
            }
         }

         List<String> errors = new ArrayList<String>();
         List<String> warnings = new ArrayList<String>();

         // Only non-FT VMs are compared, so a differing power state on an FT VM never causes this
         // error.
         if (!checkVmPowerState(normalVms, vmProperties)) {
            errors.add(VmStringUtil.getString("VmMigrationValidationService.ErrorVmsSamePowerState"));
         }

         // An all-FT selection is an error. A mix only produces a warning, and the FT VMs are then
         // left out of availableVms and the returned properties.
         if (!ftVms.isEmpty() && normalVms.isEmpty()) {
            errors.add(VmStringUtil.getString("VmMigrationValidationService.ErrorAllFTVms"));
         } else if (!ftVms.isEmpty()) {
            warnings.add(VmStringUtil.getString("VmMigrationValidationService.WarningFTVms"));
         }

         // if no errors then mark all non-ft vms as available
         if (errors.isEmpty()) {
            result.availableVms = normalVms.toArray(new String[normalVms.size()]);
            result.vmProperties = vmProperties;

            for (String ftVm : ftVms) {
               // This removes entries from the same map built by getVmProperties, not from a
               // separate copy.
               result.vmProperties.remove(ftVm);
            }
         }

         result.errors = errors.toArray(new String[errors.size()]);
         result.warnings = warnings.toArray(new String[warnings.size()]);
      }

      return result;
   }
   
   /**
    * Determines if any of the specified vms have a network adapter.
    * @param vmProperties
    * @return if any of the vms have a nic device.
    */
   private boolean hasNetworkAdapter(Map<String, Map<String, Object>> vmProperties) {
      for (Map.Entry<String, Map<String, Object>> entry : vmProperties.entrySet()) {
         Map<String, Object> singleVmProperties = entry.getValue();
         VirtualDevice[] devices = (VirtualDevice[]) singleVmProperties.get(PROP_VM_DEVICES);
         // A VM without a device property counts as having no network adapter.
         for (VirtualDevice device : ArrayUtils.nullToEmpty(devices, VirtualDevice[].class)) {
            if (device instanceof VirtualEthernetCard) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Strips the devices property from vmProperties map.
    * @param vmProperties
    */
   private void stripVmDevicesProperties(Map<String, Map<String, Object>> vmProperties) {
      for (Map.Entry<String, Map<String, Object>> entry : vmProperties.entrySet()) {
         entry.getValue().remove(PROP_VM_DEVICES);
      }
   }

   /**
    * Determines whether the specified vms have the same power states.
    * @param vms
    * @param vmProperties
    * @return true if all the vms have the same power state
    */
   private boolean checkVmPowerState(List<String> vms, Map<String, Map<String, Object>> vmProperties) {

      // it is identical if no vms were specified.
      if (CollectionUtils.isEmpty(vms)) {
         return true;
      }

      // get the power state of the first vm
      VirtualMachine.PowerState firstVmState = (VirtualMachine.PowerState) vmProperties
            .get(vms.get(0)).get(PROP_VM_POWERSTATE);

      // compare it to all others
      for (int i = 1; i < vms.size(); i++) {
         VirtualMachine.PowerState currentVmState = (VirtualMachine.PowerState) vmProperties
               .get(vms.get(i)).get(PROP_VM_POWERSTATE);

         // Enum constants compare by identity; a null state matches only another null.
         if (firstVmState != currentVmState) {
            return false;
         }
      }

      return true;
   }

   /**
    * Determines if a vm is a fault tolerance (ft) vm based on the retrieved properties.
    * @param vmProperties
    * @return true if the vm is an ft vm
    */
   private boolean isFtVm(Map<String, Object> vmProperties) {
      VirtualMachine.FaultToleranceState ftState = (VirtualMachine.FaultToleranceState) vmProperties
            .get(PROP_VM_FTSTATE);
      FaultToleranceConfigInfo ftInfo = (FaultToleranceConfigInfo) vmProperties
            .get(PROP_VM_FTINFO);

      // A VM counts as FT only when its runtime FT state is set and configured and its config
      // reports a role above 0. A missing ftInfo or a role of 0 means it is not FT.
      if (ftState != null
            && ftState != VirtualMachine.FaultToleranceState.notConfigured
            && ftInfo != null && ftInfo.role > 0) {
         return true;
      }

      return false;
   }

   /**
    * Converts string array of vms to managed object references.
    * @param vmIds
    * @return the managed object references of the vms
    */
   private ManagedObjectReference[] toRef(String[] vmIds) {
      if (ArrayUtils.isEmpty(vmIds)) {
         return new ManagedObjectReference[0];
      }

      ManagedObjectReference[] result = new ManagedObjectReference[vmIds.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = toRef(vmIds[i]);
      }
      return result;
   }

   /**
    * Converts string vm id to a managed object reference.
    * @param vmId
    * @return the managed object reference of the vm
    */
   private ManagedObjectReference toRef(String vmId) {
      return (ManagedObjectReference) _objectReferenceService
            .getReference(vmId, true);
   }

   /**
    * Gets properties for a array of vmIds.
    * @param vmIds
    * @param properties
    * @return a map where key is a vm and it's value is a map of properties, with their values.
    */
   private Map<String, Map<String, Object>> getVmProperties(String[] vmIds,
         String[] properties) {
      Collection<ManagedObjectReference> vms = Arrays.asList(toRef(vmIds));

      QueryService queryService = _queryServiceFactory.getQueryService();

      ResultSet dsResult = queryService.select(properties)
            .from(VirtualMachine.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, vms).fetch();

      Map<String, Map<String, Object>> result = toPropertyMap(dsResult, properties);

      return result;
   }

   /**
    * Processes the specified query result set converting it to a map, where key is the object id and 
    * values are map of property names with property value. 
    * @param dsResult The query result set.
    * @param requestedProperties
    * @return the map of object ids to their property values
    */
   private Map<String, Map<String, Object>> toPropertyMap(ResultSet dsResult, String[] requestedProperties) {
      // A null result set or no rows yields an immutable empty map.
      List<ResourceItem> resourceItems = dsResult != null ? dsResult.getItems() : null;
      if (resourceItems == null || resourceItems.isEmpty()) {
         return Collections.emptyMap();
      }
      
      Map<String, Map<String, Object>> vmPropertyMap = new HashMap<String, Map<String, Object>>(resourceItems.size());
      for (ResourceItem item : resourceItems) {
         String vmId = _objectReferenceService.getUid(item.getKey());
         // Rows with the same uid are merged into one map, and later rows overwrite earlier values
         // of the same property.
         if (!vmPropertyMap.containsKey(vmId)) {
            vmPropertyMap.put(vmId, new HashMap<String, Object>(requestedProperties.length));
         }
         
         Map<String, Object> propertyValues = vmPropertyMap.get(vmId);
         for (String property : requestedProperties) {
            // Every requested property is stored, as null when the row lacks it, so each VM's key
            // set equals the requested list.
            propertyValues.put(property, item.get(property));
         }
      }

      return vmPropertyMap;
   }

}
