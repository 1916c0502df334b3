/*
 * Plain holder of switch settings for the edit dialog, filled by getSettingsData. When the query
 * returns nothing, numbers stay 0 and flags stay false.
 */
package com.vmware.vsphere.client.h5.network.dvs.editsettings.model;

import com.vmware.vim.binding.vim.dvs.NetworkOffloadSpec;

public class DvsSettingsData {
   public String name;
   public String description;
   public String configVersion;
   public String[] uplinkPortNames;
   /**
    * Current uplink names plus the count still available, or 32 when names are missing.
    */
   public int maxNumUplinks;

   public boolean isNiocEnabled;
   public boolean isNiocSupported;

   public int mtu;
   public int minMtuSupported;
   public int maxMtuSupported;

   public String multicastFilteringMode;
   public boolean multicastSnoopingSupported;

   public boolean lldpSupported;
   public String ldpOperation;
   public String ldpProtocol;

   public String contactName;
   public String contactDetails;

   public boolean dpuCapability;
   public String networkOffloadSpecId;
   public NetworkOffloadSpec[] networkOffloadSpecs;
   public int hostsCount;
}
