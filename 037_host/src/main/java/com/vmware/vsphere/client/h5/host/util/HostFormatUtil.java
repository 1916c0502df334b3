package com.vmware.vsphere.client.h5.host.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DasFdmAvailabilityState;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

/**
 * Host format util
 */
public class HostFormatUtil {
   private static String IMAGES_BUNDLE = "CommonImages";

   private static final String HYPERVISOR_TYPE_HYPERV = "hyperv";
   private static final String HYPERVISOR_TYPE_KVM = "kvm";
   private static final String HYPERVISOR_TYPE_VCHS = "vchs";

   /**
    * Create label for the HA state.
    *
    * <p>
    * It uses vim server side resource bundles.
    * </p>
    *
    */
   public static String formatHaState(DasFdmHostState availabilityState) {
      // Returns bundle keys, not localized text: a null state gives haState.NA, and any other
      // state gives haState.<state>.
      if (!isValidHaState(availabilityState)) {
         return "haState.NA";
      }
      return String.format("haState.%s", availabilityState.state);
   }

   /**
    * Retrieves the HA state image string.
    *
    * @param dasHostState
    */
   public static String getHaStateImage(DasFdmHostState dasHostState) {
      String imageName = "statusUnknown";

      if (isValidHaState(dasHostState)) {
         // A state string that is not a DasFdmAvailabilityState name, like the states not listed
         // below, keeps statusUnknown.
         try {
         switch (DasFdmAvailabilityState.valueOf(dasHostState.state)) {
            case master:
            case connectedToMaster:
               imageName = "statusGreen";
               break;
            case uninitialized:
            case election:
               imageName = "statusYellow";
               break;
            case fdmUnreachable:
            case hostDown:
            case initializationError:
            case networkIsolated:
            case networkPartitionedFromMaster:
            case uninitializationError:
               imageName = "statusRed";
               break;
            default:
               break;
         }
         } catch (IllegalArgumentException e) {
            // An unrecognized state keeps the unknown icon.
         }
      }
      return ResourceUtil.getString(IMAGES_BUNDLE, imageName);
   }

   /**
    * Uptime format handler, it formats the uptime value to string.
    *
    */
   public static String formatUptime(int uptimeInSeconds) {
      // A negative value is shown as unknown.
      if (uptimeInSeconds < 0) {
         return Util.getLocalizedString("uptimeFormat.unknown");
      }
      String result;
      // Splits the value into days, hours, minutes and seconds; for example, 93784 gives d=1, h=2,
      // m=3, s=4.
      int t = uptimeInSeconds;
      int s = t % 60;
      t = (t - s) / 60;
      int m = t % 60;
      t = (t - m) / 60;
      int h = t % 24;
      t = (t - h) / 24;
      int d = t;
      // Under 120 seconds the minutes fold back into seconds, so 95 shows as 95. Only values above
      // 1 use the plural key, so 0 and 1 use the singular. Under two hours the total is shown in
      // minutes, so 7199 shows as 119.
      if (m < 2 && h < 1 && d < 1) { // less than 2 minutes, represent as seconds
         s += m * 60;
         result = String.valueOf(s);
         if (s > 1) {
            return Util.getLocalizedString("uptimeFormat.seconds", new String[] { result });
         } else {
            return Util.getLocalizedString("uptimeFormat.second", new String[] { result });
         }
      } else if (h < 2 && d < 1) { // less than 2 hours and more than 2 minutes, represent as
                                   // minutes
         result = String.valueOf(m + h * 60);
         return Util.getLocalizedString("uptimeFormat.minutes", new String[] { result });
      } else if (d < 1) { // more than 2 hours and less than 1 day, represent as hours
         // Only whole hours are shown and leftover minutes are dropped, so 2h59m shows as 2.
         result = String.valueOf(h);
         return Util.getLocalizedString("uptimeFormat.hours", new String[] { result });
      } else { // more than 1 day, represent as days
         result = String.valueOf(d);
         return Util.getLocalizedString("uptimeFormat.days", new String[] { result });
      }
   }

   /**
    * Returns a proper string label for the host's connection state
    *
    * @param state
    *           - host connection state
    * @param inMaintenanceMode
    *           - in maintenance mode flag
    * @param powerState
    *           - host power state
    * @param inPartialMaintenanceMode
    *           - in partial maintenance mode flag
    * @return Connection state as a localized string
    */
   public static String formatHostConnectionState(HostSystem.ConnectionState state,
         boolean inMaintenanceMode, HostSystem.PowerState powerState,
         boolean inPartialMaintenanceMode) {
      if (state == null || powerState == null) {
         return "";
      }

      String key = null;

      // Later checks overwrite earlier ones: partial maintenance beats maintenance, which beats
      // standby.
      switch (state) {
         case connected:
            key = "hostState.connected";
            if (HostSystem.PowerState.standBy.equals(powerState)) {
               key = "hostState.standBy";
            }
            if (inMaintenanceMode) {
               key = "hostState.inMaintenance";
            }
            if (inPartialMaintenanceMode) {
               key = "hostState.inPartialMaintenance";
            }
            break;
         case notResponding:
            key = "hostState.notResponding";
            if (HostSystem.PowerState.standBy.equals(powerState)) {
               key = "hostState.standBy";
            }
            break;
         case disconnected:
            key = "hostState.disconnected";
            break;
         default:
            break;
      }

      return Util.getLocalizedString(key);
   }

   /**
    * Get formatted label for hypervisor type.
    *
    * @param hypervisorType
    *           hypervisor type
    * @return
    */
   public static String formatHypervisorType(String hypervisorType) {
      // Null or unrecognized types fall back to the ESX label.
      String key = "hypervisorType.esx";

      if (hypervisorType != null) {
         switch (hypervisorType) {
            case HYPERVISOR_TYPE_HYPERV:
               key = "hypervisorType.hyperv";
               break;
            case HYPERVISOR_TYPE_KVM:
               key = "hypervisorType.kvm";
               break;
            case HYPERVISOR_TYPE_VCHS:
               key = "hypervisorType.vchs";
               break;
            default:
               break;
         }
      }

      return HostStringUtil.getString(key);
   }

   /**
    * Validates HaState object.
    *
    * @param dasState
    *           HaState object.
    * @return True if HaState object is not empty.
    */
   private static Boolean isValidHaState(DasFdmHostState dasState) {
      if (dasState == null || dasState.state == null) {
         return false;
      }
      return true;
   }
}
