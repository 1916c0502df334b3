/*
 * Diagram model for a single virtual switch, identified by type and key. It holds port groups and
 * physical adapter nodes, with relations linking them by id.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class VswitchDiagramModel {
   public String switchType;
   public String switchKey;
   public List<PortGroupModel> portGroups = new ArrayList<PortGroupModel>();
   // list of pNic models
   public List<PhysicalAdapterModel> pnics = new ArrayList<PhysicalAdapterModel>();
   public List<GraphRelation> relations = new ArrayList<GraphRelation>();
}
