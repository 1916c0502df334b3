package com.vmware.vsphere.client.vcaddons.model;

import com.vmware.vim.binding.vim.KeyValue;

/**
 * The settings of the syslog collector service, the ports it listens on and the logs it keeps per
 * host.
 */
public class SysLogCollectorConfiguration {
   public KeyValue[] propertyList;
   public KeyValue[] listeningPorts;
   public HostLogInfo[] hostLoggingInfoList;
}
