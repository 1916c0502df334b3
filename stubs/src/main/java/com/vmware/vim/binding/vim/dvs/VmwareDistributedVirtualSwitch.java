// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.InheritablePolicy;
import com.vmware.vim.binding.vim.IntPolicy;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.host.LinkDiscoveryProtocolConfig;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VmwareDistributedVirtualSwitch extends DistributedVirtualSwitch {
   DistributedVirtualSwitch.ConfigInfo getConfig();
   ManagedObjectReference reconfigure(DistributedVirtualSwitch.ConfigSpec configSpec);
   void enableNetworkResourceManagement(boolean enable);
   /**
    * Unlike the public VmwareDistributedVirtualSwitch.ConfigSpec, this stub has no
    * pvlanConfigSpec, maxMtu, linkDiscoveryProtocolConfig, ipfixConfig or multicastFilteringMode
    * fields, so code built against it cannot set them.
    */
   ManagedObjectReference updateLacpGroupConfig(VmwareDistributedVirtualSwitch.LacpGroupSpec[] lacpGroupSpecs);
   public static class ConfigInfo extends DistributedVirtualSwitch.ConfigInfo {
      public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
      public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfig;
      public int maxMtu;
      public String networkResourceControlVersion;
      public VmwareDistributedVirtualSwitch.VspanSession[] vspanSession;
      public VmwareDistributedVirtualSwitch.IpfixConfig ipfixConfig;
      public LinkDiscoveryProtocolConfig linkDiscoveryProtocolConfig;
      public String lacpApiVersion;
      public String multicastFilteringMode;
      public String networkOffloadSpecId;
   }
   public static class ConfigSpec extends DistributedVirtualSwitch.ConfigSpec {
      public VmwareDistributedVirtualSwitch.VspanConfigSpec[] vspanConfigSpec;
      public String networkOffloadSpecId;
      public String lacpApiVersion;
   }
   public static class DpuFeatureCapability extends DataObject {
      public Boolean networkOffloadSupported;
   }
   public static class FailureCriteria extends InheritablePolicy {
      public StringPolicy checkSpeed;
      public IntPolicy speed;
      public BoolPolicy checkDuplex;
      public BoolPolicy fullDuplex;
      public BoolPolicy checkErrorPercent;
      public IntPolicy percentage;
      public BoolPolicy checkBeacon;
   }
   public static class FeatureCapability extends DistributedVirtualSwitch.FeatureCapability {
      public Boolean vspanSupported;
      public Boolean lldpSupported;
      public Boolean ipfixSupported;
      public VmwareDistributedVirtualSwitch.IpfixFeatureCapability ipfixCapability;
      public Boolean multicastSnoopingSupported;
      public VmwareDistributedVirtualSwitch.LacpFeatureCapability lacpCapability;
      public VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability;
      public Boolean macLearningSupported;
      public VmwareDistributedVirtualSwitch.VspanFeatureCapability vspanCapability;
      public VmwareDistributedVirtualSwitch.MtuCapability mtuCapability;
   }
   public static class IpfixConfig extends DataObject {
      public String collectorIpAddress;
      public Integer collectorPort;
      public Long observationDomainId;
      public int activeFlowTimeout;
      public int idleFlowTimeout;
      public int samplingRate;
      public boolean internalFlowsOnly;
   }
   public static class IpfixFeatureCapability extends DataObject {
      public Boolean ipfixSupported;
      public Boolean ipv6ForIpfixSupported;
      public Boolean observationDomainIdSupported;
   }
   public enum LacpApiVersion {
      multipleLag, singleLag;
   }
   public static class LacpFeatureCapability extends DataObject {
      public Boolean lacpSupported;
      public Boolean lacpFastModeSupported;
      public Boolean multiLacpGroupSupported;
   }
   public static class LacpGroupConfig extends DataObject {
      public String key;
      public String name;
      public String mode;
      public Integer uplinkNum;
      public String loadbalanceAlgorithm;
      public VmwareDistributedVirtualSwitch.LagVlanConfig vlan;
      public VmwareDistributedVirtualSwitch.LagIpfixConfig ipfix;
      public String[] uplinkName;
      public String[] uplinkPortKey;
      public String timeoutMode;

      public LacpGroupConfig() {
      }

      public LacpGroupConfig(String key, String name, String mode, Integer uplinkNum, String loadbalanceAlgorithm, VmwareDistributedVirtualSwitch.LagVlanConfig vlan, VmwareDistributedVirtualSwitch.LagIpfixConfig ipfix, String[] uplinkName, String[] uplinkPortKey, String timeoutMode) {
         this.key = key;
         this.name = name;
         this.mode = mode;
         this.uplinkNum = uplinkNum;
         this.loadbalanceAlgorithm = loadbalanceAlgorithm;
         this.vlan = vlan;
         this.ipfix = ipfix;
         this.uplinkName = uplinkName;
         this.uplinkPortKey = uplinkPortKey;
         this.timeoutMode = timeoutMode;
      }
   }
   public static class LacpGroupSpec extends DataObject {
      public String operation;
      public VmwareDistributedVirtualSwitch.LacpGroupConfig lacpGroupConfig;
   }
   /**
    * This stub lists only srcIp, while the public API defines many other LACP load-balancing
    * algorithms, such as ones keyed on MAC addresses, TCP/UDP ports or VLAN; a value from the
    * server outside this list has no constant here.
    */
   public enum LacpLoadBalanceAlgorithm {
      srcIp;
   }
   public static class LagIpfixConfig extends DataObject {
      public Boolean ipfixEnabled;
   }
   public static class LagVlanConfig extends DataObject {
      public NumericRange[] vlanId;
   }
   public static class MacManagementPolicy extends InheritablePolicy {
      public Boolean allowPromiscuous;
      public Boolean macChanges;
      public Boolean forgedTransmits;
      public VmwareDistributedVirtualSwitch.MacLearningPolicy macLearningPolicy;
   }
   public static class MtuCapability extends DataObject {
      public int minMtuSupported;
      public int maxMtuSupported;
   }
   public static class MtuHealthCheckResult extends HostMember.UplinkHealthCheckResult {
      public boolean mtuMismatch;
      public NumericRange[] vlanSupportSwitchMtu;
      public NumericRange[] vlanNotSupportSwitchMtu;
   }
   public static class PvlanMapEntry extends DataObject {
      public int primaryVlanId;
      public int secondaryVlanId;
      public String pvlanType;
      public int getPrimaryVlanId() {
         return primaryVlanId;
      }
      public int getSecondaryVlanId() {
         return secondaryVlanId;
      }
   }
   public enum PvlanPortType {
      community, isolated, promiscuous;
   }
   public static class PvlanSpec extends VmwareDistributedVirtualSwitch.VlanSpec {
      public int pvlanId;
      public void setPvlanId(int pvlanId) {
         this.pvlanId = pvlanId;
      }
   }
   public static class SecurityPolicy extends InheritablePolicy {
      public BoolPolicy allowPromiscuous;
      public BoolPolicy macChanges;
      public BoolPolicy forgedTransmits;
   }
   public static class TeamingHealthCheckConfig extends DistributedVirtualSwitch.HealthCheckConfig {
   }
   public static class TeamingHealthCheckResult extends HostMember.HealthCheckResult {
      public String teamingStatus;
   }
   public enum TeamingMatchStatus {
      iphashMatch, iphashMismatch, nonIphashMatch, nonIphashMismatch;
   }
   public static class TrunkVlanSpec extends VmwareDistributedVirtualSwitch.VlanSpec {
      public NumericRange[] vlanId;
      public NumericRange[] getVlanId() {
         return vlanId;
      }
   }
   public static class UplinkLacpPolicy extends InheritablePolicy {
      public BoolPolicy enable;
      public StringPolicy mode;
   }
   public static class UplinkPortOrderPolicy extends InheritablePolicy {
      public String[] activeUplinkPort;
      public String[] standbyUplinkPort;
   }
   public static class UplinkPortTeamingPolicy extends InheritablePolicy {
      public StringPolicy policy;
      public BoolPolicy reversePolicy;
      public BoolPolicy notifySwitches;
      public BoolPolicy rollingOrder;
      public VmwareDistributedVirtualSwitch.FailureCriteria failureCriteria;
      public VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy uplinkPortOrder;
      public StringPolicy getPolicy() {
         return policy;
      }
   }
   public static class VMwarePortgroupPolicy extends DistributedVirtualPortgroup.PortgroupPolicy {
      public boolean vlanOverrideAllowed;
      public boolean uplinkTeamingOverrideAllowed;
      public boolean securityPolicyOverrideAllowed;
      public Boolean ipfixOverrideAllowed;
      public Boolean macManagementOverrideAllowed;
   }
   public static class VlanHealthCheckResult extends HostMember.UplinkHealthCheckResult {
      public NumericRange[] trunkedVlan;
      public NumericRange[] untrunkedVlan;
   }
   public static class VlanIdSpec extends VmwareDistributedVirtualSwitch.VlanSpec {
      public int vlanId;
      public int getVlanId() {
         return vlanId;
      }
      public void setVlanId(int vlanId) {
         this.vlanId = vlanId;
      }
   }
   public static class VlanMtuHealthCheckConfig extends DistributedVirtualSwitch.HealthCheckConfig {
   }
   public static class VlanSpec extends InheritablePolicy {
   }
   public static class VmwareHealthCheckFeatureCapability extends DistributedVirtualSwitch.HealthCheckFeatureCapability {
      public boolean vlanMtuSupported;
      public boolean teamingSupported;
   }
   public static class VmwarePortConfigPolicy extends DistributedVirtualPort.Setting {
      public VmwareDistributedVirtualSwitch.VlanSpec vlan;
      public VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy uplinkTeamingPolicy;
      public VmwareDistributedVirtualSwitch.SecurityPolicy securityPolicy;
      public BoolPolicy ipfixEnabled;
      public BoolPolicy txUplink;
      public VmwareDistributedVirtualSwitch.UplinkLacpPolicy lacpPolicy;
      public VmwareDistributedVirtualSwitch.MacManagementPolicy macManagementPolicy;
      public IntPolicy VNI;
      public IntPolicy getVNI() {
         return VNI;
      }
      public VmwareDistributedVirtualSwitch.VlanSpec getVlan() {
         return vlan;
      }
      public VmwareDistributedVirtualSwitch.SecurityPolicy getSecurityPolicy() {
         return securityPolicy;
      }
      public VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy getUplinkTeamingPolicy() {
         return uplinkTeamingPolicy;
      }
   }
   public static class VspanConfigSpec extends DataObject {
      public VmwareDistributedVirtualSwitch.VspanSession vspanSession;
      public String operation;
   }
   public static class VspanFeatureCapability extends DataObject {
      public boolean dvportSupported;
      public boolean remoteSourceSupported;
      public boolean remoteDestSupported;
      public boolean encapRemoteSourceSupported;
      public Boolean erspanProtocolSupported;
      public Boolean mirrorNetstackSupported;
   }
   public static class VspanPorts extends DataObject {
      public String[] portKey;
      public String[] uplinkPortName;
      public int[] vlans;
      public String[] ipAddress;
      public String[] getPortKey() {
         return portKey;
      }
   }
   public static class VspanSession extends DataObject {
      public String key;
      public String name;
      public String description;
      public boolean enabled;
      public VmwareDistributedVirtualSwitch.VspanPorts sourcePortTransmitted;
      public VmwareDistributedVirtualSwitch.VspanPorts sourcePortReceived;
      public VmwareDistributedVirtualSwitch.VspanPorts destinationPort;
      public Integer encapsulationVlanId;
      public boolean stripOriginalVlan;
      public Integer mirroredPacketLength;
      public boolean normalTrafficAllowed;
      public String sessionType;
      public Integer samplingRate;
      public String encapType;
      public Integer erspanId;
      public String netstack;
   }
   public enum VspanSessionEncapType {
      erspan2, erspan3, gre;
   }
   public enum VspanSessionType {
      dvPortMirror, encapsulatedRemoteMirrorSource, mixedDestMirror, remoteMirrorDest, remoteMirrorSource;
   }
   public static class MacLearningPolicy extends InheritablePolicy {
      public boolean enabled;
      public Boolean allowUnicastFlooding;
      public Integer limit;
      public String limitPolicy;
   }
}
