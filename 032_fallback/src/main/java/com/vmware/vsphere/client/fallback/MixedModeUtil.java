package com.vmware.vsphere.client.fallback;

import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vsphere.client.security.VimAuthenticationHandler;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class used to decide which
 * behavior to use for communication with older versions of VC
 * or Web Clients
 */
public class MixedModeUtil {
   private static final Log _logger = LogFactory.getLog(MixedModeUtil.class);

   /**
    * The kill switch that disables the entire fallback mechanism
    */
   private static final String MIXED_MODE_KILL_SWITCH = "mixedModeSupport";

   /**
    * The kill switch value that disables the fallback mechanism
    */
   private static final String MIXED_MODE_SUPPORT_DISABLED = "false";

   /**
    * The switch that enables updating the versions of the VCs retrieved
    * from CM.
    */
   private static final String UPDATE_VC_VERSION_KILL_SWITCH = "mixedModeSupport" +
   ".updateVCenterVersion";

   /**
    * The switch value that enables updating the VC versions
    */
   private static final String UPDATE_VC_VERSION_ENABLED = "true";

   /**
    * The VC6.0 version that is used for determine if the VC on which we try to
    * log in is 60 VC or earlier/latter
    */
   private static final Version VERSION_60 = new Version("6.0.0");

   /**
    *  Redefined VimAuthenticationHandler constructor indicates that it is in
    *  6.0U1 and after. This should be ONLY used for detecting the Web Client version.
    */
   private static final boolean AFTER_60U1_CLIENT;
   static {
      // Starts true. Any public constructor taking three parameters sets it false, so
      // AFTER_60U1_CLIENT is true only when none exists.
      boolean hasBeforeSixZeroOneUpdateConstructor = true;
      try {
         Constructor<?>[] constructors =
               VimAuthenticationHandler.class.getConstructors();
         for (Constructor<?> constructor : constructors) {
                  if (constructor.getParameterTypes().length == 3) {
                     // if parameters are 3 we are before 6.0u1
                     hasBeforeSixZeroOneUpdateConstructor = false;
                  }
         }
      } catch (SecurityException e) {
         // Thrown from the static initializer, which fails class initialization and makes every
         // later use of this class fail.
         throw new RuntimeException("Could not find Web Client version.");
      }
      AFTER_60U1_CLIENT = hasBeforeSixZeroOneUpdateConstructor;
   }

   public static boolean is60Vc(String vcVersion) {
      // Exact equality with 6.0.0. For example, "6.0.0" gives true and "5.5.0" gives false.
      // isAfter60Vc covers only versions strictly above.
      return new Version(vcVersion).compareTo(VERSION_60) == 0;
   }

   public static boolean isAfter60Vc(String vcVersion) {
      return new Version(vcVersion).compareTo(VERSION_60) > 0;
   }

   /**
    * Enabled unless the property is exactly "false" (case-sensitive). A missing property or a read
    * error leaves it enabled. Always disabled when AFTER_60U1_CLIENT holds.
    */
   public static boolean isPluginEnabled(ConfigurationService configurationService) {
      String isPluginEnabledStr = null;
      try {
         isPluginEnabledStr = configurationService.getProperty(MIXED_MODE_KILL_SWITCH);
      }
      catch (Exception e) {
         _logger.warn("Could not check mixedModeSupport kill switch.", e);
      }
      return !AFTER_60U1_CLIENT && !MIXED_MODE_SUPPORT_DISABLED.equals(isPluginEnabledStr);
   }

   /**
    * The default here is the opposite. Only an exact "true" enables it, and a missing property or
    * a read error disables it.
    */
   public static boolean isUpdateVcVersionEnabled(ConfigurationService configurationService) {
      String isUpdateVcVersionEnabled = null;
      try {
         isUpdateVcVersionEnabled =
               configurationService.getProperty(UPDATE_VC_VERSION_KILL_SWITCH);
      }
      catch (Exception e) {
         _logger.warn("Could not check mixedModeSupport kill switch.", e);
      }
      return UPDATE_VC_VERSION_ENABLED.equals(isUpdateVcVersionEnabled);
   }
}
