/*
 * Carries the ports of one distributed switch, its reference, and whether port traffic filtering
 * is supported.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;

@Dto
public class DvsPortsListData {
   public DvsPortData[] ports;
   public boolean portTrafficFilterSupported;
   public ManagedObjectReference dvsMor;
}
