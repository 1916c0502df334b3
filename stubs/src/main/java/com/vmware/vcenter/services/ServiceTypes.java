// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.services;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

public class ServiceTypes {

   public static final class State extends ApiEnumeration<State> {
      private static final long serialVersionUID = 1L;

      public static final State STARTED = new State("STARTED");
      public static final State STARTING = new State("STARTING");
      public static final State STOPPED = new State("STOPPED");
      public static final State STOPPING = new State("STOPPING");

      private static final State[] VALUES = { STARTED, STARTING, STOPPED, STOPPING };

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

   public static final class Health extends ApiEnumeration<Health> {
      private static final long serialVersionUID = 1L;

      public static final Health HEALTHY = new Health("HEALTHY");
      public static final Health HEALTHY_WITH_WARNINGS = new Health("HEALTHY_WITH_WARNINGS");
      public static final Health DEGRADED = new Health("DEGRADED");

      private static final Health[] VALUES = { HEALTHY, HEALTHY_WITH_WARNINGS, DEGRADED };

      private Health(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static Health valueOf(String name) {
         for (Health v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new Health(name);
      }
   }

   public static final class StartupType extends ApiEnumeration<StartupType> {
      private static final long serialVersionUID = 1L;

      public static final StartupType AUTOMATIC = new StartupType("AUTOMATIC");
      public static final StartupType MANUAL = new StartupType("MANUAL");
      public static final StartupType DISABLED = new StartupType("DISABLED");

      private static final StartupType[] VALUES = { AUTOMATIC, MANUAL, DISABLED };

      private StartupType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static StartupType valueOf(String name) {
         for (StartupType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new StartupType(name);
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String nameKey;
      private String descriptionKey;
      private State state;
      private Health health;
      private StartupType startupType;
      private List<LocalizableMessage> healthMessages;

      public String getNameKey() {
         return nameKey;
      }

      public void setNameKey(String nameKey) {
         this.nameKey = nameKey;
      }

      public String getDescriptionKey() {
         return descriptionKey;
      }

      public void setDescriptionKey(String descriptionKey) {
         this.descriptionKey = descriptionKey;
      }

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }

      public Health getHealth() {
         return health;
      }

      public void setHealth(Health health) {
         this.health = health;
      }

      public StartupType getStartupType() {
         return startupType;
      }

      public void setStartupType(StartupType startupType) {
         this.startupType = startupType;
      }

      public List<LocalizableMessage> getHealthMessages() {
         return healthMessages;
      }

      public void setHealthMessages(List<LocalizableMessage> healthMessages) {
         this.healthMessages = healthMessages;
      }
   }

   public static class UpdateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private StartupType startupType;

      public StartupType getStartupType() {
         return startupType;
      }

      public void setStartupType(StartupType startupType) {
         this.startupType = startupType;
      }
   }
}
