/*
 * Builds the hardware summary of one host for the "HostSystem/hostSystemOverviewDetails" property
 * and answers "HostSystem/isAttested". A single query fetch supplies BIOS, system and
 * health-status data. BMC details and the boot device are read separately from their managed
 * objects, and those lookups log their failures and return null. Every display field then goes
 * through getItemLabel or an explicit branch, so missing or empty values show the shared "not
 * available" label instead of blanks. Chassis rows and the asset tag come from the system info.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.BmcInfo;
import com.vmware.vim.binding.vim.host.BootDeviceInfo;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.HealthStatusSystem;
import com.vmware.vim.binding.vim.host.SystemIdentificationInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.h5.host.config.HostSystemOverviewDetailsItem;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.impl.HostHardwareHealthUtil;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.ChassisData;
import com.vmware.vsphere.client.h5.host.model.HostSystemOverviewDetailsData;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostSystemOverviewDetailsPropertyProvider implements
       PropertyProviderBean {

   /**
    * The "GMT" zone ID has a zero offset, the same as UTC. It is applied to the BIOS release date
    * before that date is formatted.
    */
   public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("GMT");
   
   /**
    * Set once in the constructor and used for one prepare/fetch per overview request.
    */
   private final QueryBindingService _queryBindingService;
   
   private static final Log _logger = LogFactory.getLog(HostSystemOverviewDetailsPropertyProvider.class);
   
   public HostSystemOverviewDetailsPropertyProvider(
         QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * @param hostMor whose system data will be retrieved
    * @return system data like vendor, bios version, system info and etc
    *
    * @throws Exception
    */
   @PropertyProvider("HostSystem/hostSystemOverviewDetails")
   public HostSystemOverviewDetailsItem getHostSystemOverviewDetails(ManagedObjectReference hostMor) throws Exception {

      // A null host yields a null item rather than an item filled with "not available" labels.
      if(hostMor == null){
          return null;
      }
      HostSystemOverviewDetailsItem hostSystemData = new HostSystemOverviewDetailsItem();

      HostSystemOverviewDetailsData hostSystemOverviewDetailsData;
      // This one fetch covers the BIOS info, system info and health-status-system reference. The
      // BMC and boot-device data are not part of it and are read below through their own managed
      // objects.
      hostSystemOverviewDetailsData = (HostSystemOverviewDetailsData) _queryBindingService
         .prepare(HostSystemOverviewDetailsData.class).fetch(hostMor);
     
      BIOSInfo biosInfo = null;
      BmcInfo bmcInfo = null;
      SystemInfo systemInfo = null;
      BootDeviceInfo bootDeviceInfo = null;
      ManagedObjectReference healthStatusSystem = null;
          
      // When the fetch returns null, this block is skipped. The item is then returned with every
      // field null, with no "not available" labels.
      if (hostSystemOverviewDetailsData != null) {  
          biosInfo = hostSystemOverviewDetailsData.biosInfo;
          systemInfo = hostSystemOverviewDetailsData.systemInfo;
          healthStatusSystem = hostSystemOverviewDetailsData.healthStatusSystem;
          // Both helpers catch and log their own exceptions and return null. A failed BMC or
          // boot-device lookup therefore shows "not available" and does not fail the whole
          // provider.
          bmcInfo = getBmcInfo(healthStatusSystem);
          bootDeviceInfo = getBootDeviceInfo(hostMor);
      
          if (biosInfo != null && biosInfo.vendor != null) {
              hostSystemData.biosManufacturer = getItemLabel(biosInfo.vendor) ;
          } else {
              hostSystemData.biosManufacturer = HostStringUtil.getString("host.hardware.firmware.na.label");
          }

          if (biosInfo != null) { 
              // A BIOS that is present but has a null or empty version still shows "not
              // available", because getItemLabel handles that case.
              hostSystemData.biosVersion = getItemLabel(biosInfo.biosVersion) ;
          } else {
              hostSystemData.biosVersion = HostStringUtil.getString("host.hardware.firmware.na.label");
          }
          
          if (biosInfo != null && biosInfo.releaseDate != null) {
              Calendar cal = biosInfo.releaseDate;
              // This sets the zone on the calendar held by the fetched biosInfo, changing that
              // object in place, before its instant is passed to the localized date formatter.
              cal.setTimeZone(UTC_TIMEZONE);
              hostSystemData.releaseDate = getItemLabel(LocalizationUtil.formatLocalizedDate(cal.getTime())) ;
          } else {
              hostSystemData.releaseDate = HostStringUtil.getString("host.hardware.firmware.na.label");
          }
          
          if (bmcInfo != null) {
              hostSystemData.bmcFirmwareVersion = getItemLabel(bmcInfo.bmcVersion);
              hostSystemData.bmcManufacturer = getItemLabel(bmcInfo.manufacturer);
              hostSystemData.ipmiVersion = getItemLabel(bmcInfo.ipmiVersion);                           
              hostSystemData.ipv4Address = getItemLabel(bmcInfo.ipv4Address);
              hostSystemData.ipv4Gateway = getItemLabel(bmcInfo.ipv4Gateway);
              hostSystemData.ipv4Subnet = getItemLabel(bmcInfo.ipv4Subnet);
              hostSystemData.macAddress = getItemLabel(bmcInfo.macAddress);
              // A null or empty IPv6 list becomes a one-element array holding the "not available"
              // label, so the view always receives at least one entry.
              hostSystemData.ipv6Addresses = ArrayUtils.isNotEmpty(bmcInfo.ipv6Addresses) ? bmcInfo.ipv6Addresses : new String[]{HostStringUtil.getString("host.hardware.firmware.na.label")};
              
          } else {
              hostSystemData.ipv4Subnet = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.ipv6Addresses = new String[]{HostStringUtil.getString("host.hardware.firmware.na.label")};
              hostSystemData.macAddress = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.ipv4Gateway = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.ipv4Address = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.ipmiVersion = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.bmcManufacturer = HostStringUtil.getString("host.hardware.firmware.na.label");
              hostSystemData.bmcFirmwareVersion = HostStringUtil.getString("host.hardware.firmware.na.label");
          }      
              
          // getBootDeviceLabel returns an empty string when no device matches the current key.
          // getItemLabel turns that empty string into "not available".
          hostSystemData.bootDevice = getItemLabel(getBootDeviceLabel(bootDeviceInfo));      
          
          if (systemInfo != null) {  
              List<ChassisData> chassisData = HostHardwareHealthUtil.createChassisData(systemInfo);
              hostSystemData.chassisData = formatChassisData(chassisData);
          } else {
              // Passing null makes formatChassisData return a single placeholder row, so the
              // chassis list is never empty when system info is missing.
              hostSystemData.chassisData = formatChassisData(null);
          }
              
          // Every entry whose type is AssetTag is appended with no separator. Two such entries
          // "A1" and "B2" give "A1B2". If there are no matches, the result stays "" and is shown
          // as "not available".
          if (systemInfo != null  && systemInfo.getOtherIdentifyingInfo() != null) {
              String result = "";
              for (SystemIdentificationInfo i : systemInfo.getOtherIdentifyingInfo()){
                 // The identifier key is compared case-insensitively with the enum constant's
                 // name, "AssetTag".
                 if (i.identifierType.key.equalsIgnoreCase(SystemIdentificationInfo.Identifier.AssetTag.name())) {
                    result = result + i.identifierValue;
                 }
              }
              hostSystemData.assetTag = getItemLabel(result);
          } else {
              hostSystemData.assetTag = HostStringUtil.getString("host.hardware.firmware.na.label");
          }
      }

      return hostSystemData;
   }
   
   /**
    * 
    * @param hostMor whose attestation info will be checked
    * @return true if is trusted attestation
    * 
    * @throws Exception
    */
   @PropertyProvider("HostSystem/isAttested")
   public boolean getIsAttested(ManagedObjectReference hostMor) throws Exception{
       if(hostMor == null){
           return false;
       }
       
       // Attestation data is not available, so the host is always reported as not attested
       boolean isAttested = false;
       
       return isAttested;
   }
   
   /**
    * Resolves the host, then its boot device system through the config manager, and queries the
    * boot devices. Any exception is logged and results in null.
    */
   private BootDeviceInfo getBootDeviceInfo(ManagedObjectReference hostMor) throws Exception {
       BootDeviceInfo bootDeviceInfo = null;
       try {
           HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostMor);
           ConfigManager configManager =  host.getConfigManager();
           // When the host has no boot device system reference, the query is skipped and null is
           // returned.
           if (configManager.bootDeviceSystem != null) {
               BootDeviceSystem bootDeviceSystem = (BootDeviceSystem) ManagedObjectUtil.getManagedObject(configManager.bootDeviceSystem);
               if (bootDeviceSystem != null){
                   bootDeviceInfo = bootDeviceSystem.queryBootDevices();
               }
           }
       } catch (Exception e) {
           _logger.error("Boot device info cannot be get", e);
       }
           
       return bootDeviceInfo;
   }
   
   private String getBootDeviceLabel(BootDeviceInfo bootDeviceInfo) {     
       // A null info, a null device array or an empty device array all go straight to the "not
       // available" label.
       if (bootDeviceInfo != null && bootDeviceInfo.bootDevices != null && bootDeviceInfo.bootDevices.length != 0) {
           String result = "";
           for (BootDeviceSystem.BootDevice device : bootDeviceInfo.bootDevices){
               // The first non-null device whose key equals currentBootDeviceKey, ignoring case,
               // wins. If none matches, the empty string is returned.
               if (device != null && device.key.equalsIgnoreCase(bootDeviceInfo.currentBootDeviceKey)) {
                   result = device.description;
                   break;
               }
           }
           return result;
       }
       
       return HostStringUtil.getString("host.hardware.firmware.na.label");
   }
    
   /**
    * Reads the BMC info from the health status system's runtime. Any failure, including a problem
    * resolving the reference, is logged and gives null, which the caller treats as "no BMC data".
    */
   private static BmcInfo getBmcInfo(ManagedObjectReference healthStatusSystemRef) {

      BmcInfo bmcInfo = null;
      try {
         HealthStatusSystem healthStatusSystem = (HealthStatusSystem) ManagedObjectUtil
            .getManagedObject(healthStatusSystemRef);
           HealthStatusSystem.Runtime runtime = healthStatusSystem.getRuntime();
           bmcInfo = runtime.getBmcInfo();
      } catch (Exception e) {
          _logger.error("Can't get host bmc data data", e);
      }
      return bmcInfo;
   }
   
   /**
    * Given null, returns one placeholder row with every field set to "not available". An empty
    * list yields an empty result. Otherwise each row is relabelled in place, so the caller's
    * objects are changed, and then added to a new list.
    */
   private List<ChassisData> formatChassisData(List<ChassisData> chassisData){   
       List<ChassisData> formattedChassisData = new ArrayList<ChassisData>();
       if (chassisData == null) {
           ChassisData emptyChassisItem = new ChassisData();
           emptyChassisItem.model = HostStringUtil.getString("host.hardware.firmware.na.label");
           emptyChassisItem.otherInfo = HostStringUtil.getString("host.hardware.firmware.na.label");
           emptyChassisItem.serialNumber = HostStringUtil.getString("host.hardware.firmware.na.label");
           emptyChassisItem.enclosureSerialNumber = HostStringUtil.getString("host.hardware.firmware.na.label");
           emptyChassisItem.tag = HostStringUtil.getString("host.hardware.firmware.na.label");
           formattedChassisData.add(emptyChassisItem);
       } else {
           for (ChassisData chassisItem : chassisData) {           
               chassisItem.model= getItemLabel(chassisItem.model);
               chassisItem.otherInfo= getItemLabel(chassisItem.otherInfo);
               chassisItem.serialNumber= getItemLabel(chassisItem.serialNumber);
               chassisItem.enclosureSerialNumber= getItemLabel(chassisItem.enclosureSerialNumber);
               chassisItem.tag= getItemLabel(chassisItem.tag);               
               formattedChassisData.add(chassisItem);
           }
       }
       return formattedChassisData;
   }
   
   /**
    * Only null and "" are replaced by the "not available" label. A whitespace-only value such as "
    * " passes through unchanged, because StringUtils.isNotEmpty does not trim.
    */
   private static String getItemLabel(String propertyValue){
           return StringUtils.isNotEmpty(propertyValue) ? propertyValue : HostStringUtil.getString("host.hardware.firmware.na.label");
   }

}
