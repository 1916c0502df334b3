/*
 * Carries a distributed switch's health check summary as a DTO: one row per host in
 * dvsHealthCheckItems, plus switch-wide flags, an overall status icon, and counts of disconnected,
 * out-of-sync and mismatched items.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsHealthCheckData {
   
   public DvsHealthCheckItemData[] dvsHealthCheckItems;
   
   public boolean normalOverallHealthCheckStatus;
   
   public String overallHealthCheckStatusIcon;
   
   public boolean vlanAndMtuHealthCheckEnabled;
   
   public boolean teamingAndFailoverHealthCheckEnabled;
   
   public int disconnectedHostsCount;
   
   public int outOfSyncHostsCount;
   
   public int unsupportedVlansCount;
   
   public int mtuMismatchCount;
   
   public int ipHashMismatchCount;
   
   public int overallWarningsCount;
   
}
