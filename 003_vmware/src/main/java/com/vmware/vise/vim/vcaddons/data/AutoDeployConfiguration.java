package com.vmware.vise.vim.vcaddons.data;

import com.vmware.vim.binding.vim.KeyValue;

/**
 * The settings of the auto-deploy service, with the URLs of its TFTP boot
 * archive and of its log.
 */
public class AutoDeployConfiguration {
   public KeyValue[] settings;
   public String tftpBootZipUrl;
   public String logUrl;
}
