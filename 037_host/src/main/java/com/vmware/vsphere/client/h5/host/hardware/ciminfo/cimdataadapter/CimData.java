/*
 * Contract for turning a managed object reference into a string of data.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.cimdataadapter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface CimData {

   public String getData(ManagedObjectReference entity);
}
