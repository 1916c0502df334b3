/*
 * Fills one item with a host's BIOS, BMC and motherboard details, fetched in a single binding
 * query. Each missing sub-object, and each empty value, is shown as the not-available label. A
 * null host reference returns null. A null fetch result returns an item whose fields were never
 * set.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.BmcInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.host.config.HostSystemFirmwareDetailsItem;
import com.vmware.vsphere.client.h5.host.model.HostSystemFirmwareDetailsData;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Property provider that retrieves host system firmware details.
 * 
 */
public class HostSystemFirmwareDetailsPropertyProvider
            implements PropertyProviderBean {
   
   private final QueryBindingService _queryBindingService;

   public HostSystemFirmwareDetailsPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @PropertyProvider("HostSystem/hostSystemFirmwareDetails")
   public HostSystemFirmwareDetailsItem getHostSystemFirmwareDetails(ManagedObjectReference hostMor) {
      // A null host yields null instead of an item.
      if (hostMor == null) {
         return null;
      }

      // Created before the fetch, so it is returned even when the fetch gives null, with its
      // fields left unset.
      HostSystemFirmwareDetailsItem hostSystemData =
            new HostSystemFirmwareDetailsItem();
      
      HostSystemFirmwareDetailsData hostSystemFirmwareDetailsData =
         _queryBindingService.prepare(HostSystemFirmwareDetailsData.class)
                             .fetch(hostMor);
      
      BIOSInfo biosInfo = null;
      BmcInfo bmcInfo = null;
      SystemInfo systemInfo = null; 
      
      if (hostSystemFirmwareDetailsData != null) {
         biosInfo   = hostSystemFirmwareDetailsData.biosInfo;
         bmcInfo    = hostSystemFirmwareDetailsData.bmcInfo;
         systemInfo = hostSystemFirmwareDetailsData.systemInfo;

         // Without BIOS info, both BIOS fields get the not-available label; with it, each empty
         // field gets the label individually.
         if (biosInfo != null) {
            hostSystemData.biosManufacturer = getItemLabel(biosInfo.vendor);
            hostSystemData.biosVersion      = getItemLabel(biosInfo.biosVersion);
         } else {
            hostSystemData.biosManufacturer = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
            hostSystemData.biosVersion      = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
         }

         // Missing BMC info sets all three BMC-related fields to the not-available label.
         if (bmcInfo != null) {
            hostSystemData.ipmiVersion       = getItemLabel(bmcInfo.ipmiVersion);
            hostSystemData.bmcManufacturer   = getItemLabel(bmcInfo.manufacturer);
            hostSystemData.bmcFirmwareVersion = getItemLabel(bmcInfo.bmcVersion);
         } else {
            hostSystemData.ipmiVersion = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
            hostSystemData.bmcManufacturer = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
            hostSystemData.bmcFirmwareVersion = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
         }

         if (systemInfo != null) {
            // The motherboard model is read from the system info model field.
            hostSystemData.motherboardModel = getItemLabel(systemInfo.model);
         } else {
            hostSystemData.motherboardModel = HostStringUtil
                     .getString("host.hardware.firmware.na.label");
         }
      }

      return hostSystemData;
   }
   
   /**
    * Only null or empty values become the not-available label; other values are returned
    * unchanged.
    */
   private static String getItemLabel(String propertyValue) {
      return !StringUtils.isEmpty(propertyValue)
         ? propertyValue
         : HostStringUtil.getString("host.hardware.firmware.na.label");
   }
}
