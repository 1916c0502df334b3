// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Getters exist only for device and spec on the nic and for opaque network and pinned pnic on its
 * specification; other fields are read directly.
 */
public class VirtualNic extends DataObject {
   private static final long serialVersionUID = 1L;

   public String device;
   public String key;
   public String portgroup;
   public String port;
   public VirtualNic.Specification spec;

   public String getDevice() {
      return device;
   }

   public VirtualNic.Specification getSpec() {
      return spec;
   }

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public String changeOperation;
      public String device;
      public String portgroup;
      public VirtualNic.Specification spec;
   }

   public static class IpRouteSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public IpRouteConfig ipRouteConfig;
   }

   public static class OpaqueNetworkSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public String opaqueNetworkId;
      public String opaqueNetworkType;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public IpConfig ip;
      public String mac;
      public PortConnection distributedVirtualPort;
      public String portgroup;
      public Integer mtu;
      public String netStackInstanceKey;
      public VirtualNic.OpaqueNetworkSpec opaqueNetwork;
      public String pinnedPnic;
      public VirtualNic.IpRouteSpec ipRouteSpec;

      public VirtualNic.OpaqueNetworkSpec getOpaqueNetwork() {
         return opaqueNetwork;
      }

      public String getPinnedPnic() {
         return pinnedPnic;
      }
   }
}
