/*
 * Diagram node for a link aggregation group. It starts connected and holds its port channels, and
 * each channel lists its own adapters.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class LagModel extends BaseSwitchDiagramComponent {

   public String title;
   public String key;
   public PortStatus portStatus = PortStatus.CONNECTED;
   public List<PortChannelModel> portChannels = new ArrayList<PortChannelModel>();

}
