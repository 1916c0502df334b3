/*
 * Holds four traffic-support flags for a set of hosts, each paired with a list of the hosts that
 * are incompatible with that traffic type.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import java.util.ArrayList;

public class DvpgHostVnicServicesData {

   public boolean isProvisioningNfcTrafficSupported;
   public boolean isVrTrafficSupported;
   public boolean isVrNfcTrafficSupported;
   public boolean isVsanSupported;

   public ArrayList<DvpgHostInfoModel> vrTrafficIncompatibleHosts;
   public ArrayList<DvpgHostInfoModel> vrNfcTrafficIncompatibleHosts;
   public ArrayList<DvpgHostInfoModel> provisioningNfsIncompatibleHosts;
   public ArrayList<DvpgHostInfoModel> vsanTrafficIncompatibleHosts;

   /**
    * Every flag starts true and every list starts empty and non-null. A caller therefore only
    * clears a flag and appends a host when it finds an incompatible one.
    */
   public DvpgHostVnicServicesData() {
      isProvisioningNfcTrafficSupported = true;
      isVrTrafficSupported = true;
      isVrNfcTrafficSupported = true;
      isVsanSupported = true;

      vrTrafficIncompatibleHosts = new ArrayList<>();
      vrNfcTrafficIncompatibleHosts = new ArrayList<>();
      provisioningNfsIncompatibleHosts = new ArrayList<>();
      vsanTrafficIncompatibleHosts = new ArrayList<>();
   }
}
