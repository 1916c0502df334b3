// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("DistributedVirtualPortgroup")
public interface DistributedVirtualPortgroup extends Network {
   DistributedVirtualPortgroup.ConfigInfo getConfig();
   String getKey();
   ManagedObjectReference reconfigure(DistributedVirtualPortgroup.ConfigSpec configSpec);
   ManagedObjectReference rollback(EntityBackup.Config config);
   ManagedObjectReference destroy();
   /**
    * BackingType in this stub has only nsx, whereas the vSphere API's portgroup backing type also
    * defines standard, so a backingType string of standard has no matching constant here.
    */
   public enum BackingType {
      nsx;
   }
   public static class ConfigInfo extends DataObject {
      public String key;
      public String name;
      public int numPorts;
      public String configVersion;
      public String description;
      public String vmVnicNetworkResourcePoolKey;
      public ManagedObjectReference distributedVirtualSwitch;
      public String type;
      public Boolean autoExpand;
      public String backingType;
      public DistributedVirtualPort.Setting defaultPortConfig;
      public DistributedVirtualPortgroup.PortgroupPolicy policy;
      public String segmentId;
      public String logicalSwitchUuid;
      public String transportZoneName;
      public ManagedObjectReference getDistributedVirtualSwitch() {
         return distributedVirtualSwitch;
      }
      public String getType() {
         return type;
      }
      public Boolean getAutoExpand() {
         return autoExpand;
      }
   }
   public static class ConfigSpec extends DataObject {
      public String configVersion;
      public String name;
      public Integer numPorts;
      public DistributedVirtualPort.Setting defaultPortConfig;
      public String description;
      public String type;
      public DistributedVirtualPortgroup.PortgroupPolicy policy;
      public Boolean autoExpand;
      public String portNameFormat;
      public DataObject[] vendorSpecificConfig;
      public ManagedObjectReference[] scope;
   }
   public static class PortgroupPolicy extends DataObject {
      public boolean blockOverrideAllowed;
      public boolean shapingOverrideAllowed;
      public boolean vendorConfigOverrideAllowed;
      public boolean livePortMovingAllowed;
      public boolean portConfigResetAtDisconnect;
      public Boolean networkResourcePoolOverrideAllowed;
      public Boolean trafficFilterOverrideAllowed;
   }
   public enum PortgroupType {
      earlyBinding, ephemeral, lateBinding;
   }
}
