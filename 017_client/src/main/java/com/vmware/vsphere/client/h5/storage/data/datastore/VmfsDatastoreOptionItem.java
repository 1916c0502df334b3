/*
 * Wraps one VMFS datastore option with the id, title, details, warning flag, priority and maximum
 * size used to present it.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;

public class VmfsDatastoreOptionItem {
   public VmfsDatastoreOption vmfsDatastoreOption;
   public String id;
   public String optionTitle;
   public String optionDetails;
   public boolean showWarningIcon;
   public int priority;
   public long maxDatastoreSize;
}
