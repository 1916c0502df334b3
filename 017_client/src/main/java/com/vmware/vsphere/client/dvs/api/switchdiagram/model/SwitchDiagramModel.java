/*
 * Root model of a distributed switch diagram. Port groups and uplink port groups are its nodes,
 * and relations are edges between node ids. It also lists the hosts whose data has already been
 * loaded.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class SwitchDiagramModel extends BaseSwitchDiagramComponent {

   public String dvsUuid;
   public List<PortGroupModel> portGroups = new ArrayList<PortGroupModel>();
   public List<UplinkPortGroupModel> uplinkPortGroups = new ArrayList<UplinkPortGroupModel>();
   public List<GraphRelation> relations = new ArrayList<GraphRelation>();
   public List<String> loadedHosts = new ArrayList<String>();
}
