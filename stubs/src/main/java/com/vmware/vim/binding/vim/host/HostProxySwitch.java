// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.DataObject;

public class HostProxySwitch extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String dvsUuid;
   public String dvsName;
   public int numPorts;
   public String[] pnic;
   public HostProxySwitch.Specification spec;
   public HostProxySwitch.HostLagConfig[] hostLag;
   public KeyValue[] uplinkPort;
   public String[] nsxUsedUplinkPort;
   public Boolean nsxtEnabled;

   public String getDvsUuid() {
      return dvsUuid;
   }

   public String getDvsName() {
      return dvsName;
   }

   public String[] getPnic() {
      return pnic;
   }

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public String changeOperation;
      public String uuid;
      public HostProxySwitch.Specification spec;
   }

   public static class HostLagConfig extends DataObject {
      private static final long serialVersionUID = 1L;

      public String lagName;
      public KeyValue[] uplinkPort;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public DataObject backing;
   }
}
