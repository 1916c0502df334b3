// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PowerSystem extends ManagedObject {
   PowerSystem.Info getInfo();
   void configurePolicy(int key);

   public static class Capability extends DataObject {
      private static final long serialVersionUID = 1L;

      public PowerSystem.PowerPolicy[] availablePolicy;

      public Capability() {
      }

      public Capability(PowerSystem.PowerPolicy[] availablePolicy) {
         this.availablePolicy = availablePolicy;
      }
   }

   public static class Info extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * No getters or setters here, unlike the library class.
       */
      public PowerSystem.PowerPolicy currentPolicy;
   }

   public static class PowerPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public int key;
      public String name;
      public String shortName;
      public String description;
   }
}
