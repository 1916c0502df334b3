/*
 * Holds data about an opaque network on a host and builds a display label from its name and type.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.vnic.model;

import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang3.StringUtils;

public class HostOpaqueNetworkData {

   public String networkName;

   public String switchName;

   public String switchKey;

   public String networkType;

   public OpaqueSwitch opaqueSwitch;

   /**
    * Returns the localized "na" string when the name is empty, the bare name when only the type is
    * empty, and otherwise the name and type passed to a formatter string.
    */
   public String getLongNetworkLabel() {
      if (StringUtils.isEmpty(networkName)) {
         return NetworkStringUtil.getString("na");
      }

      if (StringUtils.isEmpty(networkType)) {
         return networkName;
      }

      return NetworkStringUtil.getString("HostOpaqueNetworkData.opaqueNetworkName.formatter", networkName,
            networkType);
   }
}
