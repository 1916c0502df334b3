package com.vmware.vsphere.client.host.util;

import com.vmware.vim.binding.vim.cluster.DasFdmAvailabilityState;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Class containing helper methods used by multiple views. 
 *
 */
public class HostFormatUtil {

   /**
    * Bundle holding the status icon names that getHaStateImage resolves its image keys against.
    */
   private static String IMAGES_BUNDLE = "CommonImages";
   
   private static String DEFAULT_BUNDLE = "Common";
   
   /**
    * Checks whether DasFdmHostState object is valid.
    */
   public static Boolean isValidHaState(DasFdmHostState dasState) {
      // Both the wrapper and its state string must be non-null, because callers build resource
      // keys and enum lookups from the state.
      if (dasState != null && dasState.state != null) {
         return true;
      }      
      return false;
   }

   /**
    * Formats DasFdmAvailabilityState, i.e. gets a corresponding localized string from properties file.
    * If the state is null returns the "not available" string.
    */
   public static String formatHaState(DasFdmHostState availabilityState) {
      /**
       * If the state is null, something is wrong. Usually this means that 
       * either the server behaves differently than expected, or that the library/front end are not compatible.
       */
      if (!isValidHaState(availabilityState)) {         
         return ResourceUtil.getString(DEFAULT_BUNDLE, "haState.NA");
      }
      // The key is built straight from the raw state, e.g. "master" becomes "haState.master", so
      // each state value needs a matching key in the Common bundle.
      String format = "haState." + availabilityState.state;
      return ResourceUtil.getString(DEFAULT_BUNDLE, format);
   }

   /**
    * Gets the status image for host DasFdmAvailabilityState.
    */
   public static String getHaStateImage(DasFdmHostState dasHostState) {
      String imageName = "statusUnknown";
      if (isValidHaState(dasHostState)) {
         // valueOf throws IllegalArgumentException for a state string that is not an enum constant
         // name, so unknown states are caught below and keep the unknown icon.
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
         // Any state not listed keeps the unknown icon.
         default:
            break;
         }
         } catch (IllegalArgumentException e) {
            // An unrecognized state keeps the unknown icon.
         }
      }
      // Returns the bundle's value for the image key, not the key itself.
      return ResourceUtil.getString(IMAGES_BUNDLE, imageName);
   }

}
