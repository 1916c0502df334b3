/*
 * Collects all settings entered in the add-session wizard, from name and type through source
 * ports, VLANs and destinations.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddSpanSessionSpec {

   public String sessionName;
   public String sessionType;
   public boolean enabled;
   public String encapsulationType;
   public int sessionId;
   public String tcpIpStack;
   /**
    * Only these two numbers are boxed and can be null; sessionId and encapsulationVlanId are
    * primitives that default to 0.
    */
   public Integer mirroredPacketLength;
   public Integer samplingRate;
   public String description;
   public String[] sourcePortsIngress;
   public String[] sourcePortsEgress;
   public int[] sourceVlanIds;
   public String[] destinationIps;
   public String[] destinationPorts;
   public int encapsulationVlanId;
   public boolean preserveOriginalVlan;
   public boolean normalTrafficAllowed;
   public String[] destinationUplinks;

}
