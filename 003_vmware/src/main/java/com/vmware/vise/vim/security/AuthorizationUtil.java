package com.vmware.vise.vim.security;

import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks of privileges and disabled operations, and the texts of roles,
 * privileges and privilege groups (message keys {@code role.<name>.label},
 * {@code privilege.<id>.label}, ...).
 */
public final class AuthorizationUtil {
   private static final String ROLE_PREFIX = "role.";
   private static final String PRIVILEGE_PREFIX = "privilege.";
   private static final String LABEL = ".label";
   private static final String SUMMARY = ".summary";

   private AuthorizationUtil() {
   }

   /**
    * @return whether all the required privileges are among the granted ones;
    *       false when none are granted
    */
   public static boolean isPrivilegeGranted(String[] requiredPrivileges, String[] grantedPrivileges) {
      if (requiredPrivileges == null || requiredPrivileges.length == 0) {
         return true;
      }
      if (grantedPrivileges == null) {
         return false;
      }
      Set<String> granted = new HashSet<String>(Arrays.asList(grantedPrivileges));
      for (String privilege : requiredPrivileges) {
         if (!granted.contains(privilege)) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return whether none of the operations is among the disabled ones
    */
   public static boolean isOperationAllowed(String[] operations, String[] disabledOperations) {
      if (operations == null || disabledOperations == null) {
         return true;
      }
      Set<String> disabled = new HashSet<String>(Arrays.asList(disabledOperations));
      for (String operation : operations) {
         if (disabled.contains(operation)) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return the role's name in the user's language, the name itself when there
    *       is none
    */
   public static String getRoleLocalizedName(String roleName) {
      return localized(ROLE_PREFIX + roleName + LABEL, roleName);
   }

   /**
    * @return the role's description in the user's language, the given one when
    *       there is none
    */
   public static String getRoleLocalizedDescription(String roleName, String description) {
      return localized(ROLE_PREFIX + roleName + SUMMARY, description);
   }

   /**
    * Adds the message keys of the privilege's texts.
    */
   public static void addPrivilegeLocalizationKeys(String privilegeId, Collection<String> keys) {
      keys.add(PRIVILEGE_PREFIX + privilegeId + LABEL);
      keys.add(PRIVILEGE_PREFIX + privilegeId + SUMMARY);
   }

   /**
    * Adds the message keys of the privilege group's texts.
    */
   public static void addGroupLocalizationKeys(String groupId, Collection<String> keys) {
      keys.add(PRIVILEGE_PREFIX + groupId + LABEL);
      keys.add(PRIVILEGE_PREFIX + groupId + SUMMARY);
   }

   private static String localized(String key, String fallback) {
      String message = LocalizationUtil.getLocalizedMessage(key);
      return message == null || message.equals(key) ? fallback : message;
   }
}
