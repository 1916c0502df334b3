/*
 * Identifies one host by reference and name and lists its compatibility error messages.
 */
package com.vmware.vsphere.client.dvs.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Information about a host's compatibility.
 */
public class DvsHostCompatibilityInfo {
   public ManagedObjectReference hostRef;
   public String hostName;
   public String[] compatibilityError;
}
