/*
 * Edit data for a physical NIC named by device: a link speed and duplex value, a flag marking
 * whether it changed, and an SR-IOV configuration.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovConfig;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PhysicalNicEditSpec {
   public String device;
   public PhysicalNic.LinkSpeedDuplex linkSpeed;
   public boolean isLinkSpeedChanged;
   // SR-IOV configuration for the physical nic
   public SriovConfig sriovConfig;
}
