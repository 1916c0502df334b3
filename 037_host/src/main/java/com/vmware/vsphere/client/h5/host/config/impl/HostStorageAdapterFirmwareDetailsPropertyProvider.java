/*
 * Builds one firmware and driver row per host bus adapter of a host. A binding query fetches the
 * adapters and a reference to the host's health status system. If adapters are present, the
 * hardware status is read once. Each non-null adapter takes its device, model and driver from the
 * adapter itself. Its firmware and driver versions come from scanning every storage status entry's
 * operational info for keys built from the adapter's device name. Rows are sorted by device name.
 * The method returns null only for a null host; missing adapters yield an empty array.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo.StorageStatusInfo;
import com.vmware.vim.binding.vim.host.HealthStatusSystem;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.host.config.HostStorageAdapterFirmwareDetailsItem;
import com.vmware.vsphere.client.h5.host.model.HostStorageAdapterFirmwareDetailsData;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.network.util.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Property provider that retrieves host storage adapter firmware and driver details.
 *
 */
public class HostStorageAdapterFirmwareDetailsPropertyProvider implements
      PropertyProviderBean {

   /**
    * Prefix passed to compareNicDevices when ordering rows by device name.
    */
   public final static String SA_DEVICE_PREFIX = "vmhba";
   
   /**
    * Templates for operational info keys; for device "vmhba1" they give "vmhba1-firmware-version"
    * and "vmhba1-driver-version".
    */
   public final static String SA_FIRMWARE_VERSION_PROPERTY = "%s-firmware-version";
   public final static String SA_DRIVER_VERSION_PROPERTY = "%s-driver-version";
   
   private final QueryBindingService _queryBindingService;
   /**
    * Used when reading the hardware status fails.
    */
   private final static Log _logger = LogFactory
         .getLog(HostStorageAdapterFirmwareDetailsPropertyProvider.class);

   public HostStorageAdapterFirmwareDetailsPropertyProvider(
         QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @PropertyProvider("HostSystem/hostStorageAdapterFirmwareDetails")
   public HostStorageAdapterFirmwareDetailsItem[] getHostStorageAdapterFirmwareDetails(
         ManagedObjectReference hostMor) {
      if (hostMor == null) {
         return null;
      }
      // Starts empty, so a missing adapter list yields an empty array rather than null.
      List<HostStorageAdapterFirmwareDetailsItem> hostHbasData =
            new ArrayList<HostStorageAdapterFirmwareDetailsItem>();

      HostStorageAdapterFirmwareDetailsData hostSaFirmwareDetailsData =
         _queryBindingService.prepare(HostStorageAdapterFirmwareDetailsData.class)
                             .fetch(hostMor);
      
      HostBusAdapter[] hbas = null;
      ManagedObjectReference healthStatusSystem = null;
      if (hostSaFirmwareDetailsData != null) {
         hbas                   = hostSaFirmwareDetailsData.adapter;
         healthStatusSystem     = hostSaFirmwareDetailsData.healthStatusSystem;
      }

      // Hardware status is fetched only when adapters exist, and only once for all of them.
      if (hbas != null) {

         // Get host storage status
         HardwareStatusInfo hwStatusInfo = getHwStatusInfo(healthStatusSystem);
         // When the status cannot be read, storageStatusInfo stays null and every adapter gets
         // not-available labels for both versions.
         StorageStatusInfo[] storageStatusInfo = hwStatusInfo != null
               ? hwStatusInfo.getStorageStatusInfo() : null;
         
         for (HostBusAdapter hba : hbas) {
            
            // The item is created before the null check; for a null adapter it is discarded and
            // never added.
            HostStorageAdapterFirmwareDetailsItem item = new HostStorageAdapterFirmwareDetailsItem();
            
            if (hba != null) {
               item.device = getItemLabel(hba.getDevice());
               item.deviceModel = getItemLabel(hba.getModel());
               item.driver = getItemLabel(hba.getDriver());
               
               String itemFirmwareVersion = null; 
               String itemDriverVersion   = null;
               // The scan covers every status entry and every operational info entry; if a key
               // appears more than once, the last match wins.
               if (!ArrayUtils.isEmpty(storageStatusInfo)) {
                  for (StorageStatusInfo statusInfo : storageStatusInfo) {
                     if (statusInfo != null 
                           && !ArrayUtils.isEmpty(statusInfo.operationalInfo)) {
                        for (StorageStatusInfo.OperationalInfo opInfo: statusInfo.operationalInfo) {
                           if (opInfo != null && StringUtils.isNotEmpty(opInfo.property)) {
                              // The keys depend only on the adapter device, so they are the same
                              // for every entry scanned for this adapter.
                              String firmwareVersionKey = String.format(SA_FIRMWARE_VERSION_PROPERTY, hba.getDevice());
                              String driverVersionKey   = String.format(SA_DRIVER_VERSION_PROPERTY, hba.getDevice());
                              if (opInfo.property.equals(firmwareVersionKey)) {
                                 itemFirmwareVersion = getItemLabel(opInfo.value);
                              }
                              
                              if (opInfo.property.equals(driverVersionKey)) {
                                 itemDriverVersion = getItemLabel(opInfo.value);
                              }
                           }
                        }
                     } 
                  }
               }
               // If no key matched, the version is still null here, and getItemLabel turns it into
               // the not-available label.
               item.firmwareVersion = getItemLabel(itemFirmwareVersion);
               item.driverVersion   = getItemLabel(itemDriverVersion);
               hostHbasData.add(item);
            }
         }

         // Sorted only when adapters exist; otherwise the list is already empty.
         hostHbasData = sortSaByDeviceNumerically(hostHbasData);
      }
      
      return hostHbasData.toArray(new HostStorageAdapterFirmwareDetailsItem[0]);
   }
   
   /**
    * Only null or empty values become the not-available label; a reported value is kept as it is.
    */
   private static String getItemLabel(String propertyValue) {
      return !StringUtils.isEmpty(propertyValue)
         ? propertyValue
         : HostStringUtil.getString("host.hardware.firmware.na.label");
   }
   
   /**
    * A null list returns null; otherwise the given list is sorted in place and returned.
    */
   public static List<HostStorageAdapterFirmwareDetailsItem> 
            sortSaByDeviceNumerically(
               List<HostStorageAdapterFirmwareDetailsItem> saItems) {
      if (saItems == null) {
         return null;
      }
      
      // Sort storage adapter list
      Collections.sort(saItems, new Comparator<HostStorageAdapterFirmwareDetailsItem>() {
         
         @Override
         public int compare(HostStorageAdapterFirmwareDetailsItem item1,
               HostStorageAdapterFirmwareDetailsItem item2) {
           // A null item is placed before the other item.
           if (item1 == null) {
               return -1;
           } else if (item2 == null) {
               return 1;
           } else {
              // For non-null items, the order is left to compareNicDevices with the vmhba prefix.
              return NetworkDeviceUtil.compareNicDevices(item1.device,
                    item2.device, SA_DEVICE_PREFIX);
           }
        }
      });

      return saItems;
   }
   

   /**
    * Any exception is logged and null is returned. This includes a null reference, a failed cast,
    * or a null runtime that makes the next call throw, so the rows still build with not-available
    * versions.
    */
   private static HardwareStatusInfo getHwStatusInfo(
         ManagedObjectReference healthStatusSystemRef) {
      HardwareStatusInfo hwStatusInfo = null;
      try {
         HealthStatusSystem healthStatusSystem =
            (HealthStatusSystem) ManagedObjectUtil.getManagedObject(healthStatusSystemRef);
         HealthStatusSystem.Runtime runtime =
            healthStatusSystem.getRuntime();
         hwStatusInfo = runtime.getHardwareStatusInfo();
      } catch (Exception e) {
         _logger.error("Can't get host hardware status info", e);
      }
      
      return hwStatusInfo;
   }

}
