// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class PortGroup extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public PortGroup.Port[] port;
   public String vswitch;
   public NetworkPolicy computedPolicy;
   public PortGroup.Specification spec;

   public PortGroup.Specification getSpec() {
      return spec;
   }

   public static class Config extends DataObject {
      private static final long serialVersionUID = 1L;

      public String changeOperation;
      public PortGroup.Specification spec;
   }

   public static class Port extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String type;
   }

   /**
    * Holds only host here, while the vSphere API also defines virtualMachine, systemManagement and
    * unknown.
    */
   public enum PortConnecteeType {
      host;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public String name;
      public int vlanId;
      public String vswitchName;
      public NetworkPolicy policy;

      public String getName() {
         return name;
      }

      public String getVswitchName() {
         return vswitchName;
      }
   }
}
