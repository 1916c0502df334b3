/*
 * Each constant pulls one value out of a DistributedVirtualPort through its own override of get,
 * so a caller picks a constant and calls get(port). Nested values are reached by walking
 * port.config → setting or port.state → runtimeInfo. Each link is checked, and a null is returned
 * as soon as one is absent, instead of throwing. Results are typed as Object, so the caller must
 * know which runtime type each constant yields, such as a Boolean, a policy object or a reference.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Enumeration containing information about retrieved properties from a {@link DistributedVirtualPort} object.
 */
enum FetchedProperties {
   /**
    * Returns the argument itself, so a null port passes straight through; this is the only
    * constant that reads no field of port.
    */
   port {
      @Override
      Object get(DistributedVirtualPort port) {
         return port;
      }
   },
   config {
      @Override
      Object get(DistributedVirtualPort port) {
         return port.config;
      }
   },
   configVersion {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;

         // A port with no config yields null rather than a version.
         if (config != null) {
            return config.configVersion;
         }

         return null;
      }
   }, 
   configSettingBlocked {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;

         if (config != null) {

            // Walks config → setting → blocked and returns the policy's inner value rather than
            // the BoolPolicy wrapper; a missing level at any step gives null.
            DistributedVirtualPort.Setting settings = config.setting;
            if (settings != null) {

               BoolPolicy blocked = settings.blocked;
               if (blocked != null) {
                  return blocked.value;
               }
            }
         }

         return null;
      }
   },
   vmwareVlanSpec {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         // The vlan is read only when the setting is the VMware-specific policy subtype, so a
         // plain Setting that is present still yields null.
         if (config != null && config.setting != null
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
   connectedEntityReference {
      @Override
      Object get(DistributedVirtualPort port) {

         PortConnectee connectee = port.connectee;
         if (connectee != null) {

            // Returns the connected entity's reference only when the port has a connectee; with no
            // connectee, or a connectee without an entity, the result is null either way.
            ManagedObjectReference mor = connectee.connectedEntity;
            if (mor != null) {
               return mor;
            }
         }

         return null;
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
    * Retrieves the network resource pool key of the port.
    */
   networkResourcePoolKey {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;

         if (config != null) {

            DistributedVirtualPort.Setting settings = config.setting;

            if (settings != null) {

               // Unwraps the policy and returns only its value; compare
               // networkResourcePoolKeyPolicy below, which returns the policy object itself from
               // the same path.
               return (settings.networkResourcePoolKey == null)
                     ? null
                           : settings.networkResourcePoolKey.value;
            }
         }

         return null;
      }        
   }, 
   networkResourcePoolKeyPolicy {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;

         if (config != null) {

            DistributedVirtualPort.Setting settings = config.setting;
            if (settings != null) {

               // Returns the whole policy wrapper, unlike networkResourcePoolKey, which returns
               // just its value.
               return settings.networkResourcePoolKey;
            }
         }

         return null;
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
   macAddress {
      @Override
      Object get(DistributedVirtualPort port) {
         // The MAC address comes from runtime state, not from config, so it is null whenever the
         // port has no state or runtime info.
         DistributedVirtualPort.State state = port.state;

         if (state != null) {

            DistributedVirtualPort.RuntimeInfo runtime = state.runtimeInfo;
            if (runtime != null) {
               return runtime.macAddress;
            }
         }

         return null;
      }  
   },
   name {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;

         return (config == null) ? null : config.name;
      }   
   },
   /**
    * Returns null when config, config.setting or vmDirectPathGen2Allowed is absent.
    */
   vmDirectPathGen2Allowed {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.ConfigInfo config = port.config;
         // Chained ternaries give the same null-on-any-missing-level result as the nested ifs used
         // elsewhere; for example, a config whose setting is null makes both settings and allowed
         // null.
         DistributedVirtualPort.Setting settings = (config == null) ? null : config.setting;

         BoolPolicy allowed = (settings == null) ? null : settings.vmDirectPathGen2Allowed;

         return (allowed == null) ? null : allowed.value;
      }
   },
   stateRuntimeLinkUp {
      @Override
      Object get(DistributedVirtualPort port) {
         // This and the next three constants share the state → runtimeInfo walk and differ only in
         // the runtime field returned.
         DistributedVirtualPort.State state = port.state;

         if (state != null) {
            DistributedVirtualPort.RuntimeInfo runtime = state.runtimeInfo;

            if (runtime != null) {
               return runtime.linkUp;
            }
         }

         return null;
      }
   },
   stateRuntimeBlocked {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;

         if (state != null) {
            DistributedVirtualPort.RuntimeInfo runtime = state.runtimeInfo;

            if (runtime != null) {
               return runtime.blocked;
            }
         }

         return null;
      }       
   }, 
   stateRuntimeVlanIds {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;

         if (state != null) {
            DistributedVirtualPort.RuntimeInfo runtime = state.runtimeInfo;

            if (runtime != null) {
               return runtime.vlanIds;
            }
         }

         return null;
      }       
   }, 
   stateRuntimeVmDirectPathGen2Active {
      @Override
      Object get(DistributedVirtualPort port) {
         DistributedVirtualPort.State state = port.state;

         if (state != null) {
            DistributedVirtualPort.RuntimeInfo runtime = state.runtimeInfo;

            if (runtime != null) {
               return runtime.vmDirectPathGen2Active;
            }
         }

         return null;
      }      
   };

   /**
    * Every constant except port reads a field of its argument directly, so passing a null port to
    * any of them throws NullPointerException.
    */
   abstract Object get(DistributedVirtualPort port);
}
