// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Unlike the public HostMember, this stub has no runtimeState or productInfo fields, so only
 * config, uplink keys and status are carried.
 */
public class HostMember extends DataObject {
   public HostMember.ConfigInfo config;
   public String[] uplinkPortKey;
   public String status;
   public String statusDetail;
   public static class ConfigSpec extends DataObject {
      public String operation;
      public ManagedObjectReference host;
      public HostMember.Backing backing;
   }
   public static class HealthCheckResult extends DataObject {
      public String summary;
   }
   public enum HostComponentState {
      disconnected, down, outOfSync, pending, up, warning;
   }
   public static class PnicBacking extends HostMember.Backing {
      public HostMember.PnicSpec[] pnicSpec;
   }
   public static class PnicSpec extends DataObject {
      public String pnicDevice;
      public String uplinkPortKey;
      public String uplinkPortgroupKey;
   }
   public static class RuntimeInfo extends DataObject {
      public ManagedObjectReference host;
      public String status;
      public String statusDetail;
      public HostMember.HealthCheckResult[] healthCheckResult;
      public ManagedObjectReference getHost() {
         return host;
      }
      public HostMember.HealthCheckResult[] getHealthCheckResult() {
         return healthCheckResult;
      }
   }
   public static class UplinkHealthCheckResult extends HostMember.HealthCheckResult {
      public String uplinkPortKey;
   }
   public static class ConfigInfo extends DataObject {
      public ManagedObjectReference host;
      public int maxProxySwitchPorts;
      public HostMember.Backing backing;
   }
   public static class Backing extends DataObject {
   }
}
