/*
 * DTO pairing a physical NIC name with the uplink port and uplink portgroup it maps to; the nested
 * portgroup type doubles as the query binding used by DvsUplinkPortgroupData's relationship.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Class for uplinks to uplink ports mapping.
 */
@Dto
public class UplinkPortMapping {
   public String pnicName;
   public UplinkPort uplinkPort;
   public UplinkPortgroup uplinkPortgroup;

   public static class UplinkPort {
      public String key;
      public String name;
   }

   @QueryBinding("DistributedVirtualPortgroup")
   public static class UplinkPortgroup {
      @Property(value = "DistributedVirtualPortgroup/config/key")
      public String key;

      @Property(value = "DistributedVirtualPortgroup/config/name")
      public String name;
   }
}
