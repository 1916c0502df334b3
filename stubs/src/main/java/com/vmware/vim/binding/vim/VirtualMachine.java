// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("VirtualMachine")
public interface VirtualMachine extends ManagedEntity {
   ManagedObjectReference getEnvironmentBrowser();
   void getEnvironmentBrowser(Future<ManagedObjectReference> result);
   ConfigInfo getConfig();
   void getConfig(Future<ConfigInfo> result);
   Summary getSummary();
   GuestInfo getGuest();
   RuntimeInfo getRuntime();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference getParentVApp();
   ManagedObjectReference getResourcePool();
   com.vmware.vim.binding.vim.vm.FileLayoutEx getLayoutEx();
   com.vmware.vim.binding.vim.vm.SnapshotInfo getSnapshot();
   com.vmware.vim.binding.vim.vm.Capability getCapability();
   ManagedObjectReference[] getDatastore();
   ResourceConfigSpec getResourceConfig();
   ManagedObjectReference reconfigure(ConfigSpec spec);
   ManagedObjectReference cryptoUnlock();
   void terminate();
   ManagedObjectReference applyEvcMode(FeatureMask[] mask, boolean completeMasks);
   Ticket acquireTicket(String ticketType);
   ManagedObjectReference relocate(RelocateSpec spec, MovePriority priority);
   ManagedObjectReference powerOff();
   void shutdownGuest();
   void rebootGuest();
   ManagedObjectReference suspend();
   ManagedObjectReference reset();
   ManagedObjectReference clone(ManagedObjectReference folder, String name, CloneSpec spec);
   ManagedObjectReference createSecondary(ManagedObjectReference host);
   ManagedObjectReference createSecondaryEx(ManagedObjectReference host, FaultToleranceConfigSpec spec);
   ManagedObjectReference turnOffFaultTolerance();
   ManagedObjectReference enableSecondary(ManagedObjectReference vm, ManagedObjectReference host);
   ManagedObjectReference disableSecondary(ManagedObjectReference vm);
   ManagedObjectReference makePrimary(ManagedObjectReference vm);
   ManagedObjectReference terminateFaultTolerantVM(ManagedObjectReference vm);
   void markAsTemplate();
   void markAsVirtualMachine(ManagedObjectReference pool, ManagedObjectReference host);
   void answer(String questionId, String answerChoice);
   ManagedObjectReference customize(Specification spec);
   void unregister();
   String extractOvfEnvironment();
   ManagedObjectReference createSnapshot(String name, String description, boolean memory, boolean quiesce);
   ManagedObjectReference removeAllSnapshots(Boolean consolidate);
   ManagedObjectReference revertToCurrentSnapshot(ManagedObjectReference host, Boolean suppressPowerOn);
   ManagedObjectReference consolidateDisks();
   void mountToolsInstaller();
   void unmountToolsInstaller();
   ManagedObjectReference upgradeTools(String installerOptions);
   ManagedObjectReference upgradeVirtualHardware(String version);
   /**
    * The library's enum also has inaccessible, which this stub lacks.
    */
   public enum ConnectionState {
      connected, disconnected, invalid, orphaned;
   }
   /**
    * The library's enum also has unlocked; this stub has only locked.
    */
   public enum CryptoState {
      locked;
   }
   public enum FaultToleranceState {
      disabled, enabled, needSecondary, notConfigured, running, starting;
   }
   /**
    * The library's enum also has unset and recordReplay; this stub has only checkpointing.
    */
   public enum FaultToleranceType {
      checkpointing;
   }
   public enum MovePriority {
      lowPriority, highPriority, defaultPriority;
   }
   public enum PowerState {
      poweredOff, poweredOn, suspended;
   }
   public static class Ticket extends DataObject {
      public String ticket;
      public String cfgFile;
      public String host;
      public Integer port;
      public String sslThumbprint;
   }
}
