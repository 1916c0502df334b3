/*
 * Derives per-VM EVC (enhanced CPU compatibility) properties from two VM properties: the per-VM
 * EVC support flag and the minimum required EVC mode key. It also uses the EVC modes listed in the
 * capability of the service instance found for the VM's instanceUuid. The enabled flag needs only
 * the two VM properties. The data and edit-data getters both fetch the supported modes and then
 * resolve the VM's key against them. A failed lookup yields a null array, which is handled like an
 * empty one, so the VM is then reported as vendor NONE.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.host.CpuPackage;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.model.SupportedEvcMode;
import com.vmware.vsphere.client.h5.vm.model.VmEditEvcData;
import com.vmware.vsphere.client.h5.vm.model.VmEvcData;
import com.vmware.vsphere.client.h5.vm.model.VmEvcData.VmEvcVendor;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The VmEvcData provider returns data related to per VM enhanced CPU
 * compatibility.
 *
 */
public class VmEvcPropertyProvider {
   /**
    * Used only by getSupportedEvcModes, to record which step of the service-instance lookup
    * returned null.
    */
   private static final Log _logger = LogFactory.getLog(VmEvcPropertyProvider.class);

   /**
    * True only when support is exactly Boolean.TRUE and the key is non-empty. For example, support
    * null with key "x" gives false, and support true with key "" gives false.
    */
   @DerivedProperty("VirtualMachine/vmEvcEnabled")
   public static boolean getVmEvcEnabled(
         @SourceProperty("VirtualMachine/capability/perVmEvcSupported") Boolean vmEvcSupported,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey") String vmMinRequiredEVCModeKey) {
      if (!Boolean.TRUE.equals(vmEvcSupported)) {
         return false;
      } else if (!StringUtil.isNullOrEmpty(vmMinRequiredEVCModeKey)) {
         return true;
      }
      return false;
   }

   /**
    * Never returns null: if the lookup fails or nothing matches, the result carries vendor NONE
    * instead.
    */
   @DerivedProperty("VirtualMachine/vmEvcData")
   public static VmEvcData getVmEvcData(
         @SourceProperty("VirtualMachine/@instanceUuid") String serverGuid,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey") String vmMinRequiredEVCModeKey) {
      EVCMode supportedEvcModes[] = getSupportedEvcModes(serverGuid);
      return getCurrentEvcMode(vmMinRequiredEVCModeKey, supportedEvcModes);
   }

   /**
    * Builds the choices for editing and marks the VM's current mode, using the same supported-mode
    * list for both.
    */
   @DerivedProperty("VirtualMachine/vmEditEvcData")
   public static VmEditEvcData getVmEditEvcData(
         @SourceProperty("VirtualMachine/@instanceUuid") String serverGuid,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey") String vmMinRequiredEVCModeKey) {
      EVCMode supportedEvcModes[] = getSupportedEvcModes(serverGuid);
      return buildEditEvcData(vmMinRequiredEVCModeKey, supportedEvcModes);
   }

   /**
    * Matches the key with exact, case-sensitive equals against each supported mode, and the first
    * match wins. Only a match fills label, summary and guaranteed features; the NONE result leaves
    * them unset.
    */
   private static VmEvcData getCurrentEvcMode(String vmMinRequiredEVCModeKey, EVCMode supportedEvcModes[]) {
      VmEvcData evcData = new VmEvcData();
      // With no supported modes, no key can match, so the NONE result is returned straight away.
      if (ArrayUtil.isNullOrEmpty(supportedEvcModes)) {
         evcData.vendor = VmEvcData.VmEvcVendor.NONE;
         evcData.key = VmEvcData.VmEvcVendor.NONE.toString();
         return evcData;
      }

      if (!StringUtil.isNullOrEmpty(vmMinRequiredEVCModeKey)) {
         for (EVCMode mode : supportedEvcModes) {
            if (mode.getKey().equals(vmMinRequiredEVCModeKey)) {
               // The matched mode can still get vendor NONE if its vendor string is neither amd
               // nor intel.
               evcData.vendor = getEvcVendor(mode);
               evcData.key = mode.getKey();
               evcData.label = mode.getLabel();
               evcData.summary = mode.getSummary();
               evcData.guaranteedCPUFeatures = mode.getGuaranteedCPUFeatures();
               return evcData;
            }
         }
      }

      // If no EVC modes support the VM's current minimum requirement then it
      // is safely assumed that EVC is disabled.
      evcData.vendor = VmEvcData.VmEvcVendor.NONE;
      evcData.key = VmEvcData.VmEvcVendor.NONE.toString();
      return evcData;
   }

   /**
    * The map always has all four vendor keys. NONE and CUSTOM each hold one fixed option, and AMD
    * and INTEL hold lists that may be empty, so readers can look up any vendor without a null
    * check. Unlike getCurrentEvcMode, each option carries the feature mask rather than the
    * guaranteed features.
    */
   private static VmEditEvcData buildEditEvcData(String vmMinRequiredEVCModeKey, EVCMode supportedEvcModes[]) {
      VmEditEvcData editEvcData = new VmEditEvcData();
      // An EnumMap iterates its keys in the enum's declaration order, whatever order they are put
      // in.
      editEvcData.evcModesByVendor = new EnumMap<>(VmEvcVendor.class);

      // Disable EVC is always displayed
      SupportedEvcMode disabledEvcMode = new SupportedEvcMode();
      disabledEvcMode.key = VmEvcVendor.NONE.toString();
      disabledEvcMode.label = VmStringUtil.getString("vmEvc.disableEvc.optionLabel");
      List<SupportedEvcMode> disabledEvcModes = new ArrayList<>(1);
      disabledEvcModes.add(disabledEvcMode);
      editEvcData.evcModesByVendor.put(VmEvcVendor.NONE, disabledEvcModes);

      // Custom EVC option is always included
      SupportedEvcMode customEvcMode = new SupportedEvcMode();
      customEvcMode.key = VmEvcVendor.CUSTOM.toString();
      customEvcMode.label = VmStringUtil.getString("vmEvc.customEvc.optionLabel");
      List<SupportedEvcMode> customEvcModes = new ArrayList<>(1);
      customEvcModes.add(customEvcMode);
      editEvcData.evcModesByVendor.put(VmEvcVendor.CUSTOM, customEvcModes);

      // Prepare the supported EVC modes list
      List<SupportedEvcMode> amdEvcModes = new ArrayList<>();
      List<SupportedEvcMode> intelEvcModes = new ArrayList<>();
      editEvcData.evcModesByVendor.put(VmEvcVendor.AMD, amdEvcModes);
      editEvcData.evcModesByVendor.put(VmEvcVendor.INTEL, intelEvcModes);
      // A mode whose vendor resolves to NONE goes into neither list, so it cannot be offered here.
      if (!ArrayUtil.isNullOrEmpty(supportedEvcModes)) {
         for (EVCMode mode : supportedEvcModes) {
            SupportedEvcMode supportedMode = new SupportedEvcMode();
            supportedMode.key = mode.getKey();
            supportedMode.label = mode.getLabel();
            supportedMode.summary = mode.getSummary();
            supportedMode.featureMasks = mode.getFeatureMask();

            VmEvcVendor vendor = getEvcVendor(mode);
            if (VmEvcVendor.AMD.equals(vendor)) {
               amdEvcModes.add(supportedMode);
            } else if (VmEvcVendor.INTEL.equals(vendor)) {
               intelEvcModes.add(supportedMode);
            }
         }
      }

      // Uses the same resolution as getVmEvcData, so the preselected vendor and key agree with the
      // read-only view.
      VmEvcData currentEvcMode = getCurrentEvcMode(vmMinRequiredEVCModeKey, supportedEvcModes);
      editEvcData.vendor = currentEvcMode.vendor;
      editEvcData.key = currentEvcMode.key;
      return editEvcData;
   }

   /**
    * Compares the mode's vendor string with the toString of the amd and intel constants using
    * case-sensitive equals; a null or any other string maps to NONE.
    */
   private static VmEvcVendor getEvcVendor(EVCMode mode) {
      if (CpuPackage.Vendor.amd.toString().equals(mode.getVendor())) {
         return VmEvcVendor.AMD;
      } else if (CpuPackage.Vendor.intel.toString().equals(mode.getVendor())) {
         return VmEvcVendor.INTEL;
      }
      return VmEvcVendor.NONE;
   }

   // Gets the supported EVC modes exposed by VC's service instance
   // capabilities
   private static EVCMode[] getSupportedEvcModes(String serverGuid) {
      // Starts as null so that each early return hands back null, which callers check with
      // ArrayUtil.isNullOrEmpty.
      EVCMode[] supportedEvcModes = null;
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return supportedEvcModes;
      }

      ServiceInstance si = service.getServiceInstance();
      if (si == null) {
         _logger.error("Could not retrieve service instance");
         return supportedEvcModes;
      }

      Capability caps = si.getCapability();
      if (caps == null) {
         _logger.error("Could not retrieve service instance capabilities");
         return supportedEvcModes;
      }

      // The capability's array may itself be null or empty; both callers handle that as no
      // supported modes.
      supportedEvcModes = caps.getSupportedEVCMode();
      return supportedEvcModes;
   }
}
