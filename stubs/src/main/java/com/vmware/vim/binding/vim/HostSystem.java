// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.host.IpmiInfo;
import com.vmware.vim.binding.vim.host.MaintenanceSpec;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.SystemResourceInfo;
import com.vmware.vim.binding.vim.host.SystemSwapConfiguration;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

@com.vmware.vim.binding.vmodl.wsdlName("HostSystem")
public interface HostSystem extends ManagedEntity {
   RuntimeInfo getRuntime();
   void getRuntime(Future<RuntimeInfo> result);
   ManagedObjectReference[] getDatastore();
   void getDatastore(Future<ManagedObjectReference[]> result);
   Summary getSummary();
   void getSummary(Future<Summary> result);
   ConfigManager getConfigManager();
   void getConfigManager(Future<ConfigManager> result);
   ManagedObjectReference getDatastoreBrowser();
   com.vmware.vim.binding.vim.host.Capability getCapability();
   ConfigInfo getConfig();
   com.vmware.vim.binding.vim.host.HardwareInfo getHardware();
   ManagedObjectReference[] getVm();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference reconnect(ConnectSpec cnxSpec, ReconnectSpec reconnectSpec);
   ManagedObjectReference disconnect();
   void updateIpmi(IpmiInfo ipmiInfo);
   void updateSystemResources(SystemResourceInfo resourceInfo);
   ManagedObjectReference reconfigureDAS();
   void enterLockdownMode();
   void exitLockdownMode();
   void configureCryptoKey(CryptoKeyId keyId);
   void updateSystemSwapConfiguration(SystemSwapConfiguration sysSwapConfig);
   ManagedObjectReference enterMaintenanceMode(int timeout, Boolean evacuatePoweredOffVms, MaintenanceSpec maintenanceSpec);
   ManagedObjectReference exitMaintenanceMode(int timeout);
   ManagedObjectReference reboot(boolean force);
   ManagedObjectReference shutdown(boolean force);
   ManagedObjectReference enterStandbyMode(int timeoutSec, Boolean evacuatePoweredOffVms);
   ManagedObjectReference exitStandbyMode(int timeoutSec);
   public static class ComplianceCheckState extends DataObject {
      public String state;
      public Calendar checkTime;
      public String getState() {
         return state;
      }
      public Calendar getCheckTime() {
         return checkTime;
      }
   }
   public enum ConnectionState {
      connected, disconnected, notResponding;
   }
   /**
    * Only safe is listed here; the vSphere API's host crypto state also defines incapable and
    * prepared.
    */
   public enum CryptoState {
      safe;
   }
   public enum PowerState {
      poweredOff, poweredOn, standBy, unknown;
   }
   public static class ReconnectSpec extends DataObject {
   }
   public static class RemediationState extends DataObject {
      public String state;
      public Calendar operationTime;
      public String getState() {
         return state;
      }
      public Calendar getOperationTime() {
         return operationTime;
      }
      public enum State {
         error, ok, precheckRemediationComplete, precheckRemediationFailed, precheckRemediationRunning, remediationReady, remediationRunning, success;
      }
   }
   public enum StandbyMode {
      entering, exiting, in, none;
   }
}
