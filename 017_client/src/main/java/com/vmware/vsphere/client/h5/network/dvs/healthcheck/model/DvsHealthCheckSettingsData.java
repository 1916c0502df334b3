/*
 * DTO with a switch's name and, for both the VLAN/MTU and the teaming/failover health checks, an
 * enabled flag, a display label and an interval.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsHealthCheckSettingsData {

   public String name;
   
   public String vlanMtuEnabledLabel;
   public boolean vlanMtuEnabled;
   public int vlanMtuInterval;
   
   public String teamingAndFailoverEnabledLabel;
   public boolean teamingAndFailoverEnabled;
   public int teamingAndFailoverInterval;
   
}
