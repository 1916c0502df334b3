package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A log bundle to download: its URL (an "*" in it stands for the host name of the vCenter Server
 * of vcReference), the server whose session the download uses (serviceUuid), the password that
 * encrypts the bundle and, when the server's certificate is checked by thumbprint, the thumbprint.
 */
public class LogBundleDownloadSpec {
   public ManagedObjectReference vcReference;
   public String bundleUrl;
   public String serviceUuid;
   public String encryptPassword;
   public String thumbprint;
}
