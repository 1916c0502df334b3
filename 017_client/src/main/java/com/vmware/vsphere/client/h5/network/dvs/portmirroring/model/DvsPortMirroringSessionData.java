/*
 * Flat display row for one mirroring session. Most values, including enabled, packet length and
 * sampling rate, are typed as String rather than boolean or number.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortMirroringSessionData {

   public String key;
   
   public String name;
   
   public String description;
   
   public String enabled;
   
   public String sessionType;
   
   /**
    * Each of these five boolean flags marks one session variant; sessionType also carries the type
    * as a string.
    */
   public boolean isRemoteDestinationSession;
   
   public boolean isDvPortMirrorSession;
   
   public boolean isLegacySession;
   
   public boolean isRemoteSourceSession;
   
   public boolean isEncapsulatedSession;
   
   public String mirroredPacketLength;
   
   public String encapsulationType;
   
   public int sessionId;
   
   public String tcpIpStack;
   
   public String normalTrafficOnDestPorts;
   
   public String encapsulationVlanId;
   
   public String preserveOriginalVlan;
   
   public String samplingRate;
   
}
