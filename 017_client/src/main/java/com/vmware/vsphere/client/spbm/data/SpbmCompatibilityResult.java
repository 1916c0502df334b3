/*
 * Holds a storage container reference with arrays of compatibility errors and warnings, both kept
 * as Exception objects.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SpbmCompatibilityResult {
   public ManagedObjectReference storageContainer;
   public Exception[] compatibilityErrors;
   public Exception[] compatibilityWarnings;
}
