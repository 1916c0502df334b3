// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Only name and pnic have getters; the spec's bridge field may hold the BondBridge subclass, which
 * lists nic devices.
 */
public class VirtualSwitch extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String name;
   public int numPorts;
   public Integer mtu;
   public String[] pnic;
   public String[] portgroup;
   public VirtualSwitch.Specification spec;

   public String getName() {
      return name;
   }

   public String[] getPnic() {
      return pnic;
   }

   public static class Bridge extends DataObject {
      private static final long serialVersionUID = 1L;
   }

   public static class BondBridge extends VirtualSwitch.Bridge {
      private static final long serialVersionUID = 1L;

      public String[] nicDevice;
   }

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public String changeOperation;
      public String name;
      public VirtualSwitch.Specification spec;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public int numPorts;
      public VirtualSwitch.Bridge bridge;
      public NetworkPolicy policy;
      public Integer mtu;
   }
}
