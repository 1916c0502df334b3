/*
 * Enumerates single values to pull from a DistributedVirtualPort, with each constant overriding
 * get to read one field or one nested field. Nested reads check every intermediate object for null
 * and return null instead of throwing, so a port whose config, setting or state is absent yields
 * null for the constants that depend on it. The port argument must be non-null for every constant
 * except port, because the others dereference it at once. Results come back as Object, so callers
 * cast according to the constant they used.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * VMODL properties to fetch on DistributedVirtualPort objects. Each of the
 * enumerated values is responsible for retrieving a single VMODL property and
 * unless a property is not-available or null is set it will be retrieved. 
 */
enum FetchedProperties {
   /**
    * Returns the argument itself, so a null port gives null here rather than an exception.
    */
   port {
      @Override
      Object get(DistributedVirtualPort port) {
         return port;
      }
   },

   /**
    * Returns the config object as stored, which may be null; several constants below read into it.
    */
   config {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.config;
      }
   },

   /**
    * Returns the config version, or null when the port has no config.
    */
   configVersion {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         return config != null ? config.configVersion : null;
      }
   },

   /**
    * Follows config, then setting, then the blocked policy, and returns its value; for example, a
    * port whose config has no setting returns null, not false.
    */
   configSettingBlocked {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         DistributedVirtualPort.Setting setting =
               config != null ? config.setting : null;
         BoolPolicy blocked = setting != null ? setting.blocked : null;

         return blocked != null ? blocked.value : null;
      }
   },

   /**
    * Yields the VLAN spec only when the setting is the VMware port config policy subclass; a
    * config whose setting is a plain Setting returns null even though the setting exists.
    */
   vmwareVlanSpec {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         if (config != null
               && config.setting != null
               && config.setting instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
            VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmwarePortConfig =
                  (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) config.setting;
            return vmwarePortConfig.vlan;
         }
         return null;
      }
   },

   conflict {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.conflict;
      }
   },

   conflictPortKey {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.conflictPortKey;
      }
   },

   connectee {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.connectee;
      }
   },

   /**
    * Returns the connected entity reference from the connectee, or null when the port has no
    * connectee.
    */
   connectedEntityReference {
      @Override
      Object get(DistributedVirtualPort port) {
         PortConnectee connectee = port.connectee;
         ManagedObjectReference mor = connectee != null ? connectee.connectedEntity : null;
         return mor != null ? mor : null;
      }
   },

   connectionCookie {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.connectionCookie;
      }
   },

   dvsUuid {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.dvsUuid;
      }
   },

   key {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.key;
      }
   },

   externalId {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.externalId;
      }
   },

   segmentPortId {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.segmentPortId;
      }
   },

   lastStatusChange {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.lastStatusChange;
      }
   },

   portgroupKey {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.portgroupKey;
      }
   },

   /**
    * Unwraps the resource pool key policy to its value; returns null when config, setting or the
    * policy itself is missing.
    */
   networkResourcePoolKey {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         DistributedVirtualPort.Setting setting =
               config != null ? config.setting : null;

         return (setting == null || setting.networkResourcePoolKey == null) ? null
               : setting.networkResourcePoolKey.value;
      }
   },

   /**
    * Returns the policy wrapper rather than its value, so callers get the policy object as a
    * whole; null when config or setting is missing.
    */
   networkResourcePoolKeyPolicy {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         DistributedVirtualPort.Setting setting =
               config != null ? config.setting : null;

         return setting != null ? setting.networkResourcePoolKey : null;
      }
   },

   proxyHost {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.proxyHost;
      }
   },

   state {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.state;
      }
   },

   /**
    * Reads the MAC address through state and then runtime info; null if either is absent.
    */
   macAddress {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;
         DistributedVirtualPort.RuntimeInfo runtimeInfo =
               state != null ? state.runtimeInfo : null;
         return runtimeInfo != null ? runtimeInfo.macAddress : null;
      }
   },

   /**
    * Null when the port has no config.
    */
   name {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         return config != null ? config.name : null;
      }
   },

   /**
    * Same config, setting and policy walk as configSettingBlocked, applied to the
    * vmDirectPathGen2Allowed policy.
    */
   vmDirectPathGen2Allowed {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         DistributedVirtualPort.Setting setting = config != null ? config.setting : null;
         BoolPolicy vmDirectPathGen2Allowed =
               setting != null ? setting.vmDirectPathGen2Allowed : null;
         return vmDirectPathGen2Allowed != null ? vmDirectPathGen2Allowed.value : null;
      }
   },

   /**
    * Each stateRuntime constant from here on follows state and then runtimeInfo and returns one
    * field, or null when either level is missing.
    */
   stateRuntimeLinkUp {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;
         DistributedVirtualPort.RuntimeInfo runtimeInfo =
               state != null ? state.runtimeInfo : null;
         return runtimeInfo != null ? runtimeInfo.linkUp : null;
      }
   },

   stateRuntimeBlocked {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;
         DistributedVirtualPort.RuntimeInfo runtimeInfo =
               state != null ? state.runtimeInfo : null;
         return runtimeInfo != null ? runtimeInfo.blocked : null;
      }
   },

   stateRuntimeVlanIds {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;
         DistributedVirtualPort.RuntimeInfo runtimeInfo =
               state != null ? state.runtimeInfo : null;
         return runtimeInfo != null ? runtimeInfo.vlanIds : null;
      }
   },

   stateRuntimeVmDirectPathGen2Active {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;
         DistributedVirtualPort.RuntimeInfo runtimeInfo =
               state != null ? state.runtimeInfo : null;
         return runtimeInfo != null ? runtimeInfo.vmDirectPathGen2Active : null;
      }
   };

   /**
    * Method to retrieve the value for the enumerated value from a given
    * {@link DistributedVirtualPort} object instance
    * 
    * @param port the {@link DistributedVirtualPort} instance
    * @return the value for the enumerated value
    */
   abstract Object get(DistributedVirtualPort port);
}
