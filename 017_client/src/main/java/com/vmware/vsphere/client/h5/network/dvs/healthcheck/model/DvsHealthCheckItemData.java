package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * A health check table row for one host: its state, then switch, VLAN, MTU and teaming status,
 * each paired with an icon.
 */
@Dto
public class DvsHealthCheckItemData {
   
   // These 2 fields contain the same data but one is formatted in a different way
   // It is done this way so we can sort by the formated host name
   public String hostName;
   public String hostNameFormated;
   
   public String hostState;
   public String hostIcon;
   
   public String dvsStatus;
   public String dvsStatusIcon;
   
   public String vlanHealthStatus;
   public String vlanHealthStatusIcon;
   
   public String mtuHealthStatus;
   public String mtuHealthStatusIcon;
   
   public String teamingAndFailoverHealthStatus;
   public String teamingAndFailoverHealthStatusIcon;
   
}
