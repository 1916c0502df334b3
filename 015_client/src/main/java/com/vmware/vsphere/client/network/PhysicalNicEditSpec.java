/*
 * Holds the edits for one physical NIC, named by its device string: a link speed and duplex
 * setting and an SR-IOV config.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovConfig;
import com.vmware.vise.core.model.data;

/**
 * Model for editing physical nic configuration.
 */
@data
public class PhysicalNicEditSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String device;
   public PhysicalNic.LinkSpeedDuplex linkSpeed;
   public SriovConfig sriovConfig;
}
