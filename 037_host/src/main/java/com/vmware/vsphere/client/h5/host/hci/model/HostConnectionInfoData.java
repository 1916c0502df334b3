/*
 * Plain holder for one host's connection result: name, error, server IP, product info, VM counts,
 * and hardware vendor and model.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.vim.binding.vim.AboutInfo;

public class HostConnectionInfoData {

   public String hostname;
   public Exception error;
   public String serverIp;
   public AboutInfo hostProductInfo;
   public Integer numVm;
   public Integer numPoweredOnVm;
   public String hardwareVendor;
   public String hardwareModel;
}
