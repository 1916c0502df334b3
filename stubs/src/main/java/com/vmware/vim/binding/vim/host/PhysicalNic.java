// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class PhysicalNic extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String device;
   public String pci;
   public String driver;
   public String driverVersion;
   public String firmwareVersion;
   public String mac;
   public PhysicalNic.LinkSpeedDuplex linkSpeed;
   public PhysicalNic.LinkSpeedDuplex[] validLinkSpecification;
   public PhysicalNic.Specification spec;
   public boolean wakeOnLanSupported;
   public Boolean autoNegotiateSupported;
   public FcoeConfig fcoeConfiguration;
   public String rdmaDevice;
   public String dpuId;
   public Boolean resourcePoolSchedulerAllowed;
   public String[] resourcePoolSchedulerDisallowedReason;

   /**
    * Getters exist here for only some fields and setters for none, unlike the library class, which
    * has both for every property.
    */
   public String getKey() {
      return key;
   }

   public String getDevice() {
      return device;
   }

   public String getPci() {
      return pci;
   }

   public String getDriver() {
      return driver;
   }

   public PhysicalNic.LinkSpeedDuplex getLinkSpeed() {
      return linkSpeed;
   }

   public PhysicalNic.Specification getSpec() {
      return spec;
   }

   public static class CdpDeviceCapability extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean router;
      public boolean transparentBridge;
      public boolean sourceRouteBridge;
      public boolean networkSwitch;
      public boolean host;
      public boolean igmpEnabled;
      public boolean repeater;
   }

   public static class CdpInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public int cdpVersion;
      public int timeout;
      public int ttl;
      public int samples;
      public String devId;
      public String address;
      public String portId;
      public PhysicalNic.CdpDeviceCapability deviceCapability;
      public String softwareVersion;
      public String hardwarePlatform;
      public String ipPrefix;
      public int ipPrefixLen;
      public int vlan;
      public Boolean fullDuplex;
      public int mtu;
      public String systemName;
      public String systemOID;
      public String mgmtAddr;
      public String location;
   }

   public static class LinkSpeedDuplex extends DataObject {
      private static final long serialVersionUID = 1L;

      public int speedMb;
      public boolean duplex;

      public LinkSpeedDuplex() {
      }

      public LinkSpeedDuplex(int speedMb, boolean duplex) {
         this.speedMb = speedMb;
         this.duplex = duplex;
      }

      public int getSpeedMb() {
         return speedMb;
      }

      public boolean isDuplex() {
         return duplex;
      }
   }

   public static class LldpInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String chassisId;
      public String portId;
      public int timeToLive;
      public KeyAnyValue[] parameter;
   }

   public static class NetworkHint extends DataObject {
      private static final long serialVersionUID = 1L;

      public String device;
      public PhysicalNic.NetworkHint.IpNetwork[] subnet;
      public PhysicalNic.NetworkHint.NamedNetwork[] network;
      public PhysicalNic.CdpInfo connectedSwitchPort;
      public PhysicalNic.LldpInfo lldpInfo;

      public static class IpNetwork extends DataObject {
         private static final long serialVersionUID = 1L;

         public Integer vlanId;
         public String ipSubnet;
      }

      public static class NamedNetwork extends DataObject {
         private static final long serialVersionUID = 1L;

         public Integer vlanId;
         public String network;
      }
   }

   public enum ResourcePoolSchedulerDisallowedReason {
      hardwareUnsupported, userOptOut;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public PhysicalNic.LinkSpeedDuplex linkSpeed;

      /**
       * No setLinkSpeed in this stub, unlike the library class, so assign the public field
       * directly.
       */
      public PhysicalNic.LinkSpeedDuplex getLinkSpeed() {
         return linkSpeed;
      }
   }
}
