package com.vmware.vsphere.client.h5.host.vmdp;

import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that turn raw PCI passthrough data into labels, hex strings and status values for
 * the device view. Message keys are resolved through HostStringUtil, so the returned text comes
 * from that lookup.
 */
class VmdpDeviceInfoUtil {
   private VmdpDeviceInfoUtil() {
      // Static helper class - no instances
   }

   /**
    * Keyed by the 16-bit class id as a non-negative Integer; values are message keys, not display
    * text. A key must be an Integer here, because a Short key would never equal the Integer built
    * in getVmdprDeviceInfoName.
    */
   private static final Map<Integer, String> deviceNameMapping = new HashMap<Integer, String>() {
      {
         put(0x0000, "vmdpConfig.GenericPreVgaDevice.label"); //$NON-NLS-1$
         put(0x0001, "vmdpConfig.GenericVgaDevice.label"); //$NON-NLS-1$
         put(0x0100, "vmdpConfig.GenericScsiController.label"); //$NON-NLS-1$
         put(0x0101, "vmdpConfig.GenericIdeController.label"); //$NON-NLS-1$
         put(0x0102, "vmdpConfig.GenericFloppyDiskController.label"); //$NON-NLS-1$
         put(0x0103, "vmdpConfig.GenericIpiController.label"); //$NON-NLS-1$
         put(0x0104, "vmdpConfig.GenericRaidController.label"); //$NON-NLS-1$
         put(0x0180, "vmdpConfig.GenericMassStorageController.label"); //$NON-NLS-1$
         put(0x0200, "vmdpConfig.GenericEthernetController.label"); //$NON-NLS-1$
         put(0x0201, "vmdpConfig.GenericTokenRingController.label"); //$NON-NLS-1$
         put(0x0202, "vmdpConfig.GenericFddiController.label"); //$NON-NLS-1$
         put(0x0203, "vmdpConfig.GenericAtmController.label"); //$NON-NLS-1$
         put(0x0280, "vmdpConfig.GenericNetworkController.label"); //$NON-NLS-1$
         put(0x0300, "vmdpConfig.GenericVgaCompatController.label"); //$NON-NLS-1$
         put(0x0301, "vmdpConfig.GenericXgaCompatController.label"); //$NON-NLS-1$
         put(0x0380, "vmdpConfig.GenericDisplayController.label"); //$NON-NLS-1$
         put(0x0400, "vmdpConfig.GenericVideoDevice.label"); //$NON-NLS-1$
         put(0x0401, "vmdpConfig.GenericAudioDevice.label"); //$NON-NLS-1$
         put(0x0480, "vmdpConfig.GenericMultimediaDevice.label"); //$NON-NLS-1$
         put(0x0500, "vmdpConfig.GenericRamController.label"); //$NON-NLS-1$
         put(0x0501, "vmdpConfig.GenericFlashMemoryController.label"); //$NON-NLS-1$
         put(0x0580, "vmdpConfig.GenericMemoryController.label"); //$NON-NLS-1$
         put(0x0600, "vmdpConfig.GenericHostPciBridge.label"); //$NON-NLS-1$
         put(0x0601, "vmdpConfig.GenericPciIsaBridge.label"); //$NON-NLS-1$
         put(0x0602, "vmdpConfig.GenericPciEisaBridge.label"); //$NON-NLS-1$
         put(0x0603, "vmdpConfig.GenericPciMicroChannelBridge.label"); //$NON-NLS-1$
         put(0x0604, "vmdpConfig.GenericPciPciBridge.label"); //$NON-NLS-1$
         put(0x0605, "vmdpConfig.GenericPciPcmciaBridge.label"); //$NON-NLS-1$
         put(0x0606, "vmdpConfig.GenericPciNubusBridge.label"); //$NON-NLS-1$
         put(0x0607, "vmdpConfig.GenericPciCardbusBridge.label"); //$NON-NLS-1$
         put(0x0680, "vmdpConfig.GenericOtherBridgeType.label"); //$NON-NLS-1$
         put(0x0700, "vmdpConfig.GenericSerialPort.label"); //$NON-NLS-1$
         put(0x0701, "vmdpConfig.GenericParallelPort.label"); //$NON-NLS-1$
         put(0x0780, "vmdpConfig.GenericCommunicationsDevice.label"); //$NON-NLS-1$
         put(0x0800, "vmdpConfig.GenericPIC.label"); //$NON-NLS-1$
         put(0x0801, "vmdpConfig.GenericDmaController.label"); //$NON-NLS-1$
         put(0x0802, "vmdpConfig.GenericSystemTimer.label"); //$NON-NLS-1$
         put(0x0803, "vmdpConfig.GenericRtcController.label"); //$NON-NLS-1$
         put(0x0880, "vmdpConfig.GenericSystemPeripheral.label"); //$NON-NLS-1$
         put(0x0900, "vmdpConfig.GenericKeyboardController.label"); //$NON-NLS-1$
         put(0x0901, "vmdpConfig.GenericDigitizer.label"); //$NON-NLS-1$
         put(0x0902, "vmdpConfig.GenericMouseController.label"); //$NON-NLS-1$
         put(0x0980, "vmdpConfig.GenericInputController.label"); //$NON-NLS-1$
         put(0x0A00, "vmdpConfig.GenericGenericDockingStation.label"); //$NON-NLS-1$
         put(0x0A80, "vmdpConfig.GenericDockingStation.label"); //$NON-NLS-1$
         put(0x0B00, "vmdpConfig.Generic386Processor.label"); //$NON-NLS-1$
         put(0x0B01, "vmdpConfig.Generic486Processor.label"); //$NON-NLS-1$
         put(0x0B02, "vmdpConfig.GenericPentiumProcessor.label"); //$NON-NLS-1$
         put(0x0B10, "vmdpConfig.GenericAlphaProcessor.label"); //$NON-NLS-1$
         put(0x0B20, "vmdpConfig.GenericPowerPcProcessor.label"); //$NON-NLS-1$
         put(0x0B40, "vmdpConfig.GenericCoprocessor.label"); //$NON-NLS-1$
         put(0x0C00, "vmdpConfig.GenericFirewire.label"); //$NON-NLS-1$
         put(0x0C01, "vmdpConfig.GenericAccessBus.label"); //$NON-NLS-1$
         put(0x0C02, "vmdpConfig.GenericSsa.label"); //$NON-NLS-1$
         put(0x0C03, "vmdpConfig.GenericUsb.label"); //$NON-NLS-1$
      }
   };

   /**
    * For unknown devices in particular, we need to lookup an appropriate message based on the
    * class id. Override deviceName if it represents an unknown device. Tries to find appropriate
    * description based on the lookup table.
    *
    * @param deviceName
    * @param classId
    * @return
    */
   public static String getVmdprDeviceInfoName(String deviceName, short classId) {
      // Only the exact, case-sensitive name "Unknown" is replaced. Any other name, including null,
      // is returned unchanged.
      if (!"Unknown".equals(deviceName)) {
         return deviceName;
      }

      // Widens to an int so the boxed value is an Integer that matches the map keys. Example:
      // (short)0x8000 is -32768, and 0x10000 - 32768 = 32768 = 0x8000.
      Integer unsignedShort = (classId >= 0 ? classId : 0x010000 + classId);

      String key = deviceNameMapping.get(unsignedShort);
      // Class ids missing from the table fall back to the generic unknown label instead of
      // returning null.
      if (key == null) {
         key = "vmdpConfig.GenericUnknown.label"; //$NON-NLS-1$
      }

      return HostStringUtil.getString(key);
   }

   /*
    * Converts enabled and active indicators to state and message for a device. When the host is not
    * RebindWithoutReboot capable, we have to be more subtle to inform the user that after a
    * reconfigure and host reboot, the device that is supposed to be enabled or disabled actually
    * gets rebalanced to the other state.
    */
   @SuppressWarnings("nls")
private static VmdpDeviceDirectPathState convertEnabledAndActiveToStateAndMessage(
         boolean enabled, boolean active, boolean isHostRebindWithoutRebootCapable) {
      // These unavailable values are the fallback. They cover enabled=false with active=false, and
      // any enabled/active mismatch on a host that can rebind without reboot.
      VmdpDeviceStatus status = VmdpDeviceStatus.UNAVAILABLE;
      String statusMessage = HostStringUtil.getString("vmdpConfig.devStatus.unavailable");
      String directPathMessage = HostStringUtil.getString("vmdpConfig.status.isUnavailable.label");

      if (enabled && active) {
         statusMessage = HostStringUtil.getString("vmdpConfig.devStatus.available");
         directPathMessage = HostStringUtil.getString("vmdpConfig.status.isAvailable.label");
         status = VmdpDeviceStatus.AVAILABLE;
      }

      // Only hosts that cannot rebind without reboot get the pending states. On capable hosts, a
      // mismatch stays UNAVAILABLE.
      if (!isHostRebindWithoutRebootCapable) {
         if (enabled && !active) {
            statusMessage = HostStringUtil.getString("vmdpConfig.devStatus.availableLater");
            directPathMessage = HostStringUtil.getString("vmdpConfig.status.willBeAvailable.label");
            status = VmdpDeviceStatus.AVAILABLE_PENDING;
         }
         if (!enabled && active) {
            statusMessage = HostStringUtil.getString("vmdpConfig.devStatus.unavailableLater");
            directPathMessage = HostStringUtil.getString("vmdpConfig.status.willBeUnavailable.label");
            status = VmdpDeviceStatus.UNAVAILABLE_PENDING;
         }
      }

      // The argument order stores statusMessage as directPathStatusMessage and directPathMessage
      // as directPathStateMessage.
      return new VmdpDeviceDirectPathState(status, statusMessage, directPathMessage);
   }

   /**
    * Figures out and returns nice messages for the directPath and status properties of the device
    * info based on the given device info encoding values.
    *
    * @param capable
    * @param enabled
    * @param active
    * @return
    */
   public static VmdpDeviceDirectPathState getVmdprDeviceInfoStatusAndMessage(boolean capable,
         boolean enabled, boolean active, boolean isHostRebindWithoutRebootCapable) {
      // A device that is not capable is NOT_CONFIGURABLE, whatever its enabled and active flags
      // say.
      if (!capable) {
         return new VmdpDeviceDirectPathState(VmdpDeviceStatus.NOT_CONFIGURABLE, HostStringUtil
               .getString("vmdpConfig.devStatus.cantConfig"), //$NON-NLS-1$
               HostStringUtil.getString("vmdpConfig.status.notAble.label"));//$NON-NLS-1$
      }

      return convertEnabledAndActiveToStateAndMessage(enabled, active, isHostRebindWithoutRebootCapable);
   }

   /**
    * Returns a string representation of a signed short value as an unsigned hex value (which is
    * generally the representation we want to see in the UI)
    *
    * @param data
    * @return
    */
   public static String getUnsignedShortAsHexString(short data) {
      // Example: (short)-1 becomes 0xFFFF, giving "FFFF". 0x0200 gives "200", because toHexString
      // drops leading zeros. The id lists in isNetworkDevice and isMassStorageController use this
      // unpadded form.
      int unsignedShort = (data >= 0 ? data : 0x010000 + data);
      return Integer.toHexString(unsignedShort).toUpperCase();
   }

   /**
    * Returns a string representation of a signed byte value as an unsigned hex value (which is
    * generally the representation we want to see in the UI)
    *
    * @param data
    * @return
    */
   public static String getUnsignedByteAsHexString(byte data) {
      // Example: (byte)-16 becomes 256 - 16 = 240, giving "F0".
      int unsignedByte = (data >= 0 ? data : 0x0100 + data);
      return Integer.toHexString(unsignedByte).toUpperCase();
   }

   /**
    * Looks up the ESX device name of a network device or a mass storage controller.
    *
    * @param storageDeviceInfo
    * @param netInfo
    * @return
    */

   public static String getEsxDeviceInfo(StorageDeviceInfo storageDeviceInfo, NetworkInfo netInfo,
         String vmdpDeviceInfoId, String vmdpDeviceInfoClassId) {
      // The class id string must match exactly, for example "200", not "0200". Ids that are
      // neither network nor mass storage give null.
      if (isNetworkDevice(vmdpDeviceInfoClassId)) {
         return findSwitchEsxDevice(netInfo, vmdpDeviceInfoId);
      } else if (isMassStorageController(vmdpDeviceInfoClassId)) {
         return findHbEsxDeviceInfo(storageDeviceInfo, vmdpDeviceInfoId);
      }
      return null;
   }

/**
    * The following code looks up device name in hostConfig.network.pnic, hostConfig.network.vswitch
    * and hostConfig.network.proxySwitch
    *
    * @param netInfo
    * @param vmdpDeviceInfoId
    * @return
    */
   @SuppressWarnings("nls")
private static String findSwitchEsxDevice(NetworkInfo netInfo, String vmdpDeviceInfoId) {
      // A null input gives null, so callers can show an empty ESX device name.
      if (netInfo == null || vmdpDeviceInfoId == null) {
         return null;
      }
      PhysicalNic[] hostNics = netInfo.getPnic();
      VirtualSwitch[] vSwitches = netInfo.getVswitch();
      HostProxySwitch[] pSwitches = netInfo.getProxySwitch();
      String switchEsxDevice = null;

      for (PhysicalNic hostNic : hostNics) {

         // The PCI id is compared case-insensitively here, but case-sensitively for storage
         // adapters.
         if (vmdpDeviceInfoId.equalsIgnoreCase(hostNic.getPci())) {
            // A standard vSwitch uplink takes precedence. Proxy (distributed) switches are
            // consulted only when no vSwitch claims the NIC.
            if (vSwitches != null) {
               switchEsxDevice = getVswitchEsxDeviceInfo(hostNic, vSwitches);
            }

            if (pSwitches != null && switchEsxDevice == null) {
               switchEsxDevice = getDvsEsxDeviceInfo(hostNic, pSwitches);
            }
            // Only the first NIC with a matching PCI id is considered. If it is on no switch, the
            // result stays null even when a later NIC also matches.
            break;
         }
      }
      return switchEsxDevice;
   }

   private static String findHbEsxDeviceInfo(StorageDeviceInfo storageDeviceInfo,
         String vmdpDeviceInfoId) {
      if (storageDeviceInfo == null || vmdpDeviceInfoId == null) {
         return null;
      }
      HostBusAdapter[] hbas = storageDeviceInfo.getHostBusAdapter();

      for (HostBusAdapter hba : hbas) {
         // The first adapter with an exactly equal PCI id wins, and its ESX device name is
         // returned as is.
         if (vmdpDeviceInfoId.equals(hba.getPci())) {
            return hba.getDevice();
         }
      }

      return null;
   }

   /**
    * If we find a match for hostNic.key, we need to return the device name and the virtual switch
    * name.
    *
    * @param hostNic
    * @param vSwitches
    * @return
    */
   @SuppressWarnings("nls")
private static String getVswitchEsxDeviceInfo(PhysicalNic hostNic, VirtualSwitch[] vSwitches) {
      // The first vSwitch whose uplink list contains the NIC key wins. The result is a formatted
      // label with the NIC device name and the switch name.
      for (VirtualSwitch vSwitch : vSwitches) {
         String[] vSwicthPnics = vSwitch.getPnic();
         // Switches with no uplinks report a null list, and these are skipped.
         if (vSwicthPnics != null) {
            for (String vSwitchPnic : vSwicthPnics) {
               if (hostNic.getKey().equals(vSwitchPnic)) {
                  return HostStringUtil.getString("vmdpConfig.esxVirtualSwitchName.label",
                        hostNic.getDevice(), vSwitch.getName());
               }
            }
         }
      }
      return null;
   }

   @SuppressWarnings("nls")
private static String getDvsEsxDeviceInfo(PhysicalNic hostNic, HostProxySwitch[] pSwitches) {
      // Same matching as for vSwitches, but the label carries the distributed switch name.
      for (HostProxySwitch pSwitch : pSwitches) {
         String[] pSwitchPnics = pSwitch.getPnic();
         if (pSwitchPnics != null) {
            for (String pSwitchPnic : pSwitchPnics) {
               if (hostNic.getKey().equals(pSwitchPnic)) {
                  return HostStringUtil.getString("vmdpConfig.esxDvsName.label",
                        hostNic.getDevice(), pSwitch.getDvsName());
               }
            }
         }
      }
      return null;
   }

   /*
    * PCI class ids of network controllers
    */
   @SuppressWarnings("nls")
private static boolean isNetworkDevice(String vmdpDeviceInfoClassId) {
      // Unpadded upper-case hex class ids, as produced by getUnsignedShortAsHexString.
      String[] networkDeviceIds = {"200", "201", "202", "203", "280"};
      return Arrays.asList(networkDeviceIds).contains(vmdpDeviceInfoClassId);
   }
   /*
    * PCI class ids of mass storage controllers
    */

   @SuppressWarnings("nls")
private static boolean isMassStorageController(String vmdpDeviceInfoClassId) {
      String[] storageDeviceIds = {"100", "101", "102", "103", "104", "180"};
      return Arrays.asList(storageDeviceIds).contains(vmdpDeviceInfoClassId);
   }

   /**
    * Immutable result of the status conversion: a status value plus two messages.
    */
   static class VmdpDeviceDirectPathState {
      private VmdpDeviceStatus status;
      private String directPathStatusMessage;
      private String directPathStateMessage;

      VmdpDeviceDirectPathState(VmdpDeviceStatus devStatus, String directPathStatusMessage,
            String directPathStateMessage) {
         this.status = devStatus;
         this.directPathStatusMessage = directPathStatusMessage;
         this.directPathStateMessage = directPathStateMessage;
      }

      VmdpDeviceStatus getStatus() {
         return status;
      }

      String getDirectPathStatusMessage() {
         return directPathStatusMessage;
      }

      String getDirectPathStateMessage() {
         return directPathStateMessage;
      }
   }
}
