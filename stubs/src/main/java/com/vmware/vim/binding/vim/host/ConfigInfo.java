// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public AboutInfo product;
   public ConfigInfo.AuthenticationManagerInfo authenticationManagerInfo;
   public MemoryManagerSystem.ServiceConsoleReservationInfo consoleReservation;
   public NetworkInfo network;
   public NetCapabilities capabilities;
   public VirtualNicManagerInfo virtualNicManagerInfo;
   public PciPassthruInfo[] pciPassthruInfo;
   public PowerSystem.Capability powerSystemCapability;
   public StorageDeviceInfo storageDevice;
   public MultipathStateInfo multipathState;
   public FileSystemVolumeInfo fileSystemVolume;
   public IoFilterManager.HostIoFilterInfo[] ioFilterInfo;
   public ServiceInfo service;
   public CpuSchedulerSystem.HyperThreadScheduleInfo hyperThread;
   public AutoStartManager.Config autoStart;
   public DateTimeInfo dateTimeInfo;
   public FirewallInfo firewall;
   public GraphicsConfig graphicsConfig;
   public GraphicsInfo[] graphicsInfo;
   public IpmiInfo ipmi;
   public ManagedObjectReference localSwapDatastore;
   public HostAccessManager.LockdownMode lockdownMode;
   public com.vmware.vim.binding.vim.vsan.host.ConfigInfo vsanHostConfig;
   public MemoryManagerSystem.VirtualMachineReservationInfo virtualMachineReservation;
   public Boolean adminDisabled;

   public AboutInfo getProduct() {
      return product;
   }

   public ConfigInfo.AuthenticationManagerInfo getAuthenticationManagerInfo() {
      return authenticationManagerInfo;
   }

   public MemoryManagerSystem.ServiceConsoleReservationInfo getConsoleReservation() {
      return consoleReservation;
   }

   public static class AuthenticationManagerInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public AuthenticationStoreInfo[] authConfig;
   }
}
