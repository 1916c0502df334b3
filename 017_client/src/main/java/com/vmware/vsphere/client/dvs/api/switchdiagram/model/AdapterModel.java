/*
 * Diagram node for an adapter. By default it starts disconnected, with its physical link up, the
 * CDP info button shown and the SR-IOV active flag off.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class AdapterModel extends BaseSwitchDiagramComponent {
   public String title;
   public PortStatus portStatus = PortStatus.DISCONNECTED;
   public boolean pNicLinkUp = true;
   public String hostName;
   public String hostValue;
   public String uplinkName;
   public String labelOne;
   public String labelTwo;
   public boolean showCdpInfoButton = true;
   /**
    * SriovAdapterModel's constructor sets this to true.
    */
   public boolean isSriovActiveAdapter = false;
}
