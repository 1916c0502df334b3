/*
 * Builds one firmware and driver row per physical NIC of a host. A single binding query fetches
 * the host's physical NICs and PCI devices. For each non-null NIC, the model comes from the
 * matching PCI device, and the other fields pass through getItemLabel. The rows are then sorted by
 * device name. The method returns null, not an empty array, when the host reference is null or
 * when either fetched array is missing.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.host.config.HostPnicFirmwareDetailsItem;
import com.vmware.vsphere.client.h5.host.model.HostPnicFirmwareDetailsData;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.network.util.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Property provider that retrieves host PNIC firmware and driver details.
 * 
 */
public class HostPnicFirmwareDetailsPropertyProvider
         implements PropertyProviderBean {

   /**
    * Prefix passed to compareNicDevices when ordering rows by device name.
    */
   public final static String PNIC_DEVICE_PREFIX = "vmnic";
   private final QueryBindingService _queryBindingService;

   public HostPnicFirmwareDetailsPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @PropertyProvider("HostSystem/hostPnicFirmwareDetails")
   public HostPnicFirmwareDetailsItem[] getHostPnicFirmwareDetails(ManagedObjectReference hostMor) {
      // A null host yields null rather than an empty array.
      if (hostMor == null) {
         return null;
      }
      List<HostPnicFirmwareDetailsItem> hostPnicData =
            new ArrayList<HostPnicFirmwareDetailsItem>();

      HostPnicFirmwareDetailsData hostPnicFirmwareDetailsData =
         _queryBindingService.prepare(HostPnicFirmwareDetailsData.class)
                             .fetch(hostMor);
      
      PhysicalNic[] physicalNics = null;
      PciDevice[] hostPciDevices = null;
      if (hostPnicFirmwareDetailsData != null) {
         physicalNics = hostPnicFirmwareDetailsData.pnics;
         hostPciDevices = hostPnicFirmwareDetailsData.pciDevices;
      }
      
      // Both arrays are required to build rows; if either is missing, the method returns null.
      if (physicalNics != null && hostPciDevices != null) {
         
         for (PhysicalNic pnic: physicalNics) {
            if (pnic != null) {

               HostPnicFirmwareDetailsItem item = new HostPnicFirmwareDetailsItem();

               // Finds the PCI device backing this NIC within the host's device list.
               PciDevice pciDevice =
                  NetworkDeviceUtil.getPciDevice(pnic,
                     hostPciDevices);

               // The model is "vendor device", for example vendor "X" and device "Y" give "X Y". A
               // missing PCI device, or either name being empty, gives the not-available label.
               if (pciDevice != null && 
                  !StringUtils.isEmpty(pciDevice.vendorName) &&
                  !StringUtils.isEmpty(pciDevice.deviceName)) {
                  item.deviceModel =
                        String.format("%s %s", pciDevice.vendorName,
                           pciDevice.deviceName);
               }
               else {
                  item.deviceModel =
                        HostStringUtil.getString("host.hardware.firmware.na.label");
               }

               item.device = getItemLabel(pnic.device);
               item.driver = getItemLabel(pnic.driver);
               item.firmwareVersion = getItemLabel(pnic.firmwareVersion);
               item.driverVersion = getItemLabel(pnic.driverVersion);

               hostPnicData.add(item);
            }
         }
         
      } else {
         return null;
      }
      
      // Sorting changes the list in place and returns the same list.
      hostPnicData = sortPnicsByDeviceNumerically(hostPnicData);
      return hostPnicData.toArray(new HostPnicFirmwareDetailsItem[0]);
   }

   /**
    * Null, empty, and a value equal to the localized not-available value string all map to the
    * not-available label, so absent and reported-as-unavailable values look the same.
    */
   private static String getItemLabel(String propertyValue) {
      return (!StringUtils.isEmpty(propertyValue) && !propertyValue
            .equals(HostStringUtil
                  .getString("host.hardware.firmware.na.value")))
                  ? propertyValue
                  : HostStringUtil
                        .getString("host.hardware.firmware.na.label");
   }

   /**
    * A null list returns null; otherwise the given list is sorted in place and returned.
    */
   public static List<HostPnicFirmwareDetailsItem> sortPnicsByDeviceNumerically(
         List<HostPnicFirmwareDetailsItem> pnicItems) {
      if (pnicItems == null) {
         return null;
      }
      // Sort pnic list
      Collections.sort(pnicItems, new Comparator<HostPnicFirmwareDetailsItem>() {

         @Override
         public int compare(HostPnicFirmwareDetailsItem item1,
               HostPnicFirmwareDetailsItem item2) {
            // A null item is placed before the other item.
            if (item1 == null) {
               return -1;
            } else if (item2 == null) {
               return 1;
            } else {
               // For non-null items, the order is left to compareNicDevices with the vmnic prefix.
               return NetworkDeviceUtil.compareNicDevices(item1.device,
                     item2.device, PNIC_DEVICE_PREFIX);
            }
         }
         });
        
      return pnicItems;
   }
}
