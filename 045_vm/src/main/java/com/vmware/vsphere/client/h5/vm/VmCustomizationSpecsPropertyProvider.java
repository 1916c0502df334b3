/*
 * Supplies customization-spec data for a virtual machine or a CustomizationSpecManager, and also
 * the list of time zones. Both spec methods obtain a CustomizationSpecManager and pass it,
 * together with the caller's guest id, to retrieveCustomizationSpecData. For a VM, the manager is
 * the one of the server that the VM's reference belongs to. That method checks the guest's
 * customization resources before reading the specs, and turns three known faults into
 * compatibility values instead of throwing. The time-zone method parses a configuration and does
 * not touch any manager.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.fault.CustomizationFault;
import com.vmware.vim.binding.vim.fault.MissingLinuxCustResources;
import com.vmware.vim.binding.vim.fault.MissingWindowsCustResources;
import com.vmware.vim.binding.vim.fault.UncustomizableGuest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.configuration.TimeZoneConfiguration;
import com.vmware.vsphere.client.h5.vm.configuration.TimeZoneConfigurator;
import com.vmware.vsphere.client.h5.vm.data.CustomizationSpecData;
import com.vmware.vsphere.client.h5.vm.data.CustomizationSpecData.CustomizationCompatibility;
import com.vmware.vsphere.client.h5.vm.impl.CustomizationSpecsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider for VirtualMachine.customizationSpecData extension property.
 */
public class VmCustomizationSpecsPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(VmCustomizationSpecsPropertyProvider.class);
   private CustomizationSpecsHelper _customizationSpecsHelper;

   private static final String PROP_GUEST_ID = "VirtualMachine/config/guestId";
   private static final String PROP_GUEST_FULL_NAME = "VirtualMachine/config/guestFullName";
   private static final String PROP_PENDING_CUSOMITZATION = "VirtualMachine/config/tools/pendingCustomization";
   private static final String WIN_OS_PREFIX = "win";
   private static final String GOS_TYPE_WINDOWS = "Windows";
   private static final String GOS_TYPE_LINUX = "Linux";

   public VmCustomizationSpecsPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _customizationSpecsHelper = new CustomizationSpecsHelper(queryServiceFactory);
   }

   /**
    * The server GUID in vmRef selects the VcService. The service instance content names the
    * customization spec manager to use.
    */
   @type(value = "VirtualMachine")
   public CustomizationSpecData getCustomizationSpecData(ManagedObjectReference vmRef,
         String guestId) throws Exception {
      assert vmRef != null;

      VcService service = VimSessionUtil.getService(vmRef.getServerGuid());
      CustomizationSpecManager manager = ManagedObjectUtil.<CustomizationSpecManager> getManagedObject(service
            .getServiceInstanceContent().customizationSpecManager);

      return retrieveCustomizationSpecData(manager, guestId);
   }

   /**
    * Here the caller already holds the manager's reference, so no service lookup is needed.
    */
   @type(value = "CustomizationSpecManager")
   public CustomizationSpecData getCustomizationSpecListData(
         ManagedObjectReference cusManagerRef, String guestId) throws Exception {
      assert cusManagerRef != null;

      CustomizationSpecManager cusManager = ManagedObjectUtil
            .<CustomizationSpecManager> getManagedObject(cusManagerRef);

      return retrieveCustomizationSpecData(cusManager, guestId);
   }

   /**
    * The reference argument is not read. Each call parses the time-zone configuration anew, and
    * parse failures surface as JAXBException.
    */
   @type(value = "CustomizationSpecManager")
   public TimeZoneConfiguration getTimeZones(ManagedObjectReference dummyRef)
         throws JAXBException {
      return new TimeZoneConfigurator().parseConfig();
   }

   /**
    * The result starts as valid. If checkResources throws a missing-Windows, missing-Linux or
    * uncustomizable-guest fault, getInfo is skipped, customizationSpecs stays unset and only the
    * compatibility changes. Any other CustomizationFault propagates to the caller.
    */
   private CustomizationSpecData retrieveCustomizationSpecData(
         CustomizationSpecManager manager, String guestId) throws CustomizationFault {
      CustomizationSpecData result = new CustomizationSpecData();
      result.compatibility = CustomizationCompatibility.CUSTOMIZATION_RESOURCES_VALID;

      try {
         // checkResources runs first so that specs are read only when the guest can be customized.
         // Its exception jumps straight to the matching catch.
         manager.checkResources(guestId);
         result.customizationSpecs = manager.getInfo();
      } catch (MissingWindowsCustResources e) {
         _logger.debug(e.getMessage(), e);

         result.compatibility = CustomizationCompatibility.MISSING_WINDOWS_CUSTOMIZATION;
      } catch (MissingLinuxCustResources e) {
         _logger.debug(e.getMessage(), e);

         result.compatibility = CustomizationCompatibility.MISSING_LINUX_CUSTOMIZATION;
      } catch (UncustomizableGuest e) {
         _logger.debug(e.getMessage(), e);

         result.compatibility = CustomizationCompatibility.UNCUSTOMIZABLE_GUEST;
      }

      return result;
   }

   /**
    * Keeps the specs whose type string equals typeToFilterBy exactly, in their original order.
    * Returns an empty array when none match.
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
}
