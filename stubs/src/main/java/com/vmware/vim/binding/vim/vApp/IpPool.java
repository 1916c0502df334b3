// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Lacks the public class's DNS and proxy fields, such as dnsDomain and httpProxy.
 */
public class IpPool extends DataObject {
   public Integer id;
   public String name;
   public IpPoolConfigInfo ipv4Config;
   public IpPoolConfigInfo ipv6Config;
   public Association[] networkAssociation;
   public String getName() {
      return name;
   }
   public Association[] getNetworkAssociation() {
      return networkAssociation;
   }
   public static class Association extends DataObject {
      public ManagedObjectReference network;
      public ManagedObjectReference getNetwork() {
         return network;
      }
   }
   public static class IpPoolConfigInfo extends DataObject {
      public String subnetAddress;
      public String netmask;
      public String gateway;
      public String range;
      public Boolean dhcpServerAvailable;
      public Boolean ipPoolEnabled;
   }
}
