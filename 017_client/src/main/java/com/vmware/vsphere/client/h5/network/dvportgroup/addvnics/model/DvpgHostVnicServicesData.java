/*
 * Records, for each vmkernel service type, a support flag and the hosts that cannot run it. It has
 * no DTO or query-binding annotation. Flags start true and lists start empty, so a service counts
 * as supported until its flag is cleared.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import java.util.ArrayList;

/**
 * A plain old java class holding information about vnic types
 * and whether or not different hosts support creation of such vnic
 * types.
 *
 */
public class DvpgHostVnicServicesData {
   /**
    * Its host list is provisioningNfsIncompatibleHosts.
    */
   public boolean isProvisioningNfcTrafficSupported = true;
   public boolean isVrTrafficSupported = true;
   public boolean isVrNfcTrafficSupported = true;
   public boolean isVsanSupported = true;
   public boolean isVsphereBackupNfcTrafficSupported = true;
   public boolean isNvmeTcpTrafficSupported = true;
   public boolean isNvmeRdmaTrafficSupported = true;

   /**
    * Every list is created empty here, so code can add to or iterate it without a null check.
    */
   public ArrayList<DvpgHostInfoModel> vrTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> vrNfcTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> provisioningNfsIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> vsanTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> vSphereBackupNfcTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> nvmeTcpTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public ArrayList<DvpgHostInfoModel> nvmeRdmaTrafficIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
}
