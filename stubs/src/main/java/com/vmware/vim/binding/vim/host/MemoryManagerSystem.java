// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface MemoryManagerSystem extends ManagedObject {
   void reconfigureServiceConsoleReservation(long cfgBytes);

   public static class ServiceConsoleReservationInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public long serviceConsoleReserved;

      public long getServiceConsoleReserved() {
         return serviceConsoleReserved;
      }
   }

   public static class VirtualMachineReservationInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String allocationPolicy;
   }
}
