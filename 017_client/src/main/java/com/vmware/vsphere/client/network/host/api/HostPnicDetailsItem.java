/*
 * Gathers what is shown for one physical network adapter: names, driver, link state, speeds,
 * network hints, resource pool scheduler status, and nested CDP, LLDP, SR-IOV and RDMA items. It
 * carries the Dto annotation.
 */
package com.vmware.vsphere.client.network.host.api;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostPnicDetailsItem {
   public String          adapterName;
   public String          deviceName;
   public String          location;
   public String          driverName;
   public boolean           isConnected;
   /**
    * actualSpeed and configuredSpeed are boxed Integers, so null can mean no value, while the
    * primitive boolean flags default to false.
    */
   public Integer           actualSpeed;
   public boolean           isActualSpeedFullDuplex;
   public Integer           configuredSpeed;
   public boolean           isConfiguredSpeedFullDuplex;
   public String[]        networkHints;
   public Boolean           resourcePoolSchedulerAllowed;
   public String[]          resourcePoolSchedulerDisallowedReasons;
   /**
    * Kept apart from networkHints so an empty or null hints array can be told apart from hints not
    * yet fetched.
    */
   public boolean           areNetworkHintsRetrieved;
   public CdpInfoItem          cdpInfo;
   public LldpInfoItem      lldpInfo;
   public SriovInfoItem       sriovInfo;
   public RdmaInfo      rdmaData;
}
