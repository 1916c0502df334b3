package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.fault.CustomizationFault;
import com.vmware.vim.binding.vim.fault.MissingLinuxCustResources;
import com.vmware.vim.binding.vim.fault.MissingWindowsCustResources;
import com.vmware.vim.binding.vim.fault.UncustomizableGuest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.configuration.TimeZoneConfiguration;
import com.vmware.vsphere.client.h5.vm.data.CustomizationSpecData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider that retrieves the list of available Customization
 * Specifications and the time zone configuration.
 */
public class VmCustomizationSpecsPropertyProvider  implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(VmCustomizationSpecsPropertyProvider.class);

   private CustomizationSpecsHelper _customizationSpecsHelper;

   private static final String PROP_GUEST_ID = "VirtualMachine/config/guestId";
   private static final String PROP_GUEST_FULL_NAME = "VirtualMachine/config/guestFullName";
   private static final String PROP_PENDING_CUSOMITZATION = "VirtualMachine/config/tools/pendingCustomization";
   private static final String WIN_OS_PREFIX = "win";
   private static final String GOS_TYPE_WINDOWS = "Windows";
   private static final String GOS_TYPE_LINUX = "Linux";

   public VmCustomizationSpecsPropertyProvider(QueryServiceFactory queryServiceFactory) {
      this._customizationSpecsHelper = new CustomizationSpecsHelper(queryServiceFactory);
   }

   /**
    * Gets the list of Customization Specs from the CustomizationSpecManager of the
    * service found via the server guid of the vm reference
    *
    * @param vmRef The vm reference
    * @param guestId The guest OS id to check the customization resources for
    * @throws Exception
    */
   @type("VirtualMachine")
   public CustomizationSpecData getCustomizationSpecData(ManagedObjectReference vmRef, String guestId)
         throws Exception {
      assert (vmRef != null);

      // The manager is resolved from the service named by the VM's server guid, so the specs come
      // from the same server as the VM.
      VcService service = VimSessionUtil.getService(vmRef.getServerGuid());
      CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil.getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

      return retrieveCustomizationSpecData(manager, guestId);
   }

   /**
    * Gets the list of Customization Specs from managed object reference of type CustomizationSpecManager
    *
    * @param cusManagerRef CustomizationSpecManager reference
    * @param guestId The guest OS id to check the customization resources for
    *
    * @return CustomizationSpecData with compatibility of the Customization spec and the list of customization specs
    * @throws Exception
    */
   @type("CustomizationSpecManager")
   public CustomizationSpecData getCustomizationSpecListData(ManagedObjectReference cusManagerRef, final String guestId)
         throws Exception {
      assert (cusManagerRef != null);

      CustomizationSpecManager cusManager = (CustomizationSpecManager) ManagedObjectUtil.getManagedObject(cusManagerRef);

      return retrieveCustomizationSpecData(cusManager, guestId);
   }

   /**
    * The reference is ignored. Time zones are parsed locally and do not depend on any server
    * object.
    */
   @type("CustomizationSpecManager")
   public TimeZoneConfiguration getTimeZones(ManagedObjectReference dummyRef) throws JAXBException {
      TimeZoneConfigurator timeZoneConfigurator = new TimeZoneConfigurator();
      return (timeZoneConfigurator.parseConfig());
   }

   /**
    * Retrieve information about the customization specifications and the customization resources
    * compatibility with the given guest OS.
    *
    * @param manager Customization Spec manager
    * @param guestId target guestID of this operation
    * @return Returns Customization Spec data object containing information about the Customization compatibility and
    *            available Customization Specifications
    * @throws CustomizationFault
    */
   private CustomizationSpecData retrieveCustomizationSpecData(CustomizationSpecManager manager,
         final String guestId) throws CustomizationFault {
      CustomizationSpecData result = new CustomizationSpecData();
      // Starts as valid and is replaced only by one of the three handled faults. Any other
      // CustomizationFault propagates to the caller.
      result.compatibility = CustomizationSpecData.CustomizationCompatibility.CUSTOMIZATION_RESOURCES_VALID;
      try {
         // Resources are checked first. If a handled fault is raised here, getInfo is never called
         // and customizationSpecs stays unset.
         manager.checkResources(guestId);
         result.customizationSpecs = manager.getInfo();
      } catch (MissingWindowsCustResources ex) {
         // Logged only at debug level, because the fault is returned to the caller as a
         // compatibility value instead of an error.
         _logger.debug(ex.getMessage(), ex);
         result.compatibility = CustomizationSpecData.CustomizationCompatibility.MISSING_WINDOWS_CUSTOMIZATION;
      } catch (MissingLinuxCustResources ex) {
         _logger.debug(ex.getMessage(), ex);
         result.compatibility = CustomizationSpecData.CustomizationCompatibility.MISSING_LINUX_CUSTOMIZATION;
      } catch (UncustomizableGuest ex) {
         _logger.debug(ex.getMessage(), ex);
         result.compatibility = CustomizationSpecData.CustomizationCompatibility.UNCUSTOMIZABLE_GUEST;
      }
      return result;
   }

   /**
    * Filters the customization specs based on the given type
    *
    * @param specs The available customizations specs
    * @param typeToFilterBy The customization spec type
    * @return The filtered list
    */
   private CustomizationSpecInfo[] filterSpecs(CustomizationSpecInfo[] specs, String typeToFilterBy) {
      List<CustomizationSpecInfo> list = new ArrayList<CustomizationSpecInfo>();
      for (CustomizationSpecInfo spec : specs) {
         if (typeToFilterBy.equals(spec.type)) {
            list.add(spec);
         }
      }
      return list.toArray(new CustomizationSpecInfo[0]);
   }
}
