/*
 * Names an iSCSI adapter device and the IP properties to set for it; both fields are required.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;

public class InternetScsiStorageAdapterIpConfigurationUpdateSpec {
   /* Required */ public String device;
   /* Required */ public InternetScsiHba.IPProperties properties;
}
