// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds a host's summary as public fields with no logic; getters exist only for hardware, runtime
 * and attestation infos, so every other field is read directly.
 */
public class Summary extends DataObject {
   private static final long serialVersionUID = 1L;

   public Summary.HardwareSummary hardware;
   public RuntimeInfo runtime;
   public Summary.ConfigSummary config;
   public TrustAuthorityAttestationInfo[] trustAuthorityAttestationInfos;
   public boolean rebootRequired;
   public Summary.GatewaySummary gateway;
   public String currentEVCModeKey;
   public Summary.QuickStats quickStats;
   public String managementServerIp;

   public Summary.HardwareSummary getHardware() {
      return hardware;
   }

   public RuntimeInfo getRuntime() {
      return runtime;
   }

   public TrustAuthorityAttestationInfo[] getTrustAuthorityAttestationInfos() {
      return trustAuthorityAttestationInfos;
   }

   public static class ConfigSummary extends DataObject {
      private static final long serialVersionUID = 1L;

      public AboutInfo product;
      public int port;
      public String sslThumbprint;
      public boolean vmotionEnabled;
      public Boolean faultToleranceEnabled;
      public ManagedObjectReference agentVmDatastore;
      public ManagedObjectReference agentVmNetwork;
   }

   public static class HardwareSummary extends DataObject {
      private static final long serialVersionUID = 1L;

      public String vendor;
      public String model;
      public long memorySize;
      public SystemIdentificationInfo[] otherIdentifyingInfo;
      public String cpuModel;
      public int cpuMhz;
      public short numCpuPkgs;
      public short numCpuCores;
      public short numCpuThreads;
      public int numNics;
      public int numHBAs;

      public String getModel() {
         return model;
      }
   }

   public static class GatewaySummary extends DataObject {
      private static final long serialVersionUID = 1L;

      public String gatewayType;
      public String gatewayId;
   }

   public static class QuickStats extends DataObject {
      private static final long serialVersionUID = 1L;

      public Integer overallCpuUsage;
      public Integer overallMemoryUsage;
      public Integer uptime;
   }
}
