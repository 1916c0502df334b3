package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;
import com.vmware.vim.binding.vim.host.Summary;

/**
 * Turns the memory data of a host into the values of its memory configuration, in bytes. Any
 * input may be null; a value that cannot be computed is null, and the provider leaves it out.
 */
public class MemoryConfigFormatter {

   private static final long BYTES_PER_MB = 1024L * 1024L;

   private Summary.HardwareSummary _hardware = null;
   private ResourceConfigSpec _systemResources = null;
   private MemoryManagerSystem.ServiceConsoleReservationInfo _console = null;
   private MemoryManagerSystem.VirtualMachineReservationInfo _vmReservation = null;

   private MemoryConfigFormatter(Summary.HardwareSummary hardware,
         ResourceConfigSpec systemResources,
         MemoryManagerSystem.ServiceConsoleReservationInfo console,
         MemoryManagerSystem.VirtualMachineReservationInfo vmReservation) {
      _hardware = hardware;
      _systemResources = systemResources;
      _console = console;
      _vmReservation = vmReservation;
   }

   public static MemoryConfigFormatter newInstance(Summary.HardwareSummary hardware,
         ResourceConfigSpec systemResources,
         MemoryManagerSystem.ServiceConsoleReservationInfo console,
         MemoryManagerSystem.VirtualMachineReservationInfo vmReservation) {
      return new MemoryConfigFormatter(hardware, systemResources, console, vmReservation);
   }

   /**
    * The host's physical memory.
    */
   public Long totalMemory() {
      if (_hardware == null) {
         return null;
      }
      return _hardware.memorySize;
   }

   /**
    * The memory reserved for virtual machines: the memory reservation of the host's system
    * resources (given in megabytes).
    */
   public Long vmMemory() {
      if (_systemResources == null || _systemResources.memoryAllocation == null
            || _systemResources.memoryAllocation.reservation == null) {
         return null;
      }
      return _systemResources.memoryAllocation.reservation * BYTES_PER_MB;
   }

   /**
    * The memory reserved for the service console.
    */
   public Long consoleMemory() {
      if (_console == null) {
         return null;
      }
      return _console.serviceConsoleReserved;
   }

   /**
    * What the system keeps: the physical memory less that of the virtual machines and the
    * service console. For example, 8 GB with 6 GB for virtual machines and 300 MB for the
    * console leaves 1.7 GB.
    */
   public Long systemMemory() {
      Long total = totalMemory();
      Long vms = vmMemory();
      if (total == null || vms == null) {
         return null;
      }
      Long console = consoleMemory();
      return total - vms - (console == null ? 0L : console);
   }

   /**
    * The swap allocation policy of the virtual machines' memory.
    */
   public String vmAllocationPolicy() {
      if (_vmReservation == null) {
         return null;
      }
      return _vmReservation.allocationPolicy;
   }
}
