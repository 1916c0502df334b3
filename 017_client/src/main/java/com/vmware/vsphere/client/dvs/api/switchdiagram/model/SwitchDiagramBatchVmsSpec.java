package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class SwitchDiagramBatchVmsSpec {
   public SwitchDiagramFilter switchDiagramFilter;
   // list of portgroup ids for portgroup having the VMs to be loaded
   public String[] portgroupIds;
   // list of the portgroup keys for portgroups having the VMs to be loaded
   public String[] portgroupKeys;
   public String[] nsxPortgroupKeys;
}
