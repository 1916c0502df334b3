/*
 * Diagram node for a port group. It keeps VMkernel adapter ports and VM vnic ports in separate
 * lists and has flags for fake and NSX groups.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class PortGroupModel extends BaseSwitchDiagramComponent {
   public String title;
   public boolean isFakeGroup = false;
   public boolean isNsxPortgroup = false;
   public String vlan;
   public List<PortModel> vmkernelAdapters = new ArrayList<PortModel>();
   public List<PortModel> vmVnics = new ArrayList<PortModel>();
   /**
    * A separate counter starting at zero; nothing here ties it to the size of vmVnics.
    */
   public int virtualMachinesCount = 0;
   public String portgroupKey;
   public String portgroupValue;
}
