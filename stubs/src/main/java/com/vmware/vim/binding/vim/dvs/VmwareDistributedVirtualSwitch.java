// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public interface VmwareDistributedVirtualSwitch {
   public static class ConfigInfo {
   }
   public static class ConfigSpec {
   }
   public static class DpuFeatureCapability {
   }
   public static class FailureCriteria {
   }
   public static class FeatureCapability {
   }
   public static class IpfixConfig {
   }
   public static class IpfixFeatureCapability {
   }
   public enum LacpApiVersion {
      multipleLag, singleLag;
   }
   public static class LacpFeatureCapability {
   }
   public static class LacpGroupConfig {
   }
   public static class LacpGroupSpec {
   }
   public enum LacpLoadBalanceAlgorithm {
      srcIp;
   }
   public static class LagIpfixConfig {
   }
   public static class LagVlanConfig {
   }
   public static class MacManagementPolicy {
   }
   public static class MtuCapability {
   }
   public static class MtuHealthCheckResult {
   }
   public static class PvlanMapEntry {
   }
   public enum PvlanPortType {
      community, isolated, promiscuous;
   }
   public static class PvlanSpec {
   }
   public static class SecurityPolicy {
   }
   public static class TeamingHealthCheckConfig {
   }
   public static class TeamingHealthCheckResult {
   }
   public enum TeamingMatchStatus {
      iphashMatch, iphashMismatch, nonIphashMatch, nonIphashMismatch;
   }
   public static class TrunkVlanSpec {
   }
   public static class UplinkLacpPolicy {
   }
   public static class UplinkPortOrderPolicy {
   }
   public static class UplinkPortTeamingPolicy {
   }
   public static class VMwarePortgroupPolicy {
   }
   public static class VlanHealthCheckResult {
   }
   public static class VlanIdSpec {
   }
   public static class VlanMtuHealthCheckConfig {
   }
   public static class VlanSpec {
   }
   public static class VmwareHealthCheckFeatureCapability {
   }
   public static class VmwarePortConfigPolicy {
   }
   public static class VspanConfigSpec {
   }
   public static class VspanFeatureCapability {
   }
   public static class VspanPorts {
   }
   public static class VspanSession {
   }
   public enum VspanSessionEncapType {
      gre;
   }
   public enum VspanSessionType {
      dvPortMirror, encapsulatedRemoteMirrorSource, mixedDestMirror, remoteMirrorDest, remoteMirrorSource;
   }
}
