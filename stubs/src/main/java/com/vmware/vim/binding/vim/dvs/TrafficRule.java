// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public class TrafficRule {
   public static class AcceptAction {
   }
   public static class Action {
   }
   public static class DropAction {
   }
   public static class IpPort {
   }
   public static class IpPortRange {
   }
   public static class IpQualifier {
   }
   public static class MacQualifier {
   }
   public static class Qualifier {
   }
   public enum RuleDirectionType {
      both, incomingPackets, outgoingPackets;
   }
   public static class SingleIpPort {
   }
   public static class SystemTrafficQualifier {
   }
   public static class UpdateTagAction {
   }
}
