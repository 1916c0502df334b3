// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.services;

public class ServiceTypes {
   public static class Health {
   }
   public static class Info {
   }
   public static class StartupType {
      public static class AUTOMATIC {
      }
      public static class DISABLED {
      }
      public static class MANUAL {
      }
   }
   public static class State {
      public static class STARTED {
      }
      public static class STARTING {
      }
      public static class STOPPED {
      }
      public static class STOPPING {
      }
   }
   public static class UpdateSpec {
   }
}
