// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class InterfacesTypes {

   public static final class InterfaceStatus extends ApiEnumeration<InterfaceStatus> {
      private static final long serialVersionUID = 1L;

      /**
       * The library's InterfaceStatus also has up, which in this stub valueOf gives only as an
       * unknown value.
       */
      public static final InterfaceStatus down = new InterfaceStatus("down");

      private static final InterfaceStatus[] VALUES = { down };

      private InterfaceStatus(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static InterfaceStatus valueOf(String name) {
         for (InterfaceStatus v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new InterfaceStatus(name);
      }
   }

   public static class InterfaceInfo implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private String mac;
      private InterfaceStatus status;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getMac() {
         return mac;
      }

      public void setMac(String mac) {
         this.mac = mac;
      }

      public InterfaceStatus getStatus() {
         return status;
      }

      public void setStatus(InterfaceStatus status) {
         this.status = status;
      }
   }
}
