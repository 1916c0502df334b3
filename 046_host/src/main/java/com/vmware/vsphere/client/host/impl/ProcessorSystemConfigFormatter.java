package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.BootDeviceInfo;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.SystemIdentificationInfo;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

/**
 * Turns a host's hardware summary, BIOS and boot device data into the display values of its
 * system configuration. Any input may be null; a value that cannot be read is "".
 */
public class ProcessorSystemConfigFormatter {

   private static final String ASSET_TAG = "AssetTag";
   private static final String SERVICE_TAG = "ServiceTag";

   private Summary.HardwareSummary _hardware = null;
   private BIOSInfo _bios = null;
   private BootDeviceInfo _boot = null;

   private ProcessorSystemConfigFormatter(Summary.HardwareSummary hardware, BIOSInfo bios,
         BootDeviceInfo boot) {
      _hardware = hardware;
      _bios = bios;
      _boot = boot;
   }

   public static ProcessorSystemConfigFormatter newInstance(Summary.HardwareSummary hardware,
         BIOSInfo bios, BootDeviceInfo boot) throws Exception {
      return new ProcessorSystemConfigFormatter(hardware, bios, boot);
   }

   public String manufacturer() {
      if (_hardware == null) {
         return "";
      }
      return nonNull(_hardware.vendor);
   }

   public String model() {
      if (_hardware == null) {
         return "";
      }
      return nonNull(_hardware.model);
   }

   /**
    * The description of the device the host boots from (the one whose key is the current boot
    * device key).
    */
   public String bootDevice() {
      if (_boot == null || _boot.bootDevices == null) {
         return "";
      }
      for (BootDeviceSystem.BootDevice device : _boot.bootDevices) {
         if (device != null && device.key != null
               && device.key.equalsIgnoreCase(_boot.currentBootDeviceKey)) {
            return nonNull(device.description);
         }
      }
      return "";
   }

   public String biosVersion() {
      if (_bios == null) {
         return "";
      }
      return nonNull(_bios.biosVersion);
   }

   public String releaseDate() {
      if (_bios == null || _bios.releaseDate == null) {
         return "";
      }
      return LocalizationUtil.formatLocalizedDate(_bios.releaseDate.getTime());
   }

   public String assetTag() {
      return identifier(ASSET_TAG);
   }

   public String serviceTag() {
      return identifier(SERVICE_TAG);
   }

   /**
    * The value of the host's first identifying info of the given type.
    */
   private String identifier(String type) {
      if (_hardware == null || _hardware.otherIdentifyingInfo == null) {
         return "";
      }
      for (SystemIdentificationInfo info : _hardware.otherIdentifyingInfo) {
         if (info != null && info.identifierType != null
               && type.equalsIgnoreCase(info.identifierType.key)) {
            return nonNull(info.identifierValue);
         }
      }
      return "";
   }

   private static String nonNull(String value) {
      return value == null ? "" : value;
   }
}
