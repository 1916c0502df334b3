// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NetworkConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public VirtualSwitch.Config[] vswitch;
   public HostProxySwitch.Config[] proxySwitch;
   public PortGroup.Config[] portgroup;
   public VirtualNic.Config[] vnic;
   public NetworkConfig.NetStackSpec[] netStackSpec;

   public static class NetStackSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public NetStackInstance netStackInstance;
      public String operation;
   }

   public static class Result extends DataObject {
      private static final long serialVersionUID = 1L;

      public String[] vnicDevice;
   }
}
