/*
 * Data object for one distributed switch port, holding its identifiers, connected entity, host,
 * MAC, port group, state, VLAN and LAG as strings.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortData {
   public String portId;

   public String name;

   public String connectedEntity;

   public String connectedEntityType;

   public String host;

   public String mac;

   public String portgroupKey;

   public String portgroup;

   public String state;

   public String vlan;

   public String description;

   public String lagName;
}
