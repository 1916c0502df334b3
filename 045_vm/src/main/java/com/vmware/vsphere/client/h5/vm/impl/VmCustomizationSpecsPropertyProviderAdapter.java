/*
 * Answers data-service requests for the "customizeGosSpecData" property. For each requested object
 * it builds one record holding customization privileges, guest OS identity, pending-customization
 * state, resource compatibility and the specs matching the guest's OS family. getProperties looks
 * at each object's runtime type. A ManagedObjectReference is used as the VM reference and goes
 * through VM privilege, vCenter privilege and VM property checks in the helper. A URI takes its
 * vCenter reference and guest id from the request parameters and skips the VM checks. Both paths
 * stop early on a missing privilege; otherwise retrieveGuestOsData queries the vCenter's
 * customization spec manager.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.fault.MissingLinuxCustResources;
import com.vmware.vim.binding.vim.fault.MissingWindowsCustResources;
import com.vmware.vim.binding.vim.fault.UncustomizableGuest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.data.CustomizeGosSpecData;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides property "customizeGosSpecData". Retrieves data for the existing
 * customization specs compatible with the VM guest OS. Also retrieves whether
 * the customization privileges are granted on the vCenter server and the VM.
 * Based on this information helps to determine if there is an issue with the
 * Guest OS customization of the VM.
 * Refer to {@link CustomizeGosSpecData}.
 */
public class VmCustomizationSpecsPropertyProviderAdapter implements PropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(VmCustomizationSpecsPropertyProviderAdapter.class);
   private static final String CUSTOMIZE_GOS_SPEC_DATA = "customizeGosSpecData";
   private static final String PROP_GUEST_ID = "VirtualMachine/config/guestId";
   private static final String PROP_GUEST_FULL_NAME = "VirtualMachine/config/guestFullName";
   private static final String PROP_PENDING_CUSOMITZATION = "VirtualMachine/config/tools/pendingCustomization";
   /**
    * Guest ids starting with this prefix are classed Windows; every other guest id is classed
    * Linux.
    */
   private static final String WIN_OS_PREFIX = "win";
   private static final String GOS_TYPE_WINDOWS = "Windows";
   private static final String GOS_TYPE_LINUX = "Linux";

   /**
    * Performs the privilege checks and VM property fetches; created once in the constructor and
    * shared by all requests.
    */
   private CustomizationSpecsHelper _customizationSpecsHelper;

   /**
    * Constructing the adapter registers it, so the property becomes available here; a null
    * registry fails Validate before anything is registered.
    */
   public VmCustomizationSpecsPropertyProviderAdapter(DataServiceExtensionRegistry registry,
         QueryServiceFactory queryServiceFactory) {
      Validate.notNull(registry);
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _customizationSpecsHelper = new CustomizationSpecsHelper(queryServiceFactory);
   }

   /**
    * The "*" type offers the property for objects of any type, so getProperties has to check each
    * object's runtime class itself.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = "*";
      ti.properties = new String[] {
         CUSTOMIZE_GOS_SPEC_DATA
      };
      return new TypeInfo[] {
         ti
      };
   }

   /**
    * Returns null, not an empty ResultSet, when there are no objects or no property specs. If the
    * property is not requested, no items are produced. An object that is neither a
    * ManagedObjectReference nor a URI still yields an item, with a null value.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propRequestSpec) {

      Validate.notNull(propRequestSpec);
      Object[] objects = propRequestSpec.objects;
      PropertySpec[] properties = propRequestSpec.properties;
      if (objects == null || objects.length == 0 || properties == null
            || properties.length == 0) {
         return null;
      }

      ResultSet result = new ResultSet();
      ArrayList<ResultItem> resultItems = new ArrayList<>();
      ArrayList<Exception> faults = new ArrayList<>();

      for (Object obj : objects) {
         try {
            // The lookup does not depend on obj, so it gives the same result on every iteration.
            PropertySpec propSpec = getPropertyRequested(CUSTOMIZE_GOS_SPEC_DATA, properties);
            if (propSpec != null) {
               CustomizeGosSpecData customizationSpecData = null;

               if (obj instanceof ManagedObjectReference) {
                  ManagedObjectReference vmRef = (ManagedObjectReference) obj;
                  // VC reference is passed as the first parameter.
                  ManagedObjectReference vcRef = (ManagedObjectReference) propSpec.parameters[0].parameter;

                  customizationSpecData = getCustomizeGosSpecData(vmRef, vcRef);
               }

               if (obj instanceof URI) {
                  ManagedObjectReference vcRef = null;
                  String gosId = null;
                  // Parameters are matched by runtime type, not position; when several share a
                  // type the last one wins, and a missing one leaves its variable null.
                  for (ParameterSpec property : propSpec.parameters) {
                     if (property.parameter instanceof ManagedObjectReference) {
                        vcRef = (ManagedObjectReference) property.parameter;
                     }
                     if (property.parameter instanceof String) {
                        gosId = (String) property.parameter;
                     }
                  }
                  customizationSpecData = getCustomizeGosSpecData(vcRef, gosId);
               }

               ResultItem ri = createResultItem(obj, customizationSpecData,
                     CUSTOMIZE_GOS_SPEC_DATA);
               resultItems.add(ri);
            }
         } catch (Exception e) {
            // Failures are collected per object and the loop continues, so one failing object does
            // not drop the results of the others.
            faults.add(MixedUtil.getMethodFault(e));
         }
      }
      if (!faults.isEmpty()) {
         result.error = new CompositeException(faults);
      }
      // Items are always set, possibly as an empty array, even when an error is also reported.
      result.items = resultItems.toArray(new ResultItem[0]);
      return result;
   }

   /**
    * Returns the first spec whose propertyNames contain the name, or null when none does.
    */
   private PropertySpec getPropertyRequested(String property, PropertySpec[] properties) {
      for (PropertySpec pSpec : properties) {
         for (String p : pSpec.propertyNames) {
            if (property.equals(p)) {
               return pSpec;
            }
         }
      }
      return null;
   }

   /**
    * @return never null.
    */
   private CustomizeGosSpecData getCustomizeGosSpecData(ManagedObjectReference vmRef,
         ManagedObjectReference vcRef) throws Exception {
      // Fields not reached before an early return keep their default values.
      CustomizeGosSpecData data = new CustomizeGosSpecData();

      // Checking the VM privilege first means vCenter privileges and VM properties are never
      // fetched for a user who lacks it.
      data.vmCustomizePrivGranted = _customizationSpecsHelper
            .isCustomizeSpecPrivilegeGrantedOnVm(vmRef);
      if (!data.vmCustomizePrivGranted) {
         _logger.info("Customize spec privileges are not granted on VM: " + vmRef);
         return data;
      }

      List<Boolean> areCustSpecsPrivilegesGrantedOnVcenter = _customizationSpecsHelper
            .areCustSpecsPrivilegesGrantedOnVcenter(vcRef);
      // The helper's list is read by position: index 0 is the read privilege and index 1 the
      // modify privilege.
      data.vcReadSpecPrivGranted = areCustSpecsPrivilegesGrantedOnVcenter.get(0);
      if (!data.vcReadSpecPrivGranted) {
         _logger.info("Read customization specifications privilege is not granted on VC: "
               + vcRef);
         return data;
      }
      // The modify flag is only recorded once read is granted; without read it keeps its default.
      data.vcModifySpecPrivGranted = areCustSpecsPrivilegesGrantedOnVcenter.get(1);

      List<Object> vmProperties = _customizationSpecsHelper.fetchVmProperties(vmRef,
            PROP_GUEST_ID,
            PROP_GUEST_FULL_NAME, PROP_PENDING_CUSOMITZATION);

      // The code relies on values coming back in the order of the names passed: guest id, full
      // name, pending customization.
      String guestId = (String) vmProperties.get(0);
      String guestFullName = (String) vmProperties.get(1);
      // Any non-empty value counts as pending; null or "" gives false.
      boolean pendingCustomization = StringUtils.isNotEmpty((String) vmProperties.get(2));
      data.guestId = guestId;
      data.guestFullName = guestFullName;
      data.pendingCustomization = pendingCustomization;

      // When a customization is already pending, the resource check and spec retrieval are
      // skipped, leaving compatibility and relevantSpecs unset.
      if (pendingCustomization) {
         return data;
      }

      retrieveGuestOsData(vcRef, guestId, data);

      return data;
   }

   /**
    * There is no VM to check on this path, so the VM privilege is taken as granted. guestFullName
    * and pendingCustomization keep their defaults, and the caller's guest id goes straight to
    * retrieveGuestOsData.
    */
   private CustomizeGosSpecData getCustomizeGosSpecData(ManagedObjectReference vcRef,
         String guestId) throws Exception {
      CustomizeGosSpecData data = new CustomizeGosSpecData();

      data.vmCustomizePrivGranted = true;

      List<Boolean> areCustSpecsPrivilegesGrantedOnVcenter = _customizationSpecsHelper
            .areCustSpecsPrivilegesGrantedOnVcenter(vcRef);
      data.vcReadSpecPrivGranted = areCustSpecsPrivilegesGrantedOnVcenter.get(0);
      if (!data.vcReadSpecPrivGranted) {
         _logger.info("Read customization specifications privilege is not granted on VC: "
               + vcRef);
         return data;
      }
      data.vcModifySpecPrivGranted = areCustSpecsPrivilegesGrantedOnVcenter.get(1);

      retrieveGuestOsData(vcRef, guestId, data);

      return data;
   }

   /**
    * Fills up the customize GOS data passed as parameter.
    * 
    * @param data about the VM the customization will happen for. Should be not null.
    */
   private void retrieveGuestOsData(ManagedObjectReference vcRef, String guestId,
         CustomizeGosSpecData data)
         throws Exception {
      CustomizationSpecManager manager;
      CustomizationSpecInfo[] filteredSpecs = null;

      // The service is found by the server guid of vcRef, and the spec manager is taken from that
      // service's instance content.
      VcService vc = VimSessionUtil.getService(vcRef.getServerGuid());
      manager = (CustomizationSpecManager) ManagedObjectUtil
            .getManagedObject(vc.getServiceInstanceContent().customizationSpecManager);
      try {
         // checkResources() throws faults if the VM guest OS is not
         // customizable.
         manager.checkResources(guestId);

         // If getInfo returns null, guestType stays unset and relevantSpecs stays null, yet
         // compatibility is still marked valid.
         CustomizationSpecInfo[] specs = manager.getInfo();
         if (specs != null) {
            // filter specs
            String sourceVmGuestOsType = guestId.startsWith(WIN_OS_PREFIX) ? GOS_TYPE_WINDOWS
                  : GOS_TYPE_LINUX;
            // For example, "windows9Guest" starts with "win" and gives "Windows", while
            // "rhel7_64Guest" gives "Linux".
            data.guestType = sourceVmGuestOsType;
            filteredSpecs = filterSpecs(specs, sourceVmGuestOsType);

         }
         // Reached only when checkResources did not throw.
         data.compatibility = CustomizeGosSpecData.Compatibility.CUSTOMIZATION_RESOURCES_VALID;
      } catch (MissingWindowsCustResources e) {
         // Each of the three recognised faults is logged at debug level and mapped to a
         // compatibility value; any other exception propagates to getProperties.
         _logger.debug(e.getMessage(), e);
         data.compatibility = CustomizeGosSpecData.Compatibility.MISSING_WINDOWS_CUSTOMIZATION;
      } catch (MissingLinuxCustResources e) {
         _logger.debug(e.getMessage(), e);
         data.compatibility = CustomizeGosSpecData.Compatibility.MISSING_LINUX_CUSTOMIZATION;
      } catch (UncustomizableGuest e) {
         _logger.debug(e.getMessage(), e);
         data.compatibility = CustomizeGosSpecData.Compatibility.UNCUSTOMIZABLE_GUEST;
      }

      // When checkResources throws, filteredSpecs is still null, so guests that cannot be
      // customized get null relevantSpecs.
      data.relevantSpecs = filteredSpecs;
   }

   /**
    * Keeps the input order and matches spec.type exactly and case-sensitively against "Windows" or
    * "Linux"; returns an empty array, never null, when nothing matches.
    */
   private CustomizationSpecInfo[] filterSpecs(CustomizationSpecInfo[] specs,
         String typeToFilterBy) {

      List<CustomizationSpecInfo> list = new ArrayList<>();
      for (CustomizationSpecInfo spec : specs) {
         if (typeToFilterBy.equals(spec.type)) {
            list.add(spec);
         }
      }
      return list.toArray(new CustomizationSpecInfo[0]);
   }

   /**
    * The same object is set as the resource on both the property value and the item, and each item
    * carries exactly one property value.
    */
   private ResultItem createResultItem(Object obj, Object objValue,
         String propertyName) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = obj;
      pv.propertyName = propertyName;
      pv.value = objValue;

      ResultItem ri = new ResultItem();
      ri.resourceObject = obj;
      ri.properties = new PropertyValue[] {
         pv
      };
      return ri;
   }
}
