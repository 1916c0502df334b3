// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class MemoryManagerSystem {
   public static class ServiceConsoleReservationInfo {
   }
   public static class VirtualMachineReservationInfo {
   }
}
