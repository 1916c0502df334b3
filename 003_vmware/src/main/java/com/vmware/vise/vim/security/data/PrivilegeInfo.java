package com.vmware.vise.vim.security.data;

import java.util.Map;

/**
 * Privileges, with the texts (labels, summaries) of them and of their groups by
 * message key.
 */
public class PrivilegeInfo {
   public PrivilegeData[] privilegeData;
   public Map<String, String> properties;
}
