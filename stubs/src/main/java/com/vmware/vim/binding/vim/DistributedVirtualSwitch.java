// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface DistributedVirtualSwitch extends ManagedEntity {
   Capability getCapability();
   ConfigInfo getConfig();
   String getUuid();
   Summary getSummary();
   RuntimeInfo getRuntime();
   NetworkResourcePool[] getNetworkResourcePool();
   ManagedObjectReference[] getPortgroup();
   ManagedObjectReference addPortgroups(DistributedVirtualPortgroup.ConfigSpec[] spec);
   String[] fetchPortKeys(PortCriteria criteria);
   DistributedVirtualPort[] fetchPorts(PortCriteria criteria);
   void fetchPorts(PortCriteria criteria, Future<DistributedVirtualPort[]> result);
   void refreshPortState(String[] portKeys);
   void addNetworkResourcePool(NetworkResourcePool.ConfigSpec[] configSpec, Future<Void> result);
   void removeNetworkResourcePool(String[] key, Future<Void> result);
   void updateNetworkResourcePool(NetworkResourcePool.ConfigSpec[] configSpec, Future<Void> result);
   void enableNetworkResourceManagement(boolean enable, Future<Void> result);
   ManagedObjectReference performProductSpecOperation(String operation, ProductSpec productSpec);
   ManagedObjectReference reconfigure(ConfigSpec spec);
   ManagedObjectReference reconfigurePort(DistributedVirtualPort.ConfigSpec[] port);
   ManagedObjectReference rectifyHost(ManagedObjectReference[] hosts);
   ManagedObjectReference reconfigureVmVnicNetworkResourcePool(VmVnicNetworkResourcePool.ConfigSpec[] configSpec);
   ManagedObjectReference updateHealthCheckConfig(HealthCheckConfig[] healthCheckConfig);
   public static class Capability extends DataObject {
      public FeatureCapability featuresSupported;
      public Boolean dvsOperationSupported;
   }
   public static class ConfigInfo extends DataObject {
      public String uuid;
      public String name;
      public String configVersion;
      public int numStandalonePorts;
      public UplinkPortPolicy uplinkPortPolicy;
      public ManagedObjectReference[] uplinkPortgroup;
      public HostMember[] host;
      public int numPorts;
      public ProductSpec productInfo;
      public DistributedVirtualPort.Setting defaultPortConfig;
      public String description;
      public ContactInfo contact;
      public String switchIpAddress;
      public Boolean networkResourceManagementEnabled;
      public HealthCheckConfig[] healthCheckConfig;
      public HostInfrastructureTrafficResource[] infrastructureTrafficResourceConfig;
      public VmVnicNetworkResourcePool[] vmVnicNetworkResourcePool;
      public Integer defaultProxySwitchMaxNumPorts;
      public Integer pnicCapacityRatioForReservation;
   }
   public static class ConfigSpec extends DataObject {
      public String configVersion;
      public String name;
      public String networkResourceControlVersion;
      public UplinkPortPolicy uplinkPortPolicy;
      public HostMember.ConfigSpec[] host;
      public HostInfrastructureTrafficResource[] infrastructureTrafficResourceConfig;
   }
   public static class ContactInfo extends DataObject {
      public String name;
      public String contact;
      public String getName() {
         return name;
      }
      public String getContact() {
         return contact;
      }
   }
   public static class CreateSpec extends DataObject {
      public ConfigSpec configSpec;
      public ProductSpec productInfo;
   }
   public static class FeatureCapability extends DataObject {
      public Boolean networkResourceManagementSupported;
      public Boolean networkFilterSupported;
      public NetworkResourceManagementCapability networkResourceManagementCapability;
      public HealthCheckFeatureCapability healthCheckCapability;
      public String[] nicTeamingPolicy;
   }
   public static class HealthCheckFeatureCapability extends DataObject {
   }
   public static class HealthCheckConfig extends DataObject {
      public Boolean enable;
      public Integer interval;
      public Boolean getEnable() {
         return enable;
      }
   }
   public enum HostInfrastructureTrafficClass {
      faultTolerance, hbr, iSCSI, management, nfs, vdp, virtualMachine, vmotion, vsan;
   }
   public static class HostInfrastructureTrafficResource extends DataObject {
      public String description;
      public String key;
      public ResourceAllocation allocationInfo;
      public static class ResourceAllocation extends DataObject {
         public Long limit;
         public SharesInfo shares;
         public Long reservation;
      }
   }
   public static class NameArrayUplinkPortPolicy extends UplinkPortPolicy {
      public String[] uplinkPortName;
   }
   public enum NetworkResourceControlVersion {
      version2, version3;
   }
   public static class NetworkResourceManagementCapability extends DataObject {
      public boolean networkResourceManagementSupported;
      public Boolean networkResourceControlVersion3Supported;
      public Integer networkResourcePoolHighShareValue;
   }
   public enum NicTeamingPolicyMode {
      failover_explicit, loadbalance_ip, loadbalance_loadbased, loadbalance_srcid, loadbalance_srcmac;
   }
   /**
    * This stub defines only proceedWithUpgrade and upgrade, unlike the vSphere API enum, which
    * also has preInstall, notifyAvailableUpgrade and updateBundleInfo.
    */
   public enum ProductSpecOperationType {
      proceedWithUpgrade, upgrade;
   }
   public static class UplinkPortPolicy extends DataObject {
   }
   public static class ResourceRuntimeInfo extends DataObject {
      public VmVnicNetworkResourcePool.VnicAllocatedResource[] allocatedResource;
   }
   public static class RuntimeInfo extends DataObject {
      public HostMember.RuntimeInfo[] hostMemberRuntime;
      public ResourceRuntimeInfo resourceRuntimeInfo;
   }
   public static class Summary extends DataObject {
      public String name;
      public String uuid;
      public int numPorts;
      public ProductSpec productInfo;
      public ManagedObjectReference[] hostMember;
      public ManagedObjectReference[] vm;
      public ManagedObjectReference[] host;
      public String[] portgroupName;
      public String description;
   }
}
