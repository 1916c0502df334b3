/*
 * Checks the current SSO user's groups for one fixed group name. Each entry is reduced to the text
 * after its first backslash, if any, then compared case-insensitively. For example,
 * "corp\CAAdmins" becomes "CAAdmins" and matches. A null or empty group set means not authorized.
 * The two methods differ only in the group name they look for.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.vim.security.sso.SsoUtil;

import java.util.Set;

public class CmAuthorizationService {

  private static final String SYS_CONFIG_SSO_GROUP_NAME = "SystemConfiguration.Administrators";
  private static final String CA_ADMINS_GROUP_NAME = "CAAdmins";

  public boolean isCurrentUserAuthorized() {
    Set<String> ssoGroups = SsoUtil.getGroups();
    if (ssoGroups == null || ssoGroups.isEmpty()) {
      return false;
    }
    for (String ssoGroup : ssoGroups) {
      // The literal is a single backslash. Only the first one splits the entry, so "a\b\c" yields
      // "b\c", which matches neither name.
      int delimiterIndex = ssoGroup.indexOf("\\");
      String groupSimpleName = null;
      if (delimiterIndex != -1) {
        groupSimpleName = ssoGroup.substring(delimiterIndex + 1);
      } else {
        groupSimpleName = ssoGroup;
      }

      if (SYS_CONFIG_SSO_GROUP_NAME.equalsIgnoreCase(groupSimpleName)) {
        return true;
      }
    }
    return false;
  }

  public boolean isCaAdminsUser() {
    Set<String> ssoGroups = SsoUtil.getGroups();
    if (ssoGroups == null || ssoGroups.isEmpty()) {
      return false;
    }
    for (String ssoGroup : ssoGroups) {
      int delimiterIndex = ssoGroup.indexOf("\\");
      String groupSimpleName = null;
      if (delimiterIndex != -1) {
        groupSimpleName = ssoGroup.substring(delimiterIndex + 1);
      } else {
        groupSimpleName = ssoGroup;
      }

      if (CA_ADMINS_GROUP_NAME.equalsIgnoreCase(groupSimpleName)) {
        return true;
      }
    }
    return false;
  }
}
