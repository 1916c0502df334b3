/*
 * Derives the EVC (CPU and graphics compatibility mode) properties of a virtual machine for the
 * data service: whether per-VM EVC is on, a read-only summary of the current CPU and graphics
 * modes with localized feature masks, and the option lists for the edit wizard. The two data
 * methods first call getCapability with the VM's server guid, take the supported CPU and graphics
 * modes from that capability, and match the VM's stored mode keys against them. getCurrentEvcMode
 * is shared by the summary path, the CPU option builder and the custom-CPU rewrite, so all three
 * agree on what counts as NONE or CUSTOM. In the edit path the CPU data must be built before the
 * custom-GPU rewrite runs, since that rewrite edits cpuData in place.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.FeatureEVCMode;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.host.CpuPackage;
import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.vm.model.SupportedEvcMode;
import com.vmware.vsphere.client.h5.vm.model.VmEditEvcCpuData;
import com.vmware.vsphere.client.h5.vm.model.VmEditEvcData;
import com.vmware.vsphere.client.h5.vm.model.VmEditEvcGpuData;
import com.vmware.vsphere.client.h5.vm.model.VmEvcData;
import com.vmware.vsphere.client.h5.vm.model.VmEvcData.VmEvcVendor;
import com.vmware.vsphere.client.h5.vm.util.VmHardwareVersion;
import com.vmware.vsphere.client.h5.vm.util.VmHardwareVersion.IncorrectHardwareVersionException;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmEvcPropertyProvider {
   private static final Log _logger = LogFactory.getLog(VmEvcPropertyProvider.class);

   /**
    * True only when the VM reports per-VM EVC support as Boolean.TRUE and has a non-empty minimum
    * required mode key; for example supported true with key "" gives false, and supported null
    * with any key gives false.
    */
   @DerivedProperty("VirtualMachine/vmEvcEnabled")
   public static boolean getVmEvcEnabled(
         @SourceProperty("VirtualMachine/capability/perVmEvcSupported")
         final Boolean vmEvcSupported,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey")
         final String vmMinRequiredEVCModeKey) {

      // Do not enable EVC if VM does not supports it.
      // Null is treated as not supported.
      if (!Boolean.TRUE.equals(vmEvcSupported)) {
         return false;
      }

      // If vmMinRequiredEVCMode is not empty - EVC is enabled, otherwise it is disabled
      if (StringUtils.isNotEmpty(vmMinRequiredEVCModeKey)) {
         return true;
      }

      return false;
   }

   /**
    * Builds the summary: CPU mode fields come from getCurrentEvcMode, graphics fields are filled
    * only when the graphics key matches a supported graphics mode, and both mask arrays are
    * localized in place before being stored. When the capability cannot be read both supported
    * arrays are null, so the CPU part reports NONE and the graphics fields stay unset, while the
    * CPU masks are still attached, even when null.
    */
   @DerivedProperty("VirtualMachine/vmEvcData")
   public static VmEvcData getVmEvcData(
         @SourceProperty("VirtualMachine/@instanceUuid")
         final String serverGuid,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey")
         final String vmMinRequiredEVCModeKey,
         @SourceProperty("VirtualMachine/vmEVCGraphicsModeKey")
         final String vmEVCGraphicsModeKey,
         @SourceProperty("VirtualMachine/vmEVCGraphicsFeatureMasks")
         final FeatureMask[] evcGraphicsMasks,
         @SourceProperty("VirtualMachine/vmEVCCPUIDFeatureMasks")
         final FeatureMask[] evcCpuMasks) {

      Capability capability = getCapability(serverGuid);

      EVCMode[] supportedEvcModes = getSupportedCpuEvcModes(serverGuid, capability);
      VmEvcData data = getCurrentEvcMode(vmMinRequiredEVCModeKey, supportedEvcModes);

      FeatureEVCMode[] supportedEvcGraphicsModes = getSupportedEvcGraphicsModes(capability);

      // Localizing before the graphics lookup matters because setCurrentEvcGraphicsMode stores
      // this same array reference in graphicsEVCFeatures.
      localizeMasks(evcGraphicsMasks);
      setCurrentEvcGraphicsMode(data, vmEVCGraphicsModeKey,
            supportedEvcGraphicsModes, evcGraphicsMasks);

      localizeMasks(evcCpuMasks);
      data.cpuEVCFeatures = evcCpuMasks;

      return data;
   }

   /**
    * Builds the wizard data in a fixed order: CPU options, then GPU options when the hardware
    * version allows, then the CPU rewrite for a custom GPU mode, which needs both cpuData and
    * gpuData already set.
    */
   @DerivedProperty("VirtualMachine/vmEditEvcData")
   public static VmEditEvcData getVmEditEvcData(
         @SourceProperty("VirtualMachine/@instanceUuid")
         final String serverGuid,
         @SourceProperty("VirtualMachine/config/version")
         final String vmHwVersion,
         @SourceProperty("VirtualMachine/runtime/minRequiredEVCModeKey")
         final String vmMinRequiredEVCModeKey,
         @SourceProperty("VirtualMachine/vmEVCGraphicsModeKey")
         final String currentEvcGpuModeKey) {

      VmEditEvcData vmEditEvcData = new VmEditEvcData();

      Capability capability = getCapability(serverGuid);

      EVCMode[] supportedEvcCpuModes = getSupportedCpuEvcModes(serverGuid, capability);
      vmEditEvcData.cpuData = buildEditEvcCpuData(vmMinRequiredEVCModeKey,
            supportedEvcCpuModes);

      try {
         // An unparsable version string throws IncorrectHardwareVersionException, which is caught
         // below, so gpuData stays null with a warning while the CPU data is still returned.
         VmHardwareVersion minVmHwVersion = new VmHardwareVersion("vmx-18");
         if (new VmHardwareVersion(vmHwVersion).compareTo(minVmHwVersion) >= 0) {
            // GPU EVC data is only provided for VM hardware version "vmx-18" or later.
            FeatureEVCMode[] supportedEvcGpuModes = getSupportedEvcGraphicsModes(capability);
            // An empty or null supported list leaves gpuData null, which also makes
            // isGpuModeCustom false and skips the CPU rewrite.
            vmEditEvcData.gpuData =
                  !ArrayUtils.isEmpty(supportedEvcGpuModes)
                        ? buildEditEvcGraphicsData(currentEvcGpuModeKey, supportedEvcGpuModes)
                        : null;
         }
      } catch (IncorrectHardwareVersionException exception) {
         _logger.warn("GPU EVC data is not available");
      }

      // Show the CPU mode as custom when the GPU mode is custom.
      if (isGpuModeCustom(vmEditEvcData)) {
         setCustomCpuDataWhenGpuIsCustom(vmEditEvcData, vmMinRequiredEVCModeKey,
               supportedEvcCpuModes);
      }

      return vmEditEvcData;
   }

   /**
    * Rewrites the CPU options so the CPU side shows the CUSTOM vendor while still selecting the
    * VM's real CPU mode. Example: GPU key "custom" and CPU key "intel-a" matching a supported mode
    * gives vendor CUSTOM, the CUSTOM list holding only the "intel-a" entry, and key "intel-a". If
    * the CPU key matches nothing, the single entry carries the NONE key with no label.
    */
   private static void setCustomCpuDataWhenGpuIsCustom(
         VmEditEvcData vmEditEvcData, String vmMinRequiredEVCModeKey,
         EVCMode[] supportedEvcCpuModes) {

      // If the CPU mode is custom, we don't need to hack around the CPU data.
      if (isCpuModeCustom(vmEditEvcData)) {
         return;
      }

      // Here we hack the VmEditEvcCpuData so we can display Custom mode for CPU,
      // while having GPU in different mode.
      // We do that by setting the CPU data to have Custom mode to be available.
      vmEditEvcData.cpuData.vendor = VmEvcVendor.CUSTOM;

      // Add the current EVC as Supported mode for Custom EVC
      VmEvcData currentEvcMode =
            getCurrentEvcMode(vmMinRequiredEVCModeKey, supportedEvcCpuModes);

      SupportedEvcMode currentCpuMode = new SupportedEvcMode();
      currentCpuMode.key = currentEvcMode.key;
      currentCpuMode.label = currentEvcMode.label;
      currentCpuMode.summary = currentEvcMode.summary;

      List<SupportedEvcMode> customModes = new ArrayList<SupportedEvcMode>();
      customModes.add(currentCpuMode);

      // put replaces the generic custom option that buildEditEvcCpuData stored under CUSTOM, so
      // the CUSTOM list now holds only the current mode.
      vmEditEvcData.cpuData.evcModesByVendor.put(VmEvcVendor.CUSTOM, customModes);

      // But we of course want to select the current EVC CPU mode
      vmEditEvcData.cpuData.key = currentCpuMode.key;
   }

   /**
    * Compares against CUSTOM.toString(), the key that getCurrentEvcMode writes when the raw key is
    * "custom"; a null cpuData counts as not custom.
    */
   private static boolean isCpuModeCustom(VmEditEvcData data) {
      String customVendor = VmEvcData.VmEvcVendor.CUSTOM.toString();
      return data.cpuData != null && customVendor.equals(data.cpuData.key);
   }

   /**
    * Compares against CUSTOM.toString(), the key buildEditEvcGraphicsData writes for a raw
    * "custom" GPU key; a null gpuData counts as not custom.
    */
   private static boolean isGpuModeCustom(VmEditEvcData data) {
      String customVendor = VmEvcData.VmEvcVendor.CUSTOM.toString();
      return data.gpuData != null && customVendor.equals(data.gpuData.key);
   }

   /**
    * Finds the currently selected EVC mode for CPU.
    *
    * @param vmMinRequiredEVCModeKey
    *           The min required mode for the VM.
    * @param supportedEvcModes
    *           Modes that the host supports.
    */
   private static VmEvcData getCurrentEvcMode(
         final String vmMinRequiredEVCModeKey,
         final EVCMode[] supportedEvcModes) {

      // The checks run in a fixed order: no supported modes gives NONE even when the key is
      // "custom", then the literal "custom" gives CUSTOM, then an exact key match copies that
      // mode's fields.
      VmEvcData evcData = new VmEvcData();

      if (ArrayUtils.isEmpty(supportedEvcModes)) {
         evcData.vendor = VmEvcVendor.NONE;
         evcData.key = VmEvcVendor.NONE.toString();
         return evcData;
      }

      if (StringUtils.isNotEmpty(vmMinRequiredEVCModeKey)) {

         // "custom" is handled as a separate case
         if ("custom".equals(vmMinRequiredEVCModeKey)) {
            evcData.vendor = VmEvcVendor.CUSTOM;
            evcData.key = VmEvcVendor.CUSTOM.toString();
            return evcData;
         }

         for (EVCMode mode : supportedEvcModes) {
            // Matching is exact and case-sensitive, and the first mode with that key wins.
            if (mode.getKey().equals(vmMinRequiredEVCModeKey)) {
               evcData.vendor = getEvcVendor(mode);
               evcData.key = mode.getKey();
               evcData.label = mode.getLabel();
               evcData.summary = mode.getSummary();
               evcData.guaranteedCPUFeatures = mode.getGuaranteedCPUFeatures();
               return evcData;
            }
         }
      }

      // Reached when the key is null or empty, or when no supported mode has that key; label and
      // summary stay unset.
      evcData.vendor = VmEvcVendor.NONE;
      evcData.key = VmEvcVendor.NONE.toString();
      return evcData;
   }

   /**
    * Fills the graphics label, summary and features from the supported graphics mode whose key
    * equals the passed key, which here is the VM's graphics mode key. With no match, including the
    * key "custom", the fields are left untouched. A null mask array becomes an empty array only on
    * a match.
    */
   private static void setCurrentEvcGraphicsMode(VmEvcData evcData,
         final String vmMinRequiredEVCModeKey,
         final FeatureEVCMode[] supportedEvcGraphicsModes,
         FeatureMask[] evcGraphicsMasks) {

      if (ArrayUtils.isEmpty(supportedEvcGraphicsModes)) {
         return;
      }

      if (StringUtils.isNotEmpty(vmMinRequiredEVCModeKey)) {
         for (FeatureEVCMode mode : supportedEvcGraphicsModes) {
            if (mode.getKey().equals(vmMinRequiredEVCModeKey)) {
               evcData.graphicsEVCLabel = mode.getLabel();
               evcData.graphicsEVCSummary = mode.getSummary();
               evcData.graphicsEVCFeatures =
                     evcGraphicsMasks == null ? new FeatureMask[] {} : evcGraphicsMasks;
               return;
            }
         }
      }
   }

   /**
    * Mutates each mask in place: the key is lower-cased, for example "CPUID.ABC" becomes
    * "cpuid.abc", and looked up. When the lookup returns that same lower-cased key the feature
    * name is kept, otherwise it is replaced by the looked-up text.
    */
   private static void localizeMasks(FeatureMask[] masks) {
      if (ArrayUtils.isEmpty(masks))
         return;
      for (FeatureMask mask : masks) {
         String localizationKey = mask.getKey().toLowerCase();

         String localizedMaskName = LocalizationUtil.getLocalizedMessage(localizationKey);
         if (localizedMaskName.equals(localizationKey))
            continue;

         mask.setFeatureName(localizedMaskName);
      }
   }

   /**
    * Builds the CPU data for VM Edit EVC wizards. (also includes custom and none)
    */
   private static VmEditEvcCpuData buildEditEvcCpuData(
         final String vmMinRequiredEVCModeKey,
         final EVCMode[] supportedEvcModes) {

      // The EnumMap always gets four entries, NONE, CUSTOM, AMD and INTEL, and iterates them in
      // enum declaration order. The AMD and INTEL lists may stay empty, and modes whose vendor is
      // neither amd nor intel are left out.
      VmEditEvcCpuData editEvcData = new VmEditEvcCpuData();

      // Add EVC Vendor options
      editEvcData.evcModesByVendor = new EnumMap<VmEvcVendor, List<SupportedEvcMode>>(
            VmEvcVendor.class);

      // Add the "Disable EVC" option as soon that will always be supported
      SupportedEvcMode disabledEvcMode = new SupportedEvcMode();
      disabledEvcMode.key = VmEvcVendor.NONE.toString();
      disabledEvcMode.label = VmStringUtil.getString("vmEvc.disableEvc.optionLabel");
      List<SupportedEvcMode> disabledEvcModes = new ArrayList<SupportedEvcMode>(1);
      disabledEvcModes.add(disabledEvcMode);
      editEvcData.evcModesByVendor.put(VmEvcVendor.NONE, disabledEvcModes);

      // Add the "Custom" option as soon that will always be supported for VMs
      SupportedEvcMode customEvcMode = new SupportedEvcMode();
      customEvcMode.key = VmEvcVendor.CUSTOM.toString();
      customEvcMode.label = VmStringUtil.getString("vmEvc.customEvc.optionLabel");
      List<SupportedEvcMode> customEvcModes = new ArrayList<SupportedEvcMode>(1);
      customEvcModes.add(customEvcMode);
      editEvcData.evcModesByVendor.put(VmEvcVendor.CUSTOM, customEvcModes);

      // Add AMD and Intel EVC Modes
      List<SupportedEvcMode> amdEvcModes = new ArrayList<SupportedEvcMode>();
      List<SupportedEvcMode> intelEvcModes = new ArrayList<SupportedEvcMode>();
      editEvcData.evcModesByVendor.put(VmEvcVendor.AMD, amdEvcModes);
      editEvcData.evcModesByVendor.put(VmEvcVendor.INTEL, intelEvcModes);
      // A null supported array is treated as empty, so a failed capability lookup still yields the
      // NONE and CUSTOM options.
      for (EVCMode mode : supportedEvcModes == null ? new EVCMode[0] : supportedEvcModes) {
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

      // Set current EVC
      VmEvcData currentEvcMode = getCurrentEvcMode(vmMinRequiredEVCModeKey, supportedEvcModes);
      // A raw "custom" key yields CUSTOM.toString() here, which equals the key of the custom
      // option added above, so the wizard preselects that option.
      editEvcData.vendor = currentEvcMode.vendor;
      editEvcData.key = currentEvcMode.key;

      return editEvcData;
   }

   /**
    * Builds the GPU data for VM Edit EVC wizards.
    */
   private static VmEditEvcGpuData buildEditEvcGraphicsData(
         final String currentEvcGpuModeKey,
         FeatureEVCMode[] supportedEvcGpuModes) {

      // GPU modes form one flat list with no vendor grouping. The caller only passes a non-empty
      // array. The selected key is "custom" mapped to CUSTOM.toString(), null or empty mapped to
      // NONE.toString(), and any other key passed through unchanged even if no listed mode has it.
      VmEditEvcGpuData editData = new VmEditEvcGpuData();
      editData.gpuModes = new ArrayList<SupportedEvcMode>();
      for (FeatureEVCMode supportedEvcGpuMode : supportedEvcGpuModes) {
         SupportedEvcMode supportedEvcMode = new SupportedEvcMode();
         supportedEvcMode.key = supportedEvcGpuMode.getKey();
         supportedEvcMode.label = supportedEvcGpuMode.getLabel();
         supportedEvcMode.summary = supportedEvcGpuMode.getSummary();
         supportedEvcMode.featureMasks = supportedEvcGpuMode.getMask();
         editData.gpuModes.add(supportedEvcMode);
      }

      if ("custom".equals(currentEvcGpuModeKey)) {
         editData.key = VmEvcVendor.CUSTOM.toString();
      } else {
         editData.key =
               StringUtils.isEmpty(currentEvcGpuModeKey) ? VmEvcVendor.NONE.toString()
                     : currentEvcGpuModeKey;
      }
      return editData;
   }

   /**
    * Compares the mode's vendor string with the names of the CpuPackage.Vendor constants amd and
    * intel; any other value, including null, maps to NONE.
    */
   private static VmEvcVendor getEvcVendor(EVCMode mode) {
      if (CpuPackage.Vendor.amd.toString().equals(mode.getVendor()))
         return VmEvcVendor.AMD;
      else if (CpuPackage.Vendor.intel.toString().equals(mode.getVendor()))
         return VmEvcVendor.INTEL;
      else
         return VmEvcVendor.NONE;
   }

   /**
    * A null capability gives null, which every caller treats as having no supported CPU modes.
    */
   private static EVCMode[] getSupportedCpuEvcModes(String serverGuid, Capability capability) {
      return capability == null ? null : capability.getSupportedEVCMode();
   }

   /**
    * A null capability gives null, which callers treat as having no supported graphics modes.
    */
   private static FeatureEVCMode[] getSupportedEvcGraphicsModes(Capability capability) {
      return capability == null ? null : capability.getSupportedEVCGraphicsMode();
   }

   /**
    * Walks from the VcService for the given guid to its ServiceInstance and then to that
    * instance's Capability. At the first missing link it logs an error and returns null instead of
    * throwing.
    */
   private static Capability getCapability(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }

      ServiceInstance si = service.getServiceInstance();
      if (si == null) {
         _logger.error("Could not retrieve service instance");
         return null;
      }

      Capability caps = si.getCapability();
      if (caps == null) {
         _logger.error("Could not retrieve service instance capabilities");
         return null;
      }

      return caps;
   }
}
