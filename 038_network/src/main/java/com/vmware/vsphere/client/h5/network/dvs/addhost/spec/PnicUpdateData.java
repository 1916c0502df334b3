/*
 * Holds the uplink portgroup key and uplink name for one physical NIC; construction fails on an
 * empty portgroup key, while the uplink may be null.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import org.apache.commons.lang3.StringUtils;

class PnicUpdateData {

   private String portgroupKey;
   private String uplink;

   public PnicUpdateData(String portgroupKey, String uplink) {
      if (StringUtils.isEmpty(portgroupKey)) {
         throw new IllegalArgumentException("portgroupKey cannot be null");
      }

      this.portgroupKey = portgroupKey;
      this.uplink = uplink;
   }

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public String getUplink() {
      return uplink;
   }

}
