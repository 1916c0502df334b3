package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Represents a dvport's id, name, portgroup name, state, vlan, host,
 * connected entity and mac address.
 */
@Dto
public class DvsPortData {

   /**
    * Every field is a display string, including state, vlan and mac.
    */
   public String portId;

   public String name;

   public String portgroup;

   public String state;

   public String vlan;

   public String host;

   public String connectedEntity;

   public String connectedEntityType;

   public String mac;
}
