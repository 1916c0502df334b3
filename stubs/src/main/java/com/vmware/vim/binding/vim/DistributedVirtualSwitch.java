// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface DistributedVirtualSwitch {
   public static class Capability {
   }
   public static class ConfigInfo {
   }
   public static class ConfigSpec {
   }
   public static class ContactInfo {
   }
   public static class CreateSpec {
   }
   public static class FeatureCapability {
   }
   public static class HealthCheckConfig {
   }
   public enum HostInfrastructureTrafficClass {
      faultTolerance, hbr, iSCSI, management, nfs, vdp, virtualMachine, vmotion, vsan;
   }
   public static class HostInfrastructureTrafficResource {
      public static class ResourceAllocation {
      }
   }
   public static class NameArrayUplinkPortPolicy {
   }
   public enum NetworkResourceControlVersion {
      version2, version3;
   }
   public static class NetworkResourceManagementCapability {
   }
   public enum NicTeamingPolicyMode {
      failover_explicit, loadbalance_ip, loadbalance_loadbased, loadbalance_srcid, loadbalance_srcmac;
   }
   public enum ProductSpecOperationType {
      proceedWithUpgrade, upgrade;
   }
   public static class UplinkPortPolicy {
   }
}
