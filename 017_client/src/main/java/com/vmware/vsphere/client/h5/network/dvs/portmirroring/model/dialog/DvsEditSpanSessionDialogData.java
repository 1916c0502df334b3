/*
 * Holds every value the edit dialog for a mirroring session shows or changes: identity, settings,
 * and the port, VLAN, address and uplink selections.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.dialog;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsEditSpanSessionDialogData {

   public String key;

   public String sessionName;

   public String dvsName;

   public String description;

   public String sessionType;

   public String encapsulationType;

   public String tcpIpStack;

   /**
    * The boxed Boolean and Integer fields can be null, unlike the primitive enabled,
    * preserveOriginalVlan and normalTrafficAllowed.
    */
   public Boolean mirrorNetstackSupported;

   public boolean enabled;

   public Integer encapsulationVlanId;

   public boolean preserveOriginalVlan;

   public Boolean mirroredPacketLengthEnabled;

   public Boolean erspanSupported;

   public boolean normalTrafficAllowed;

   public Integer mirroredPacketLength;

   public Integer samplingRate;

   public Integer sessionId;

   public String[] sourcePortsIngress;

   public String[] sourcePortsEgress;

   public String[] destinationAddresses;

   /**
    * VLAN ids are primitive ints, while ports and addresses are string arrays.
    */
   public int[] sourceVlans;

   public String[] destinationPorts;

   public String[] uplinkPortsSelected;
   
   public String[] uplinkPortsExisting;

}
