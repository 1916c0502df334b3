/*
 * Diagram node for one uplink port. It starts connected with a host count of zero and lists the
 * adapters attached to it.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class UplinkPortModel extends BaseSwitchDiagramComponent {
   public String title;
   public PortStatus portStatus = PortStatus.CONNECTED;
   public int hostsCount = 0;
   public List<AdapterModel> adapters = new ArrayList<AdapterModel>();
}
