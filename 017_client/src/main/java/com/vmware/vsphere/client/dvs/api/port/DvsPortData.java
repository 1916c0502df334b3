package com.vmware.vsphere.client.dvs.api.port;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortData {
   /**
    * Identifies the port; the other fields describe its state and connection.
    */
   public String portId;

   public String vifId;
   public String segmentPortId;
   /**
    * Boxed Boolean, so it can be null as well as true or false.
    */
   public Boolean isNsxPort;

   public String name; // the label of the connected vm or VMKnic
   public String connectedEntity;
   public String connectedEntityType; // dvsPg | VM | VMKNic | PhysicalNic
   public String host;
   public String mac;
   public String portgroupKey; // the key of the connected portgroup
   public String portgroup;
   public String state;
   public String vlan;
   public String description; // the description of the port
   public String lagName; // the name of the LAG. It is not null only if the port is a LAG member
}
