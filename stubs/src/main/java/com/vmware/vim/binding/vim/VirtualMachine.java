// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface VirtualMachine {
   public enum ConnectionState {
      connected, disconnected, invalid, orphaned;
   }
   public enum CryptoState {
      locked;
   }
   public enum FaultToleranceState {
      disabled, enabled, needSecondary, notConfigured, running, starting;
   }
   public enum FaultToleranceType {
      checkpointing;
   }
   public static class MovePriority {
   }
   public enum PowerState {
      poweredOff, poweredOn, suspended;
   }
   public static class Ticket {
   }
}
