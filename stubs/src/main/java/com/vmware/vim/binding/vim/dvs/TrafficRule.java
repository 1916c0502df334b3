// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.IntExpression;
import com.vmware.vim.binding.vim.IpAddress;
import com.vmware.vim.binding.vim.MacAddress;
import com.vmware.vim.binding.vim.NegatableExpression;
import com.vmware.vim.binding.vim.StringExpression;
import com.vmware.vim.binding.vmodl.DataObject;

public class TrafficRule extends DataObject {
   public String key;
   public String description;
   public Integer sequence;
   public TrafficRule.Qualifier[] qualifier;
   public TrafficRule.Action action;
   public String direction;
   /**
    * Action has only accept, drop and update-tag subclasses in this stub, while the public API
    * also defines others, such as rate-limit, copy, log and punt actions.
    */
   public static class AcceptAction extends TrafficRule.Action {
   }
   public static class Action extends DataObject {
   }
   public static class DropAction extends TrafficRule.Action {
   }
   public static class IpPort extends NegatableExpression {
   }
   public static class IpPortRange extends TrafficRule.IpPort {
      public int startPortNumber;
      public int endPortNumber;
   }
   public static class IpQualifier extends TrafficRule.Qualifier {
      public IpAddress sourceAddress;
      public IpAddress destinationAddress;
      public IntExpression protocol;
      public TrafficRule.IpPort sourceIpPort;
      public TrafficRule.IpPort destinationIpPort;
   }
   public static class MacQualifier extends TrafficRule.Qualifier {
      public MacAddress sourceAddress;
      public MacAddress destinationAddress;
      public IntExpression protocol;
      public IntExpression vlanId;
   }
   public static class Qualifier extends DataObject {
   }
   public enum RuleDirectionType {
      both, incomingPackets, outgoingPackets;
   }
   public static class SingleIpPort extends TrafficRule.IpPort {
      public int portNumber;
   }
   public static class SystemTrafficQualifier extends TrafficRule.Qualifier {
      public StringExpression typeOfSystemTraffic;
   }
   public static class UpdateTagAction extends TrafficRule.Action {
      public Integer qosTag;
      public Integer dscpTag;
   }
}
