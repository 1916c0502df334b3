/*
 * Serves the customizeGosSpecData property through the data service. Construction registers this
 * adapter for every object type. getProperties treats each requested object as a VM reference and
 * builds one result item per VM from getCustomizeGosSpecData. Failures are collected per object
 * instead of stopping the batch. getCustomizeGosSpecData fills its result in stages and returns
 * early at the first stage that fails: customize privilege on the VM, read-spec privilege on the
 * vCenter, then no pending customization. After those stages it checks customization resources and
 * keeps only the specs that match the guest's OS family.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.fault.MissingLinuxCustResources;
import com.vmware.vim.binding.vim.fault.MissingWindowsCustResources;
import com.vmware.vim.binding.vim.fault.UncustomizableGuest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.data.CustomizeGosSpecData;
import com.vmware.vsphere.client.h5.vm.impl.CustomizationSpecsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider for the customizeGosSpecData extension property.
 */
public class VmCustomizationSpecsPropertyProviderAdapter implements
      PropertyProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(VmCustomizationSpecsPropertyProviderAdapter.class);
   private static final String CUSTOMIZE_GOS_SPEC_DATA = "customizeGosSpecData";
   private CustomizationSpecsHelper _customizationSpecsHelper;
   private final ObjectReferenceService _objReferenceService;

   private static final String PROP_GUEST_ID = "VirtualMachine/config/guestId";
   private static final String PROP_GUEST_FULL_NAME = "VirtualMachine/config/guestFullName";
   private static final String PROP_PENDING_CUSOMITZATION = "VirtualMachine/config/tools/pendingCustomization";
   private static final String WIN_OS_PREFIX = "win";
   private static final String GOS_TYPE_WINDOWS = "Windows";
   private static final String GOS_TYPE_LINUX = "Linux";

   /**
    * registry must be non-null because the adapter registers itself during construction. The
    * reference service and helper are stored afterwards.
    */
   public VmCustomizationSpecsPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         QueryServiceFactory queryServiceFactory,
         ObjectReferenceService objReferenceService) {
      ValidationUtil.paramsNotNull(registry);
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _objReferenceService = objReferenceService;
      _customizationSpecsHelper = new CustomizationSpecsHelper(queryServiceFactory);
   }

   /**
    * Type "*" makes the property available on any object type, which is why getProperties casts
    * objects itself.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = "*";
      ti.properties = new String[] { CUSTOMIZE_GOS_SPEC_DATA };
      return new TypeInfo[] { ti };
   }

   /**
    * Returns null, not an empty set, when there are no objects or no properties. Any exception for
    * an object, including a failed cast, is converted to a method fault and collected. Items then
    * hold only the objects that succeeded. For example, three VMs with one failure give two items
    * and an error wrapping one fault.
    */
   public ResultSet getProperties(PropertyRequestSpec propRequestSpec) {
      ValidationUtil.paramsNotNull(propRequestSpec);
      Object[] objects = propRequestSpec.objects;
      PropertySpec[] properties = propRequestSpec.properties;
      if (objects == null || objects.length == 0 || properties == null
            || properties.length == 0) {
         return null;
      }
      ResultSet result = new ResultSet();
      ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();
      ArrayList<Exception> faults = new ArrayList<Exception>();
      for (Object obj : objects) {
         try {
            // The lookup gives the same answer for every object. If no spec names the property,
            // the loop adds no items and reports no fault.
            PropertySpec propSpec = getPropertyRequested(CUSTOMIZE_GOS_SPEC_DATA,
                  properties);
            if (propSpec != null) {
               ManagedObjectReference vmRef = (ManagedObjectReference) obj;
               // The vCenter id is read from the first parameter of the matching spec, so that
               // spec must carry at least one parameter.
               String vCenterId = (String) propSpec.parameters[0].parameter;
               CustomizeGosSpecData customizationSpecData = getCustomizeGosSpecData(
                     vmRef, vCenterId);
               ResultItem ri = createResultItem(obj, customizationSpecData,
                     CUSTOMIZE_GOS_SPEC_DATA);
               resultItems.add(ri);
            }
         } catch (Exception e) {
            faults.add(MixedUtil.getMethodFault(e));
         }
      }
      if (!faults.isEmpty()) {
         result.error = new CompositeException(faults);
      }
      result.items = resultItems.toArray(new ResultItem[0]);
      return result;
   }

   /**
    * Returns the first spec, in array order, whose names include the property. Later specs naming
    * it again are ignored.
    */
   private PropertySpec getPropertyRequested(String property,
         PropertySpec[] properties) {
      PropertySpec pSpec = null;
      for (int i = 0; i < properties.length; i++) {
         pSpec = properties[i];
         for (String p : pSpec.propertyNames) {
            if (property.equals(p)) {
               return pSpec;
            }
         }
      }
      return null;
   }

   private CustomizeGosSpecData getCustomizeGosSpecData(ManagedObjectReference vmRef,
         String vCenterId) throws Exception {

      CustomizeGosSpecData data = new CustomizeGosSpecData();
      ManagedObjectReference vcRef = (ManagedObjectReference) _objReferenceService
            .getReference(vCenterId, true);
      // The VM privilege is checked first. When it is denied, the data returns with only this flag
      // set and the vCenter privilege is never checked.
      data.vmCustomizePrivGranted = _customizationSpecsHelper
            .isCustomizeSpecPrivilegeGrantedOnVm(vmRef);
      if (!data.vmCustomizePrivGranted) {
         _logger.info("Customize spec privileges are not granted on VM: "
               + vmRef);
         return data;
      }

      data.vcReadSpecPrivGranted = _customizationSpecsHelper
            .isReadSpecsPrivilegeGrantedOnVcenter(vcRef);
      if (!data.vcReadSpecPrivGranted) {
         return data;
      }

      // Values come back in request order and are read by index: 0 is the guest id, 1 the full
      // name, 2 the pending customization.
      List<Object> vmProperties = _customizationSpecsHelper.fetchVmProperties(vmRef,
            PROP_GUEST_ID, PROP_GUEST_FULL_NAME, PROP_PENDING_CUSOMITZATION);
      String guestId = (String) vmProperties.get(0);
      String guestFullName = (String) vmProperties.get(1);
      // Customization counts as pending whenever the property holds a non-empty string; null or ""
      // means not pending.
      boolean pendingCustomization = !StringUtil.isNullOrEmpty((String) vmProperties
            .get(2));

      data.guestId = guestId;
      data.guestFullName = guestFullName;
      data.pendingCustomization = pendingCustomization;

      // A pending customization returns the guest details without compatibility or specs.
      if (pendingCustomization) {
         return data;
      }

      CustomizationSpecInfo[] filteredSpecs = null;

      // The spec manager comes from the vCenter resolved from the request parameter, not from the
      // VM's own server.
      VcService service = VimSessionUtil.getService(vcRef.getServerGuid());
      CustomizationSpecManager manager = ManagedObjectUtil
            .<CustomizationSpecManager> getManagedObject(service
                  .getServiceInstanceContent().customizationSpecManager);

      try {
         manager.checkResources(guestId);
         CustomizationSpecInfo[] specs = manager.getInfo();
         if (specs != null) {
            // Only the "win" prefix decides the family. For example, "windows9Guest" maps to
            // Windows, while "ubuntu64Guest" or any other id maps to Linux.
            String sourceVmGuestOsType = guestId.startsWith(WIN_OS_PREFIX) ? GOS_TYPE_WINDOWS
                  : GOS_TYPE_LINUX;
            data.guestType = sourceVmGuestOsType;
            filteredSpecs = filterSpecs(specs, sourceVmGuestOsType);
         }

         // This is reached only when checkResources passed. If getInfo returned null, guestType
         // stays unset and the filtered specs stay null.
         data.compatibility = CustomizeGosSpecData.Compatibility.CUSTOMIZATION_RESOURCES_VALID;
      } catch (MissingWindowsCustResources e) {
         _logger.debug(e.getMessage(), e);

         data.compatibility = CustomizeGosSpecData.Compatibility.MISSING_WINDOWS_CUSTOMIZATION;
      } catch (MissingLinuxCustResources e) {
         _logger.debug(e.getMessage(), e);

         data.compatibility = CustomizeGosSpecData.Compatibility.MISSING_LINUX_CUSTOMIZATION;
      } catch (UncustomizableGuest e) {
         _logger.debug(e.getMessage(), e);

         data.compatibility = CustomizeGosSpecData.Compatibility.UNCUSTOMIZABLE_GUEST;
      }

      // relevantSpecs is null after any of the caught faults or when the manager had no specs.
      // Otherwise it holds only the specs of the guest's family.
      data.relevantSpecs = filteredSpecs;

      return data;
   }

   /**
    * Spec types are matched exactly against "Windows" or "Linux". Non-matching specs are dropped
    * and order is kept.
    */
   private CustomizationSpecInfo[] filterSpecs(CustomizationSpecInfo[] specs,
         String typeToFilterBy) {
      List<CustomizationSpecInfo> list = new ArrayList<CustomizationSpecInfo>();
      for (CustomizationSpecInfo spec : specs) {
         if (typeToFilterBy.equals(spec.type)) {
            list.add(spec);
         }
      }

      return list.toArray(new CustomizationSpecInfo[0]);
   }

   /**
    * Wraps one property value in a result item, with the same resource object set on both the
    * value and the item.
    */
   private ResultItem createResultItem(Object obj, Object objValue, String propertyName) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = obj;
      pv.propertyName = propertyName;
      pv.value = objValue;

      ResultItem ri = new ResultItem();
      ri.resourceObject = obj;
      ri.properties = new PropertyValue[] { pv };

      return ri;
   }

}
