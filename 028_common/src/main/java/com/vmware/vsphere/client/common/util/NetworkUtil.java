package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.Tag;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;

/**
 * Helper class for network operations.
 *
 */
public class NetworkUtil {
   
   /** Privilege for assigning a network */
   public static final String PRIVILEGE_NETWORK_ASSIGN = "Network.Assign";
   
   /**
    * Tag key that marks a distributed portgroup as an uplink portgroup.
    */
   private static final String UPLINK_PG_TAG = "SYSTEM/DVS.UPLINKPG";
   
   /**
    * Checks if given Distributed Virtual Portgroup is an uplink Portgroup.
    */
   public static boolean isUplinkPortgroup(ManagedObjectReference dvPgRef, 
         DataService dataService) throws Exception {
      // A portgroup with no tag property is treated as a non-uplink portgroup. Keys must match
      // exactly, including case.
      Tag[] tags = (Tag[]) QueryUtil.getProperty(dataService, dvPgRef, "tag");
      if (tags != null) {
         for (Tag tag : tags) {
            if (tag.key.equals(UPLINK_PG_TAG)) {
               return true;
            }
         }     
      }
      
      return false;
   }
}
