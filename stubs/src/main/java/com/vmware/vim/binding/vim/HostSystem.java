// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface HostSystem {
   public static class ComplianceCheckState {
   }
   public enum ConnectionState {
      connected, disconnected, notResponding;
   }
   public enum CryptoState {
      safe;
   }
   public enum PowerState {
      poweredOff, poweredOn, standBy;
   }
   public static class RemediationState {
      public enum State {
         error, ok, precheckRemediationComplete, precheckRemediationFailed, precheckRemediationRunning, remediationReady, remediationRunning, success;
      }
   }
   public enum StandbyMode {
      in;
   }
}
