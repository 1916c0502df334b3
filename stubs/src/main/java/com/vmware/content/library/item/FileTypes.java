// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class FileTypes {

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
