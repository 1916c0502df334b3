/*
 * Extends the adapter summary with the iSCSI name and alias, network binding support, and a
 * software-based flag. It also adds a boxed can-be-disabled flag, which may be null.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;

public class InternetScsiStorageAdapterSummaryData extends StorageAdapterSummaryData {

   public String iScsiName;
   public String iScsiAlias;
   public InternetScsiHba.NetworkBindingSupportType networkBindingSupport;
   public boolean isSoftwareBased;
   public Boolean canBeDisabled;
}
