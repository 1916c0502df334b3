/*
 * Holds one physical adapter's editable state: its name, SR-IOV item, PCI string, the list of link
 * speed and duplex options, and the one selected.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.network.host.api.SriovInfoItem;

import java.util.List;

@Dto
public class EditHostPnicModel {
   public String name;
   public SriovInfoItem sriovInfoItem;
   public List<PhysicalNic.LinkSpeedDuplex> linkSpecification;
   public PhysicalNic.LinkSpeedDuplex linkSpeed;
   public String pci;
}
