// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.trusted_infrastructure;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class TrustAuthorityClustersTypes {

   public static final class State extends ApiEnumeration<State> {
      private static final long serialVersionUID = 1L;

      public static final State ENABLE = new State("ENABLE");

      private static final State[] VALUES = { ENABLE };

      private State(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static State valueOf(String name) {
         for (State v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new State(name);
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private State state;

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }
   }
}
