/*
 * Describes an edit to one physical NIC, picked by its device string, giving a link speed and
 * duplex setting and an SR-IOV configuration.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovConfig;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@data
@Dto
public class PhysicalNicEditSpec extends DataObjectImpl {

   public String device;

   public PhysicalNic.LinkSpeedDuplex linkSpeed;

   public SriovConfig sriovConfig;

   private static final long serialVersionUID = 1L;

}
