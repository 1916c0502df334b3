/*
 * Data object carrying one physical network adapter's details: identity, link status, actual and
 * configured speed with duplex, network hints, resource pool scheduler status, and nested CDP,
 * LLDP and SR-IOV info.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Details for a single Host PNIC item.
 * 
 */
@Dto
public class HostPnicDetailsItem {
   public String         adapterName;

   public String         deviceName;

   public String         location;

   public String         driverName;

   public boolean        isConnected;

   /**
    * Boxed Integer, so a missing speed stays null instead of reading as 0.
    */
   public Integer        actualSpeed;

   public boolean        isActualSpeedFullDuplex;

   public Integer        configuredSpeed;

   public boolean        isConfiguredSpeedFullDuplex;

   public String[]       networkHints;

   public Boolean        resourcePoolSchedulerAllowed;

   public String[]       resourcePoolSchedulerDisallowedReasons;

   public boolean        areNetworkHintsRetrieved;

   public CdpInfoItem    cdpInfo;

   public LldpInfoItem   lldpInfo;

   public SriovInfoItem  sriovInfo;
}
