/*
 * Diagram node for an uplink port group. Its childItems list is typed to the base component, so it
 * can hold nodes of any subclass, such as uplink ports or LAGs.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class UplinkPortGroupModel extends BaseSwitchDiagramComponent {
   public String title;
   public boolean isFake = false;
   public List<BaseSwitchDiagramComponent> childItems = new ArrayList<BaseSwitchDiagramComponent>();
   public String portgroupValue;
   public String vlan;
}
