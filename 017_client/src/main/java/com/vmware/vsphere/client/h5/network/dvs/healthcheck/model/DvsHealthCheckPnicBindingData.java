/*
 * Plain holder that pairs a host, by name and reference, with one uplink and its physical NIC
 * name.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DvsHealthCheckPnicBindingData {
   
   public String hostName;
   public ManagedObjectReference hostMor;
   public String uplinkName;
   public String pnicName;
   
}
