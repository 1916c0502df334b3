// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.InheritablePolicy;
import com.vmware.vim.binding.vim.LongPolicy;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Port data as nested public-field holders for config, settings with inheritable policies, filter
 * and shaping policies, and runtime state, with no methods or checks.
 */
public class DistributedVirtualPort extends DataObject {
   public String key;
   public DistributedVirtualPort.ConfigInfo config;
   public String dvsUuid;
   public String portgroupKey;
   public ManagedObjectReference proxyHost;
   public PortConnectee connectee;
   public boolean conflict;
   public String conflictPortKey;
   public DistributedVirtualPort.State state;
   public Integer connectionCookie;
   public Calendar lastStatusChange;
   public String externalId;
   public String segmentPortId;
   public static class ConfigInfo extends DataObject {
      public String name;
      public String description;
      public DistributedVirtualPort.Setting setting;
      public String configVersion;
   }
   public static class ConfigSpec extends DataObject {
      public String operation;
      public String key;
      public DistributedVirtualPort.Setting setting;
      public String configVersion;
   }
   public static class FilterConfig extends InheritablePolicy {
      public String key;
      public String agentName;
      public String slotNumber;
      public String[] parameters;
      public String onFailure;
   }
   public static class FilterPolicy extends InheritablePolicy {
      public DistributedVirtualPort.FilterConfig[] filterConfig;
   }
   public static class RuntimeInfo extends DataObject {
      public boolean linkUp;
      public boolean blocked;
      public NumericRange[] vlanIds;
      public String macAddress;
      public Boolean vmDirectPathGen2Active;
   }
   public static class Setting extends DataObject {
      public BoolPolicy blocked;
      public BoolPolicy vmDirectPathGen2Allowed;
      public DistributedVirtualPort.TrafficShapingPolicy inShapingPolicy;
      public DistributedVirtualPort.TrafficShapingPolicy outShapingPolicy;
      public StringPolicy networkResourcePoolKey;
      public DistributedVirtualPort.FilterPolicy filterPolicy;
   }
   public static class State extends DataObject {
      public DistributedVirtualPort.RuntimeInfo runtimeInfo;
      public PortStatistics stats;
   }
   public static class TrafficFilterConfig extends DistributedVirtualPort.FilterConfig {
      public TrafficRuleset trafficRuleset;
   }
   public static class TrafficFilterConfigSpec extends DistributedVirtualPort.TrafficFilterConfig {
      public String operation;
   }
   public static class TrafficShapingPolicy extends InheritablePolicy {
      public BoolPolicy enabled;
      public LongPolicy averageBandwidth;
      public LongPolicy peakBandwidth;
      public LongPolicy burstSize;
   }
}
