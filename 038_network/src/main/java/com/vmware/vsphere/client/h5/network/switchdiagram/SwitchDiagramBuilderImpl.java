/*
 * Turns a distributed switch spec into a SwitchDiagramModel made of port groups, uplink port
 * groups, LAGs, physical and VMkernel adapters, and the relations drawn between them.
 * buildSwitchDiagramModel first indexes the spec into private maps: ports by key and by port
 * group, hosts, PVLAN entries, LAG configuration, SR-IOV devices and uplink names. It then builds
 * the port group and uplink group models from those maps and finally adds the relations. The
 * model-building steps also fill state that the relation steps read: model ids per uplink or LAG
 * name, the NIC-to-uplink-port map and the NSX-used adapter ids. So the initialize steps must run
 * before the add steps, and the add steps before the relation steps.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.PortConnectee.ConnecteeType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.ConfigInfo;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.DistributedVirtualPortBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramBuilder;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.AdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.GraphRelation;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.LagModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortChannelModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SwitchDiagramModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.UplinkPortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.UplinkPortModel;
import com.vmware.vsphere.client.h5.network.switchdiagram.model.internal.HostMemberModel;
import com.vmware.vsphere.client.h5.network.switchdiagram.model.internal.VlanType;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramHostSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramPortgroupSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Build switch diagram model from switch diagram spec.
 */
public class SwitchDiagramBuilderImpl extends SwitchDiagramBuilderBase implements
		SwitchDiagramBuilder {

	/**
	 * Id of the fake uplink group that holds uplink ports which have no port group key.
	 */
	private static final String UPLINKPG_STANDALONE_ID = "UplinkGroup:Uplink Ports";
	
	/**
	 * Uplink model id is this prefix plus uplink name plus parent group id, e.g. "Uplink 1" under
	 * group "g1" gives "uplink_Uplink 1g1", so the same uplink name in two groups gets distinct
	 * ids.
	 */
	private static final String UPLINK_PORT_PREFIX = "uplink_";
	/**
	 * Id of the fake uplink group added when the spec lists no uplink port groups.
	 */
	private static final String EMPTY_UPLINK_GROUP_ID = "emptyUplinkGroupId";
   /**
    * LAG ids are this prefix plus LAG name plus group id; port channel ids are the next prefix
    * plus host name plus LAG id.
    */
   private static final String LAG_PREFIX = "lag_";
   private static final String PORT_CHANNEL_PREFIX = "portChannel_";
   
   private static final String EMPTY_STRING = "";
   
   /**
    * Checked non-null in the constructor together with dvsSpec and dvsSpec.config, which is why
    * later code reads dvsSpec.config without null checks.
    */
   private SwitchDiagramSpec _switchDiagramSpec;
   
   // <portId, Dv port> map
	private Map<String, DistributedVirtualPort> _portsMap = new HashMap<String, DistributedVirtualPort>();

	// Multimap <portgroupId, list of Dv ports> [access as: _portgroupPortsMap.get(portgroupId)]
	private Map<String, List<DistributedVirtualPort>> _portgroupPortsMap = new HashMap<String, List<DistributedVirtualPort>>();
	
	// <host id, host spec wrapper object>
	private Map<ManagedObjectReference, HostMemberModel> _hostsMap = new HashMap<ManagedObjectReference, HostMemberModel>();

   // <pvlan Id, pvlan map entry> map
   // Key == secondaryVlanId
   private Map<Integer, PvlanMapEntry> _pvlanMap = new HashMap<Integer, PvlanMapEntry>();
	
	// List of uplink port groups
	private List<ManagedObjectReference> _uplinkGroups = new ArrayList<ManagedObjectReference>();
	
	// Array of all existing uplink port names.
	private String[] _uplinkPolicyNames;
	
	// <nic id, uplink port> map
	// nic id == generated key from pnic.device and host-id associated with this nic
	// This is used only for host proxy switch pnics
	private Map<String, DistributedVirtualPort> _nicToUplinkPort = new HashMap<String, DistributedVirtualPort>();
	
	// UplinkName |----> [ ModelID1 , ModelID2,... ]
	private Map<String, List<String>> _uplinkIds = new HashMap<String, List<String> >();
   
	/**
	 * LAG key to its config; only LAGs with a non-empty key are stored, and addLags resolves keys
	 * through this map.
	 */
	private Map<String, LacpGroupConfig> _lagsMap = new HashMap<String, LacpGroupConfig>();
	
   // UplinkName |----> LagName
	private Map<String, String> _uplinkNameToLagNameMap = new HashMap<String, String>();
	
   /**
    * Keys of every uplink port listed under any LAG; such ports are drawn under LAG models and
    * skipped when plain uplink models are built.
    */
   private Set<String> _lagPortKeys = new HashSet<String>();
	
	// Set containing list of all uplink port ids that are used for nsx
	private Set<String> _nsxUsedUplinkPortKeys = new HashSet<String>();
	
	// Host-id |----> [ registered SRIOV pnic id1, pnic id2, pnic id3, ... ]
	private Map<String, Set<String>> _hostToSriovEnabledPciDeviceIds = new HashMap<String, Set<String>>();
	
	/**
	 * Only validates and stores the spec; every map is filled later by buildSwitchDiagramModel.
	 */
	public SwitchDiagramBuilderImpl(SwitchDiagramSpec switchDiagramSpec) {
		if (switchDiagramSpec == null) {
			throw new IllegalArgumentException("switchDiagramSpec cannot be null");
		}
		
		if (switchDiagramSpec.dvsSpec == null) {
			throw new IllegalArgumentException("dvsSpec cannot be null");
		}
		if (switchDiagramSpec.dvsSpec.config == null) {
			throw new IllegalArgumentException("dvs config cannot be null");
		}
		
		_switchDiagramSpec = switchDiagramSpec;
	}
	
	/**
	 * Runs the fixed sequence: index the spec, add models, then add relations. filterPerVms only
	 * changes how port group VM counts are taken in addDvPortgroups.
	 */
	@Override
	public SwitchDiagramModel buildSwitchDiagramModel(boolean filterPerVms) {
		SwitchDiagramModel switchDiagramModel = new SwitchDiagramModel();
		if (_switchDiagramSpec.dvsSpec.provider != null) {
			switchDiagramModel.id = _switchDiagramSpec.dvsSpec.provider.getValue();
		}
		
		switchDiagramModel.dvsUuid = _switchDiagramSpec.dvsSpec.config.uuid;
		
		// Records the provider value of each host in the spec as a loaded host on the model.
		initializeSwitchDiagramFilter(switchDiagramModel);
		// Must run before addUplinkPortGroups, which uses each group's position in this list to
		// decide on empty LAGs and all-uplink names.
		initializeUplinkPortGroupsSet();
		// Fills _portsMap and _portgroupPortsMap; initializeHostNetworkData and every add step
		// read these maps.
		initializePortsMap();
		initializeHostsMap(_switchDiagramSpec.dvsSpec.config.uuid);
      initializePvlanMap();
      initializeLagMaps();
      initializeSriovDevicesMap();
		// Needs both _portsMap and _hostsMap, so it has to follow their initialization.
		initializeHostNetworkData();
		initializeUplinkPolicyNames();
		
		// The standalone group is added before the real port groups, so it is listed first in the
		// model.
		addStandaloneDvPorts(switchDiagramModel);
		addDvPortgroups(switchDiagramModel, filterPerVms);
		// Fills _uplinkIds, _nicToUplinkPort and _nsxUsedUplinkPortKeys, which the two relation
		// builders below read.
		addUplinkPortGroups(switchDiagramModel);
		buildVmKernelRelations(switchDiagramModel);
		buildTeamingRelations(switchDiagramModel);
		
		return switchDiagramModel;
	}
	
	/**
	 * Null host entries and hosts without a provider are skipped; nothing is added when the spec
	 * has no hosts.
	 */
	private void initializeSwitchDiagramFilter(
			SwitchDiagramModel switchDiagramModel) {
		if (!ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.hosts)) {
			for (SwitchDiagramHostSpec switchDiagramHostSpec : _switchDiagramSpec.dvsSpec.hosts) {
				if (switchDiagramHostSpec == null) {
					continue;
				}
				
				if (switchDiagramHostSpec.provider != null) {
					switchDiagramModel.loadedHosts.add(switchDiagramHostSpec.provider.getValue());
				}
			}
		}			
	}
   
   /**
    * Indexes LAGs three ways: key to config, member uplink name to LAG name, and the set of all
    * LAG uplink port keys. Nothing is indexed unless the switch config is a VMware ConfigInfo with
    * LACP groups.
    */
   private void initializeLagMaps() {
     if (!(_switchDiagramSpec.dvsSpec.config instanceof ConfigInfo)) {
       // vmw-config-info is absent.
       return;
     }
     
     ConfigInfo vmwDvsConfig = (ConfigInfo) _switchDiagramSpec.dvsSpec.config;
     
     if (ArrayUtils.isEmpty(vmwDvsConfig.lacpGroupConfig)) {
       // No vmw lacp group configurations. 
       return;
     }

     for (LacpGroupConfig lacpGroupConfig : vmwDvsConfig.lacpGroupConfig) {
      if (lacpGroupConfig == null) {
         continue;
       }
      
       // LAGs without a key are left out of all three maps, since addLags looks LAGs up by key.
       if (StringUtils.isEmpty(lacpGroupConfig.key)) {
         continue;
       }
       
       _lagsMap.put(lacpGroupConfig.key, lacpGroupConfig);
       
       // An uplink name maps to a LAG name only when that LAG has a name; if two LAGs list the
       // same uplink name, the later one wins.
       if (!ArrayUtils.isEmpty(lacpGroupConfig.uplinkName)) {
         for (String uplinkPortName : lacpGroupConfig.uplinkName) {
           if (StringUtils.isNotEmpty(lacpGroupConfig.name)) {
             _uplinkNameToLagNameMap.put(uplinkPortName, lacpGroupConfig.name);
           }
         }
       }
       
       // Port keys are collected from every keyed LAG, whether or not it has a name.
       if (!ArrayUtils.isEmpty(lacpGroupConfig.uplinkPortKey)) {
         _lagPortKeys.addAll(Arrays.asList(lacpGroupConfig.uplinkPortKey));
       }
     }
   }
   
   /**
    * Builds, per host, the set of PCI ids whose SR-IOV is active; adapters whose pNic.pci is in
    * this set become SriovAdapterModel.
    */
   private void initializeSriovDevicesMap() {
     if (_switchDiagramSpec.dvsSpec == null
         || ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.hosts)) {
      return;
    }
     
     for (SwitchDiagramHostSpec hostSpec : _switchDiagramSpec.dvsSpec.hosts) {
      if (hostSpec == null
          || hostSpec.sriov ==  null
          || hostSpec.provider == null) {
        continue;
      }
      
      for (SriovInfo sriovInfo : hostSpec.sriov) {
        
        if (sriovInfo == null) {
          continue;
        }
        
        // An entry counts only when SR-IOV is active and it has a non-empty id.
        if (!(sriovInfo.sriovActive && StringUtils.isNotEmpty(sriovInfo.id))) {
          continue;
        }
        
        // The host key is provider.toString(), the same form used by the lookups in addLags and
        // addUplinkPorts.
        Set<String> deviceIds =
            _hostToSriovEnabledPciDeviceIds.get(hostSpec.provider.toString());
        if (deviceIds == null) {
          deviceIds = new HashSet<String>();
          _hostToSriovEnabledPciDeviceIds.put(hostSpec.provider.toString(), deviceIds);
        }
        
        deviceIds.add(sriovInfo.id);
      }
     }
   }
  
   /**
    * Only VMware ConfigInfo carries PVLAN config; for any other config the map stays empty and
    * PVLAN settings come out blank.
    */
   private void initializePvlanMap() {
     if (!(_switchDiagramSpec.dvsSpec.config instanceof ConfigInfo)) {
       // vmw-config-info is absent.
       return;
     }
    
     ConfigInfo vmwDvsConfig = (ConfigInfo) _switchDiagramSpec.dvsSpec.config;
     if (vmwDvsConfig.pvlanConfig != null) {
       for (PvlanMapEntry pvlanMapEntry : vmwDvsConfig.pvlanConfig) {
         // Keyed by secondary VLAN id, and getVlanSettings looks up a port group's pvlanId here; a
         // later entry with the same secondary id overwrites the earlier one.
         _pvlanMap.put(pvlanMapEntry.secondaryVlanId, pvlanMapEntry);
       }
     }
   }
   
   /**
    * Only hosts with both a provider and network data are kept; every later host lookup goes
    * through this map by host reference.
    */
   private void initializeHostsMap(String dvsUuid) {		
		if (!ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.hosts)) {
			for (SwitchDiagramHostSpec hostSpec : _switchDiagramSpec.dvsSpec.hosts) {
				if (hostSpec.provider != null && hostSpec.network != null) {
					_hostsMap.put(hostSpec.provider, new HostMemberModel(hostSpec, dvsUuid));
				}
			}
		}
	}
	
	/**
	 * Attaches to each known host model the uplink ports that the switch config lists for that
	 * host member.
	 */
	private void initializeHostNetworkData() {
		if (_switchDiagramSpec.dvsSpec.config == null ||
			 ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.config.host)) {
			return;
		}
		
		HostMember[] dvsHosts = _switchDiagramSpec.dvsSpec.config.host;
		for (HostMember hostMember : dvsHosts) {
			if (hostMember.config.host != null) {
				HostMemberModel hostMemberModel = _hostsMap.get(hostMember.config.host);
				if (hostMemberModel != null) {					
					// Port keys missing from _portsMap, i.e. not present in the spec's port
					// arrays, are dropped.
					for (String portKey : hostMember.uplinkPortKey) {
						DistributedVirtualPort port = _portsMap.get(portKey);							
						if (port != null) {
							hostMemberModel.uplinkPorts.add(port);
						}
					}
				}
			}
		}
	}	

	/**
	 * Names come from the switch spec and seed empty uplink entries when
	 * getDvUplinkNameToDvPortsMap is asked to add all names.
	 */
	private void initializeUplinkPolicyNames() {
		_uplinkPolicyNames = SwitchDiagramUtil.getUplinkPolicyNames(_switchDiagramSpec.dvsSpec);
	}

	/**
	 * Standalone uplink ports go first. With no uplink port groups in the spec, a fake group shows
	 * every policy uplink name with no adapters; otherwise one model is built per uplink group
	 * spec.
	 */
	private void addUplinkPortGroups(SwitchDiagramModel switchDiagramModel) {
		addStandaloneUplinkPorts(switchDiagramModel);
		
		if (ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.uplinkPortgroups)) {
			addEmptyUplinksPortgroup(switchDiagramModel);
			return;
		}
		
		for (SwitchDiagramPortgroupSpec pgData : _switchDiagramSpec.dvsSpec.uplinkPortgroups) {
			ManagedObjectReference portgroupMor = pgData.provider;
			
			// Position in the config's uplink group list, or -1 when the spec group is not listed
			// there.
			int uplinkPortgroupIndex = _uplinkGroups.indexOf(portgroupMor);
			// All uplink names are added only for a VMware switch, on the first configured uplink
			// group, when the switch has no host members, so the uplinks still show without any
			// ports.
			boolean addAllUplinkNames = 
				ManagedObjectUtil.isOfType(_switchDiagramSpec.dvsSpec.provider, VmwareDistributedVirtualSwitch.class.getSimpleName()) &&
				uplinkPortgroupIndex == 0 && ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.config.host);
			
	      // On a VMware switch, uplink ports without a connectee are kept; for other switches they
	      // are dropped.
	      boolean addDisconnectedPorts = 
	            ManagedObjectUtil.isOfType(_switchDiagramSpec.dvsSpec.provider, VmwareDistributedVirtualSwitch.class.getSimpleName());
			
			// Null when the group has no key or no ports; both later helpers accept null as empty.
			List<DistributedVirtualPort> uplinkPorts = getPortsByPortgroupKey(pgData.key);
			Map<String, List<DistributedVirtualPort>> portsMap = 
					getDvUplinkNameToDvPortsMap(uplinkPorts, addAllUplinkNames, addDisconnectedPorts);
			
			UplinkPortGroupModel uplinkPortGroupModel = new UplinkPortGroupModel();
			switchDiagramModel.uplinkPortGroups.add(uplinkPortGroupModel);
			
			uplinkPortGroupModel.title = MixedUtil.unescapeVimEntityNameSpecialChars(pgData.name);
			uplinkPortGroupModel.id = portgroupMor.getValue();
			
			uplinkPortGroupModel.portgroupValue = portgroupMor.getValue();
			
		   VlanType vlanType = SwitchDiagramUtil.getVlanType(pgData.vlan);
			String vlanSettings = getVlanSettings(pgData.vlan, vlanType);
			uplinkPortGroupModel.vlan = getVlanText(vlanType, vlanSettings);
			
	      addUplinkPorts(uplinkPortGroupModel, portsMap);
	      
	      // Port keys of this group decide which LAGs are placed here and which LAG ports belong
	      // to it.
	      Set<String> portSet = getPortKeysSet(uplinkPorts);
	      // Add only inactive lags for first uplink portgroup. Active lags are placed 
	      // in the uplink portgroups that contain their ports, although lags are from config.
	      List<String> lagKeys = getLagKeysForPorts(uplinkPorts, portSet, getLags(), uplinkPortgroupIndex == 0);
	      addLags(uplinkPortGroupModel, lagKeys, portSet);
		}
	}
  
  	/**
  	 * Adds a LagModel per key, groups the LAG's ports in this port group by host into port
  	 * channels, and adds one adapter per resolved physical NIC. Returns the number of adapters
  	 * added across all LAGs.
  	 */
  	private int addLags(UplinkPortGroupModel uplinkPortGroupModel, List<String> lagKeys, Set<String> portGroupPortKeys) {
	    int totalUplinkPortsCount = 0;
	    for (String lagKey : lagKeys) {
	       // Find Lag config for this key.
	       LacpGroupConfig lag = _lagsMap.get(lagKey);
	       if (lag == null) {
	         continue;
	       }
	       
	       // LAGs without a name are skipped, since the name forms both the title and the id.
	       if (lag.name == null) {
	         continue;
	       }
	       
	       LagModel lagModel = new LagModel();
	       uplinkPortGroupModel.childItems.add(lagModel);
	       // Also registers the id under the LAG name, so teaming relations naming the LAG link to
	       // it.
	       lagModel.id = getLagId(lag.name, uplinkPortGroupModel);
	       lagModel.key = lag.key;
	       lagModel.title = lag.name;
	       
	       int lagPortsCount = 0;
	       
	       // Mapping: hostId -> portChannelModel.
	       Map<String, PortChannelModel> portChannelsMap = new HashMap<String, PortChannelModel>();
	       // A LAG with no port keys stays in the group as a model without port channels.
	       if (ArrayUtils.isEmpty(lag.uplinkPortKey)) {
	         // No Lag ports underneath the lag.
	         continue;
	       }
	       
	       for (String portKey : lag.uplinkPortKey) {
	         // A LAG may span several uplink groups; only the ports of the current group are drawn
	         // here.
	         if (!portGroupPortKeys.contains(portKey)) {
	          // The port is not in this portGroup, skip.
	          continue;
	         }
	         
	         DistributedVirtualPort port = _portsMap.get(portKey);
	         
	         String portName = null;
	         if (port != null && port.config != null && port.config.name != null) {
	           portName = port.config.name; 
	         }
	           
	         // Find physical nic for the port.
	         String adapterName = null;
	         HostMemberModel hostMemberModel = null;
	         String hostName = null;
	         String hostId = null;
	         // Only ports connected to a host's physical NIC with a NIC key can be placed; the
	         // host must also be in _hostsMap.
	         if (port != null && port.connectee != null && port.connectee.connectedEntity != null 
	              && Objects.equals(port.connectee.connectedEntity.getType(), HostSystem.class.getSimpleName())
	              && Objects.equals(port.connectee.type, ConnecteeType.pnic.name())
	              && StringUtils.isNotEmpty(port.connectee.nicKey)) {
	           
	           ManagedObjectReference hostRef = port.connectee.connectedEntity;
	           hostId = hostRef.getValue();
	          
	            // Get ESX model by ID
	            hostMemberModel = _hostsMap.get(hostRef);
	            if (hostMemberModel != null && hostMemberModel.switchDiagramHostSpec != null) {
	                // Set adapter name.
	                adapterName = port.connectee.nicKey;
	 
	               // Set host title.
	                hostName = hostMemberModel.switchDiagramHostSpec.name;
	                
	                // Add nic connecting in _nicToUplinkPort mapping.
	                String nicId = getGeneratedNicId(port.connectee.nicKey, hostId);
	                DistributedVirtualPort uplinkPort = _nicToUplinkPort.get(nicId);
	                
	                // Records which uplink port backs this NIC on this host;
	                // buildVmKernelRelations reads it, and the last port written for a NIC id
	                // wins.
	                _nicToUplinkPort.put(nicId, port);
	            }
	         }
	         
	         // Ports whose host or NIC could not be resolved get no adapter and are not counted.
	         if (adapterName == null || hostName == null || hostId == null) {
	           continue;
	         }
	         
	         PortChannelModel portChannelModel = portChannelsMap.get(hostId);
	         if (portChannelModel == null) {
	           portChannelModel = new PortChannelModel();
	           lagModel.portChannels.add(portChannelModel);
	           portChannelModel.title = hostName;
	           portChannelModel.id = getPortChannelId(hostName, lagModel);
	           
	           portChannelsMap.put(hostId, portChannelModel);
	         }
	         
	         // Set physical nic name.
	         if (StringUtils.isNotEmpty(adapterName)) {
	           
	           PhysicalNic pNic = null;
	           Set<String> sriovDeviceIds = null;
	           
	           if (hostMemberModel != null) {
	             pNic = hostMemberModel.getPhysicalNic(adapterName);
	             sriovDeviceIds = _hostToSriovEnabledPciDeviceIds.get(hostMemberModel.switchDiagramHostSpec.provider.toString());   
	           }
	           
	           AdapterModel adapterModel = new AdapterModel();
	           // The adapter becomes an SR-IOV model only when the host has SR-IOV data and the
	           // NIC's PCI id is active in it.
	           if (sriovDeviceIds != null && pNic != null && sriovDeviceIds.contains(pNic.pci)) {
	              adapterModel = new SriovAdapterModel();
	              ((SriovAdapterModel) adapterModel).physicalFunctionId = pNic.pci;
	           }
	           
	           portChannelModel.adapters.add(adapterModel);
	           adapterModel.title = adapterName;

	           // set host Name
	           adapterModel.hostName = hostName;
	           adapterModel.id = port.key;
	           
	            // Ports with a proxy host take their status from the port, and the link shows down
	            // when the NIC or its link speed is unknown; ports without one are shown as error
	            // with the CDP button hidden.
	            if (port.proxyHost != null) {
	               setUplinkPortConnectionStatus(port, adapterModel);
	               
	               if (pNic == null || pNic.linkSpeed == null) {
	                   adapterModel.pNicLinkUp = false;
	               }
	            } else {
	                adapterModel.showCdpInfoButton = false;
	                adapterModel.portStatus = PortStatus.ERROR;
	            }
	           
	           // The LAG's status is raised to the adapter's status when that has a higher
	           // ordinal.
	           setLagConnectionStatus(lagModel, adapterModel);
	            
	           // Set logical port name.
	           if (port.config != null) {
	              // For LAG adapters the uplink name shown is the LAG name the port belongs to, or
	              // null if the port name is not mapped.
	              adapterModel.uplinkName = _uplinkNameToLagNameMap.get(port.config.name);
	           }
	           
	           if (hostMemberModel != null && hostMemberModel.switchDiagramHostSpec.provider != null) {
	             // set host ID
	             adapterModel.hostValue = hostMemberModel.switchDiagramHostSpec.provider.getValue();
	           }
	           
	           lagPortsCount++;
	         }
	       }
	       
	       totalUplinkPortsCount += lagPortsCount;
	       
	       // Adapters are sorted within each port channel once every port of the LAG has been
	       // placed.
	       if (!lagModel.portChannels.isEmpty()) {
	         for (PortChannelModel portChannelModel : lagModel.portChannels) {
               sortPhysicalAdapters(portChannelModel.adapters);
	         }
	       }
	    }
	    
	    return totalUplinkPortsCount;
	}
  
   /**
    * E.g. host "esx1" under LAG id "lag_L1g1" gives "portChannel_esx1lag_L1g1".
    */
   private String getPortChannelId(String hostName, LagModel parent) {
     String portChannelId = PORT_CHANNEL_PREFIX + hostName + parent.id;
     return portChannelId;
   }
  
   /**
    * E.g. LAG "L1" in group "g1" gives "lag_L1g1". The id is appended to the same _uplinkIds list
    * used for uplinks, keyed by LAG name.
    */
   private String getLagId(String lagName, UplinkPortGroupModel uplinkPortGroupModel) {
     String lagId = LAG_PREFIX + lagName + uplinkPortGroupModel.id;
    
     List<String> lagIds = _uplinkIds.get(lagName);
     if (lagIds == null) {
       lagIds = new ArrayList<String>();
       _uplinkIds.put(lagName, lagIds);
     }
     lagIds.add(lagId);

     return lagId;
   }
  
    /**
     * Returns keys of LAGs with at least one port key in the given set, in config order. LAGs
     * without port keys are added only when includeEmptyLags is true, which the caller sets for
     * the first configured uplink group only.
     */
    private List<String> getLagKeysForPorts(List<DistributedVirtualPort> uplinkPorts, Set<String> uplinkPortKeysSet,
            LacpGroupConfig[] lags, boolean includeEmptyLags) {
        List<String> lagKeys = new ArrayList<>();
        if (ArrayUtils.isEmpty(lags)) {
            return lagKeys;
        }
        for (LacpGroupConfig lag : lags) {
            if (lag == null) {
                continue;
            }

            // A LAG that has ports, none of which are in this group, is not added, even with
            // includeEmptyLags set.
            if (!ArrayUtils.isEmpty(lag.uplinkPortKey)) {
                for (String portKey : lag.uplinkPortKey) {
                    if (uplinkPortKeysSet.contains(portKey) && StringUtils.isNotEmpty(lag.key)) {
                        // One match is enough; break keeps each LAG key from being added more than
                        // once.
                        lagKeys.add(lag.key);
                        break;
                    }
                }
                continue;
            }
            if (includeEmptyLags) {
                lagKeys.add(lag.key);
            }
        }
        return lagKeys;
    }
	
	/**
	 * Returns null when the switch config is not a VMware ConfigInfo; getLagKeysForPorts treats
	 * null as no LAGs.
	 */
	public LacpGroupConfig[] getLags() {
		LacpGroupConfig[] lacpGroupConfig = null;
		if (_switchDiagramSpec.dvsSpec.config instanceof ConfigInfo) {
			ConfigInfo vmwConfigInfo = (ConfigInfo) _switchDiagramSpec.dvsSpec.config;
			lacpGroupConfig = vmwConfigInfo.lacpGroupConfig;
		}
		return lacpGroupConfig;
	}

	/**
	 * Placeholder group, marked fake, that shows every policy uplink name with no adapters when
	 * the spec has no uplink port groups.
	 */
	private void addEmptyUplinksPortgroup(SwitchDiagramModel switchDiagramModel) {
		UplinkPortGroupModel uplinkPortGroupModel = new UplinkPortGroupModel();
		uplinkPortGroupModel.title = NetworkStringUtil.getString("SwitchDiagram.uplinksPortgroupTitle");
		switchDiagramModel.uplinkPortGroups.add(uplinkPortGroupModel);
		
		uplinkPortGroupModel.id = EMPTY_UPLINK_GROUP_ID;
		uplinkPortGroupModel.isFake = true;
		
		// With no ports and all names requested, each uplink name maps to an empty list.
		Map<String, List<DistributedVirtualPort>> portsMap = getDvUplinkNameToDvPortsMap(null, true, false);
		addUplinkPorts(uplinkPortGroupModel, portsMap);
	}

	/**
	 * Collects uplink ports of all known hosts that have no port group key into one fake group.
	 * Returns the number of adapters added, or 0 when there are no such ports.
	 */
	private int addStandaloneUplinkPorts(SwitchDiagramModel switchDiagramModel) {
		int totalPortAdaptersCount = 0;
		
		List<DistributedVirtualPort> standaloneUplinkPorts = new ArrayList<DistributedVirtualPort>();
		
		for (Entry<ManagedObjectReference, HostMemberModel> hostMapEntry : _hostsMap.entrySet()) {
			HostMemberModel hostMemberModel = hostMapEntry.getValue();
			if(!hostMemberModel.uplinkPorts.isEmpty()) {
				for (DistributedVirtualPort port : hostMemberModel.uplinkPorts) {
					if (StringUtils.isEmpty(port.portgroupKey)) {
						standaloneUplinkPorts.add(port);
					}
				}
			}
		}
		
		if (!standaloneUplinkPorts.isEmpty()) {
			UplinkPortGroupModel uplinkPortGroupModel = new UplinkPortGroupModel();
			uplinkPortGroupModel.title = NetworkStringUtil.getString("SwitchDiagram.uplinkPortsGroup");
			switchDiagramModel.uplinkPortGroups.add(uplinkPortGroupModel);
			
			uplinkPortGroupModel.id = UPLINKPG_STANDALONE_ID;
			uplinkPortGroupModel.isFake = true;
			
			// All uplink names are pre-seeded only for a VMware switch whose config lists no
			// uplink groups.
			boolean addAllUplinkNames = 
               ManagedObjectUtil.isOfType(_switchDiagramSpec.dvsSpec.provider, VmwareDistributedVirtualSwitch.class.getSimpleName()) 
		               && _uplinkGroups.isEmpty();
			
	      boolean addDisconnectedPorts = 
	          ManagedObjectUtil.isOfType(_switchDiagramSpec.dvsSpec.provider, VmwareDistributedVirtualSwitch.class.getSimpleName());
	         
			Map<String, List<DistributedVirtualPort>> portsMap = 
               getDvUplinkNameToDvPortsMap(standaloneUplinkPorts, addAllUplinkNames, addDisconnectedPorts);
			
			int portAdaptersCount = addUplinkPorts(uplinkPortGroupModel, portsMap);
			totalPortAdaptersCount += portAdaptersCount;
		}
		return totalPortAdaptersCount;
	}

	/**
	 * Adds one UplinkPortModel per uplink name and, under it, an adapter per port connected to a
	 * known host's physical NIC. Returns how many adapters were added.
	 */
	private int addUplinkPorts(UplinkPortGroupModel parent, Map<String, List<DistributedVirtualPort>> portsMap) {
		int totalPortAdaptersCount = 0;
		
		if (portsMap != null) {
			String[] uplinkNames = portsMap.keySet().toArray(new String[0]);
			// Plain string sort, so "Uplink 10" comes before "Uplink 2".
			Arrays.sort(uplinkNames);
			for(String uplinkName : uplinkNames) {
				
				UplinkPortModel uplinkPortModel = new UplinkPortModel();				
				parent.childItems.add(uplinkPortModel);
				
				// Also registers the id under the uplink name, which buildTeamingRelations uses.
				uplinkPortModel.id = getUplinkId(uplinkName, parent);
				uplinkPortModel.title = uplinkName;
				
				List<DistributedVirtualPort> uplinkAdapters = portsMap.get(uplinkName);
				
				int portAdaptersCount = 0;
				
				for (DistributedVirtualPort port : uplinkAdapters) {
				   // LAG member ports are normally removed already by getDvUplinkNameToDvPortsMap;
				   // this check also covers any map passed in that still holds them.
				   if (_lagPortKeys.contains(port.key)) {
				     // This port is associated with Lag, skip it.
				     continue;
				   }

				   String adapterName = "";
				    HostMemberModel hostSpecWrapper = null;
				    
                    String hostName = "";
                    boolean forceErrorState = false;
                    
                    // Only a port connected to a host physical NIC that has a NIC key and a host
                    // in _hostsMap yields an adapter name.
                    if (port.connectee != null
                            && port.connectee.connectedEntity != null
                            && Objects.equals(port.connectee.connectedEntity.getType(), HostSystem.class.getSimpleName())
                            && Objects.equals(port.connectee.type, ConnecteeType.pnic.name())) {
                        if (StringUtils.isNotEmpty(port.connectee.nicKey)) {
                            // Physical nic is visible 
                            String hostId = port.connectee.connectedEntity.getValue();

                            // Get ESX model by ID
                            hostSpecWrapper = _hostsMap.get(port.connectee.connectedEntity);
                            if (hostSpecWrapper != null && hostSpecWrapper.switchDiagramHostSpec != null) {
                                // Set adapter name.
                                adapterName = port.connectee.nicKey;

                                // Set host title.
                                hostName = hostSpecWrapper.switchDiagramHostSpec.name;

                                // Add nic connecting in _nicToUplinkPort mapping.
                                String nicId = getGeneratedNicId(port.connectee.nicKey, hostId);
                                DistributedVirtualPort uplinkPort =  _nicToUplinkPort.get(nicId);
                                
                                // Remembers the uplink port behind this host NIC for
                                // buildVmKernelRelations; a later port with the same NIC id
                                // overwrites it.
                                _nicToUplinkPort.put(nicId, port);
                                
                            }
                        }
                    }
					   
		            // Ports without a resolved adapter add nothing, so an uplink model may end up
		            // with no adapters.
		            if (StringUtils.isNotEmpty(adapterName)) {
		               AdapterModel adapterModel = new AdapterModel();
		               PhysicalNic pNic = null;
		               if (hostSpecWrapper != null) {
		                 pNic = hostSpecWrapper.getPhysicalNic(adapterName);
		                 // The SR-IOV check and host value need the host provider; without it a
		                 // plain adapter is added with no host value.
		                 if (hostSpecWrapper.switchDiagramHostSpec.provider != null) {
		                     if (pNic != null && pNic.pci != null) {
		                       
		                         Set<String> sriovDeviceIds = _hostToSriovEnabledPciDeviceIds.get(hostSpecWrapper.switchDiagramHostSpec.provider.toString());
		                         if (sriovDeviceIds != null && sriovDeviceIds.contains(pNic.pci)) {
		                           adapterModel = new SriovAdapterModel();
		                           ((SriovAdapterModel) adapterModel).physicalFunctionId = pNic.pci;
		                         }
		                     }
		                     adapterModel.hostValue = hostSpecWrapper.switchDiagramHostSpec.provider.getValue();
		                 }
		               }
		                
		               uplinkPortModel.adapters.add(adapterModel);
		               adapterModel.hostName = hostName;
		               adapterModel.title = adapterName;
		               adapterModel.id = port.key;
		                
		                // Ports with a proxy host take their status from the port; others are
		                // shown as error with the CDP button hidden.
		                if (port.proxyHost != null && !forceErrorState) {
		                    setUplinkPortConnectionStatus(port, adapterModel);
		                    
		                    if (pNic == null || pNic.linkSpeed == null) {
		                        adapterModel.pNicLinkUp = false;
		                    }
		                } else {
		                    adapterModel.showCdpInfoButton = false;
		                    adapterModel.portStatus = PortStatus.ERROR;
		                }
		                
		                // The uplink model takes on its worst adapter status by ordinal.
		                setUplinkConnectionStatus(uplinkPortModel, adapterModel);
		                
		                // Set logical port name.
		                if (port.config != null) {
		                    adapterModel.uplinkName = port.config.name;
		                }
		                
		                // Looked up by the port's proxy host; on an NSX-T enabled proxy switch,
		                // the adapter id is recorded if this uplink name is NSX-used.
		                HostMemberModel hostMemberModel = _hostsMap.get(port.proxyHost);
		                if (hostMemberModel != null) {
		                    if (hostMemberModel.hostProxySwitch != null
		                            && Boolean.TRUE.equals(hostMemberModel.hostProxySwitch.nsxtEnabled)) {
		                        addNsxUsedUplinkPort(adapterModel.id, uplinkName, hostMemberModel);
		                    }
		                }
		                
		                portAdaptersCount++;
		            }
					   
				}
				
				totalPortAdaptersCount += portAdaptersCount;
				// Adapters are sorted by vmnic device, then by host name.
				sortPhysicalAdapters(uplinkPortModel.adapters);
			}
		}
		
		return totalPortAdaptersCount;
	}
	
	/**
	 * E.g. NIC key "vmnic0" on host "host-12" gives "vmnic0:host-12". buildVmKernelRelations
	 * builds the same key from the NIC device name, so a match needs key and device to be equal.
	 */
	private String getGeneratedNicId(String nicKey, String hostId) {
	   String nicId = nicKey + ":" + hostId;
	   return nicId;
	}
	
	/**
	 * Status only rises: the adapter's status replaces the uplink's when its ordinal is higher. An
	 * uplink already at NA keeps NA.
	 */
	private void setUplinkConnectionStatus(UplinkPortModel uplinkPortModel, AdapterModel adapterModel) {
		if (adapterModel.portStatus.ordinal() > uplinkPortModel.portStatus.ordinal() &&
			 uplinkPortModel.portStatus != PortStatus.NA) {
			uplinkPortModel.portStatus = adapterModel.portStatus; 
		}
	}

	/**
	 * Maps uplink name to its ports, in input order. All policy names can be pre-seeded with empty
	 * lists, so uplinks without ports still get models.
	 */
	private Map<String, List<DistributedVirtualPort>> getDvUplinkNameToDvPortsMap(List<DistributedVirtualPort> uplinkPorts, boolean addAllUplinkNames, boolean addDisconnectedPorts) {
		Map<String, List<DistributedVirtualPort> > result = new HashMap<String, List<DistributedVirtualPort>>();
		
		if (addAllUplinkNames && _uplinkPolicyNames != null) {
			for (String uplinkName : _uplinkPolicyNames) {
				result.put(uplinkName, new ArrayList<DistributedVirtualPort>());
			}
		}
		
		if (CollectionUtils.isNotEmpty(uplinkPorts)) {
		  for (DistributedVirtualPort port : uplinkPorts) {
           // Unnamed ports are skipped, since the name is the map key.
           if (port.config == null || StringUtils.isEmpty(port.config.name)) {
              continue;
           }
           
		     if (_lagPortKeys.contains(port.key)) {
		       // This port is within LAG.
		       continue;
          } 
           
          // When disconnected ports are not wanted, ports with no connectee are dropped.
          if (!(addDisconnectedPorts || port.connectee != null)) {
             continue;
          }
            
          List<DistributedVirtualPort> uplinkAdapters = result.get(port.config.name);
          if (uplinkAdapters == null) {
            uplinkAdapters = new ArrayList<DistributedVirtualPort>();
            result.put(port.config.name, uplinkAdapters);
          }

          uplinkAdapters.add(port);
       }
		}
		
		return result;
	}

	/**
	 * One PortGroupModel per port group spec, holding its VLAN text, VMkernel adapters and VM
	 * count.
	 */
	private void addDvPortgroups(SwitchDiagramModel switchDiagramModel, boolean filterPerVms) {
		if (ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.portgroups)) {
			return;
		}
		
		for (SwitchDiagramPortgroupSpec pgData : _switchDiagramSpec.dvsSpec.portgroups) {
		   // The VLAN type decides how the spec's VLAN is cast in getVlanSettings.
		   VlanType vlanType = SwitchDiagramUtil.getVlanType(pgData.vlan);
			String vlanSettings = getVlanSettings(pgData.vlan, vlanType);
			List<DistributedVirtualPort> ports = getPortsByPortgroupKey(pgData.key);
			
			PortGroupModel portGroupModel = new PortGroupModel();			
			switchDiagramModel.portGroups.add(portGroupModel);
			
			portGroupModel.title = MixedUtil.unescapeVimEntityNameSpecialChars(pgData.name);
			portGroupModel.id = pgData.provider.getValue();
			portGroupModel.vlan = getVlanText(vlanType, vlanSettings);
			
			portGroupModel.portgroupKey = pgData.key;
			portGroupModel.isNsxPortgroup = pgData.isNsxPortgroup;
			
			if (pgData.provider != null) {
				portGroupModel.portgroupValue = pgData.provider.getValue();
			}			
			
			addHostDvPorts(portGroupModel, ports);
			
			// The spec count is used unless filtering per VM and it is zero; then VMs in the spec
			// are counted by their NIC backing's port group key.
			if (!filterPerVms || pgData.vmsCount != 0) {
				portGroupModel.virtualMachinesCount = pgData.vmsCount;
			} else {
				// the model should calculate VMs count per spec vms data.
				portGroupModel.virtualMachinesCount = getVmsCount(pgData.key, _switchDiagramSpec.dvsSpec.vms);
			}
		}
	}

	/**
	 * Added only when the switch config reports at least one standalone port.
	 */
	private void addStandaloneDvPorts(SwitchDiagramModel switchDiagramModel) {
		if (_switchDiagramSpec.dvsSpec.config == null ||
			 _switchDiagramSpec.dvsSpec.config.numStandalonePorts <= 0) {
			return;
		}
		
		// Ports with a null port group key were stored under the null key by addPortsToPortsMap;
		// HashMap allows it.
		List<DistributedVirtualPort> standalonePorts = _portgroupPortsMap.get(null);
		
		PortGroupModel portGroupModel = new PortGroupModel();			
		switchDiagramModel.portGroups.add(portGroupModel);
		
		portGroupModel.title = NetworkStringUtil.getString("SwitchDiagram.standalonePorts");
		portGroupModel.id = "dvpg-standalone";
		portGroupModel.isFakeGroup = true;
		
		addHostDvPorts(portGroupModel, standalonePorts);
		
		int standaloneVmsCount = 0;
		
		// Negative or zero counts are shown as 0.
		if (_switchDiagramSpec.dvsSpec.standaloneVmsCount > 0) {
			standaloneVmsCount = _switchDiagramSpec.dvsSpec.standaloneVmsCount;
		}
		
		portGroupModel.virtualMachinesCount = standaloneVmsCount;
	}

	/**
	 * Adds one PortModel per port that is connected to a VMkernel NIC on a host in _hostsMap with
	 * a known NIC key. The list is sorted even when no port is added.
	 */
	private void addHostDvPorts(PortGroupModel portGroupModel, List<DistributedVirtualPort> ports) {
		if (CollectionUtils.isNotEmpty(ports)) {
			for(DistributedVirtualPort port: ports) {
				if (port != null &&
					 port.connectee != null && 
					 Objects.equals(port.connectee.type, ConnecteeType.hostVmkVnic.name()) &&
					 Objects.equals(port.connectee.connectedEntity.getType(), HostSystem.class.getSimpleName())) {

					ManagedObjectReference host = port.connectee.connectedEntity;
					HostMemberModel hostMemberModel = _hostsMap.get(host);
					// The NIC key resolves to the host's virtual NIC; ports whose NIC cannot be
					// found are left out.
					if (hostMemberModel != null && StringUtils.isNotEmpty(port.connectee.nicKey)) {
						VirtualNic vnic = hostMemberModel.getVirtualNicForKey(port.connectee.nicKey);
						
						if (vnic != null) {
							String name = vnic.device;
							String ip = SwitchDiagramUtil.getIpInfo(vnic, false);
							if (StringUtils.isNotEmpty(ip)) {
								name = String.format("%s : %s", name, ip);
							}
							
							PortModel portModel = new PortModel();
							portModel.title = name;
							portModel.id = port.key;
							portModel.portStatus = getPortConnectionStatus(port);
							portModel.portConnecteeType = ConnecteeType.hostVmkVnic;
							
							if (host != null) {
								portModel.hostValue = host.getValue();
							}
							
							portModel.vmkDevice = vnic.device;
	
							portGroupModel.vmkernelAdapters.add(portModel);
						}
					}
				}
			}
		}
		
		sortVmkernelAdapters(portGroupModel.vmkernelAdapters);
	}	

	/**
	 * Counts distinct VMs with at least one ethernet card backed by a port of the given port
	 * group.
	 */
	private int getVmsCount(String portGroupKey, SwitchDiagramVmSpec[] vmSpecs) {
		Set<ManagedObjectReference> vmsSet = new HashSet<ManagedObjectReference>(); 
		
		if (!ArrayUtils.isEmpty(vmSpecs)) {			
			for(SwitchDiagramVmSpec vmSpec : vmSpecs) {
				for (VirtualDevice device : vmSpec.devices) {
					if (device instanceof VirtualEthernetCard
							&& device.backing instanceof DistributedVirtualPortBackingInfo) {
						DistributedVirtualPortBackingInfo dvPortGroupBacking = (DistributedVirtualPortBackingInfo) device.backing;					
						if (Objects.equals(dvPortGroupBacking.port.portgroupKey, portGroupKey)) {
							// A set, so a VM with two NICs on the same port group counts once.
							vmsSet.add(vmSpec.provider);
						}
					}
				}
			}
		}
		
		return vmsSet.size();
	}
	
	/**
	 * Orders by vmk device through NetworkUtil, then by title, with null titles first.
	 */
	private void sortVmkernelAdapters(List<PortModel> vmkNics) {
		Collections.sort(vmkNics, new Comparator<PortModel>() {
			@Override
			public int compare(PortModel vmk1, PortModel vmk2) {
				int vmkernelsComparison = NetworkUtil.compareNicDevices(vmk1.vmkDevice, vmk2.vmkDevice, "vmk");
				if (vmkernelsComparison != 0) {
					return vmkernelsComparison;
				}
				
				return compareNullableStrings(vmk1.title, vmk2.title);
			}
		});
	}

	/**
	 * Orders by vmnic device name in the title, then by host name, with null host names first.
	 */
	private void sortPhysicalAdapters(List<AdapterModel> physicalNics) {
		Collections.sort(physicalNics, new Comparator<AdapterModel>() {
			@Override
			public int compare(AdapterModel adapter1, AdapterModel adapter2) {
				int vmnicComparison = NetworkUtil.compareNicDevices(adapter1.title, adapter2.title, "vmnic");
				if (vmnicComparison != 0) {
					return vmnicComparison;
				}
				
				return compareNullableStrings(adapter1.hostName, adapter2.hostName);
			}
		});
	}
	
	/**
	 * Null sorts before any string; two nulls are equal.
	 */
	private int compareNullableStrings(String str1, String str2) {
		
		if (str1 == null && str2 == null) {	// both are null
			return 0;
		}
		
		// 1 is null pointer
		if (str1 == null) {			
			return -1;
		}

		// 2 is null pointer
		if (str2 == null) {			
			return 1;
		}
		
		// none are null
		return str1.compareTo(str2);
	}

	/**
	 * Order follows the config, which makes index 0 the first uplink group.
	 */
	private void initializeUplinkPortGroupsSet() {
		if (!ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.config.uplinkPortgroup)) {
			for (ManagedObjectReference uplinkPortgroup : _switchDiagramSpec.dvsSpec.config.uplinkPortgroup) {
				_uplinkGroups.add(uplinkPortgroup);
			}
		}
	}

	/**
	 * Both arrays go into the same maps; a key present in both keeps the uplink port in _portsMap
	 * but appears twice in its port group list.
	 */
	private void initializePortsMap() {
		addPortsToPortsMap(_switchDiagramSpec.nonUplinkPorts);
		addPortsToPortsMap(_switchDiagramSpec.uplinkPorts);
	}

	private void addPortsToPortsMap(DistributedVirtualPort[] ports) {
		if (!ArrayUtils.isEmpty(ports)) {
			for (DistributedVirtualPort distributedVirtualPort : ports) {
				if (distributedVirtualPort == null) {
					continue;
				}
				
				// Ports with an empty key cannot be looked up by key but are still listed under
				// their port group.
				if (StringUtils.isNotEmpty(distributedVirtualPort.key)) {
					_portsMap.put(distributedVirtualPort.key, distributedVirtualPort);
				}
				
				// A null port group key groups standalone ports under the null key.
				List<DistributedVirtualPort> portgroupPorts = _portgroupPortsMap.get(distributedVirtualPort.portgroupKey);
				if (portgroupPorts == null) {
					portgroupPorts = new ArrayList<DistributedVirtualPort>();
					_portgroupPortsMap.put(distributedVirtualPort.portgroupKey, portgroupPorts);
				}
				
				portgroupPorts.add(distributedVirtualPort);
			}
		}
	}
	
	/**
	 * Returns null for a null key, so port group specs without a key do not pick up the standalone
	 * ports stored under the null key.
	 */
	private List<DistributedVirtualPort> getPortsByPortgroupKey(String portgroupKey) {
		if (portgroupKey == null) {
			return null;
		}
		
		return _portgroupPortsMap.get(portgroupKey);
	}

	/**
	 * Builds the setting text for the VLAN type; it stays empty for NA, or for PVLAN when no map
	 * entry matches.
	 */
	private String getVlanSettings(VlanSpec vlan, VlanType vlanType) {
		String result = "";
      switch (vlanType) {
         case PVLAN:
          PvlanSpec pvlanSpec = (PvlanSpec) vlan;
          // Looked up by the port group's PVLAN id in the map keyed by secondary VLAN id.
          PvlanMapEntry pvlanEntry = _pvlanMap.get(pvlanSpec.pvlanId);
          if (pvlanEntry != null) {
            result = NetworkStringUtil.getString("SwitchDiagram.vlanSettingsFormat",
                SwitchDiagramUtil.getPvlanPortType(pvlanEntry.pvlanType),
                Integer.toString(pvlanEntry.primaryVlanId),
                Integer.toString(pvlanEntry.secondaryVlanId)
                );
          }
          break;
         case VLAN_TRUNKING:
            TrunkVlanSpec tspec = (TrunkVlanSpec) vlan;
            if (tspec != null && tspec.vlanId != null) {
              String vlanRange = ""; 
              boolean isFirstRangeSet = false;
              // Ranges are joined by ", "; a single-value range prints one number, e.g. ranges
              // 0–10 and 20–20 give "0-10, 20".
              for (NumericRange range : tspec.vlanId ) {
                  if (isFirstRangeSet) {
                    vlanRange += ", "; 
                  } else {
                    isFirstRangeSet = true;
                  }
                  if (range.start != range.end) {
                    vlanRange += range.start + "-" + range.end;
                  } else {
                    vlanRange += range.start;
                  }
              }
              result = vlanRange;
            }
            break;
         case VLAN:
          VlanIdSpec vspec = (VlanIdSpec) vlan;
          result = Integer.toString(vspec.vlanId);
          break;
         case NA:
         default:
            break;
      }
      return result;
	}
	
	/**
	 * E.g. "Uplink 1" in group "g1" gives "uplink_Uplink 1g1". Every id is appended to the list
	 * for that uplink name, so one name can map to ids in several groups.
	 */
	private String getUplinkId(String uplinkName, UplinkPortGroupModel uplinkPortGroupModel) {
		String uplinkId = UPLINK_PORT_PREFIX + uplinkName + uplinkPortGroupModel.id;
		
		List<String> uplinkIds = _uplinkIds.get(uplinkName);
		if (uplinkIds == null) {
			uplinkIds = new ArrayList<String>();
			_uplinkIds.put(uplinkName, uplinkIds);
		}
		uplinkIds.add(uplinkId);

		return uplinkId;
	}
	
	/**
	 * A null status leaves the adapter's existing status unchanged.
	 */
	private void setUplinkPortConnectionStatus(DistributedVirtualPort port, AdapterModel adapterModel) {
		PortStatus status = getPortConnectionStatus(port);
		if (status != null) {
			adapterModel.portStatus = status;
		}
	}
	
   /**
    * Same escalation as for uplinks: a higher-ordinal adapter status replaces the LAG status
    * unless the LAG is NA.
    */
   private void setLagConnectionStatus(LagModel lagModel, AdapterModel adapterModel) {
     if (adapterModel.portStatus.ordinal() > lagModel.portStatus.ordinal() &&
          lagModel.portStatus != PortStatus.NA) {
         lagModel.portStatus = adapterModel.portStatus; 
     }
   }
	
	/**
	 * Null ports and empty keys are skipped.
	 */
	private Set<String> getPortKeysSet(List<DistributedVirtualPort> ports) {
	  Set<String> portKeys = new HashSet<String>();
	  if (CollectionUtils.isNotEmpty(ports)) {
	    for (DistributedVirtualPort port : ports) {
	      if (port == null || StringUtils.isEmpty(port.key)) {
	        continue;
	      }
	      portKeys.add(port.key);
	    }
	  }
	  return portKeys;
	}
	
	/**
	 * Gives the type text, a space, then the settings, or the localized "na" when the settings are
	 * empty; NA type or empty type text gives "".
	 */
	private String getVlanText (VlanType vlanType, String vlanSettings) {
      String vlanText = "";
      if (vlanType != VlanType.NA) {
         vlanText = SwitchDiagramUtil.getVlanString(vlanType);         
         if (StringUtils.isNotEmpty(vlanText)) {
            vlanText = vlanText + " " + (StringUtils.isEmpty(vlanSettings) ? NetworkStringUtil.getString("na") : vlanSettings);
         }
      }
      return vlanText;
	}
	
	/**
	 * Links each port group to every uplink or LAG model named in its active uplink order, using
	 * ids collected in _uplinkIds. A port group without active uplinks that is NSX gets links to
	 * all NSX-used adapters.
	 */
	private void buildTeamingRelations(SwitchDiagramModel switchDiagramModel) {
		if (ArrayUtils.isEmpty(_switchDiagramSpec.dvsSpec.portgroups)) {
			return;
		}
		
		for (SwitchDiagramPortgroupSpec switchDiagramPortgroupSpec : _switchDiagramSpec.dvsSpec.portgroups) {
			if (switchDiagramPortgroupSpec == null) {
				continue;
			}
			if ((switchDiagramPortgroupSpec.uplinkPortOrder != null) 
					&& (!ArrayUtils.isEmpty(switchDiagramPortgroupSpec.uplinkPortOrder.activeUplinkPort))) {
				String[] activeUplinks = switchDiagramPortgroupSpec.uplinkPortOrder.activeUplinkPort;
				for (String portName : activeUplinks) {
					// Names with no models (never built, or built in no group) are skipped.
					List<String> uplinkIds = _uplinkIds.get(portName);
					if (uplinkIds == null || uplinkIds.isEmpty()) {
						continue;
					}
					
					for (String uplinkId : uplinkIds) {
						switchDiagramModel.relations.add(new GraphRelation(switchDiagramPortgroupSpec.provider.getValue(), uplinkId));
					}
				}
			} else if (switchDiagramPortgroupSpec.isNsxPortgroup) {
				for (String nsxUplinkPortId : _nsxUsedUplinkPortKeys) {
					switchDiagramModel.relations.add(new GraphRelation(switchDiagramPortgroupSpec.provider.getValue(), nsxUplinkPortId));
				}
			}
		}
	}
	
	/**
	 * For each host proxy switch NIC, finds the uplink port recorded for it while models were
	 * built, then links each VMkernel NIC's port to that uplink when the NIC's teaming lists it as
	 * active, or when NSX-T marks the uplink as used.
	 */
	private void buildVmKernelRelations(SwitchDiagramModel switchDiagramModel) {
		for (Entry<ManagedObjectReference, HostMemberModel> hostsMapEntry : _hostsMap.entrySet()) {
			HostMemberModel hostMemberModel = hostsMapEntry.getValue();
			
			if (hostMemberModel.hostProxySwitch == null) {
				continue;
			}
			
			if (ArrayUtils.isEmpty(hostMemberModel.hostProxySwitch.pnic)) {
				continue;
			}
			
			for (String pnicKey : hostMemberModel.hostProxySwitch.pnic) {
				PhysicalNic pnic = hostMemberModel.getPhysicalNicForProxySwitchPnicKey(pnicKey);
				if (pnic == null) {
					continue;
				}
				
				// Same "device:hostId" key that addUplinkPorts and addLags wrote into
				// _nicToUplinkPort.
				String pNicGeneratedKey = getGeneratedNicId(pnic.device, hostMemberModel.switchDiagramHostSpec.provider.getValue());
				DistributedVirtualPort uplinkPort = _nicToUplinkPort.get(pNicGeneratedKey);
				if (uplinkPort == null || StringUtils.isEmpty(uplinkPort.key)) {
					continue;
				}
				
				// Only virtual NICs bound to a distributed port key can be linked.
				for (Entry<String, VirtualNic> virtualNicEntry : hostMemberModel.getVirtualNicsMap().entrySet()) {
					VirtualNic virtualNic = virtualNicEntry.getValue();
					
					if (virtualNic.spec == null ||
						 virtualNic.spec.distributedVirtualPort == null ||
						 StringUtils.isEmpty(virtualNic.spec.distributedVirtualPort.portKey)) {
						continue;
					}
					
					DistributedVirtualPort port = _portsMap.get(virtualNic.spec.distributedVirtualPort.portKey);
					
					
					// Teaming first; the NSX check is used only when the teaming policy does not
					// name this uplink.
					if (checkActiveUplinkToPortMapping(port, uplinkPort)) {
						switchDiagramModel.relations.add(new GraphRelation(virtualNic.spec.distributedVirtualPort.portKey, uplinkPort.key));
					} else if (Boolean.TRUE.equals(hostMemberModel.hostProxySwitch.nsxtEnabled)) {
						createRelationForNsxPort(hostMemberModel.hostProxySwitch.nsxUsedUplinkPort, virtualNic, uplinkPort, switchDiagramModel);
					}
				}
			}
		}
	}
	
	/**
	 * True when the port's VMware teaming policy lists the uplink as active. For a LAG member port
	 * the active list is compared with the LAG name, otherwise with the uplink port's own name.
	 */
	private boolean checkActiveUplinkToPortMapping(DistributedVirtualPort dvPort, DistributedVirtualPort uplinkPort) {
		if (dvPort == null || uplinkPort == null) {
			return false;
		}
		
		boolean portsRelationExists = false; 
		// Ports without VMware port settings or without active uplinks never match.
		if (dvPort.config == null || !(dvPort.config.setting instanceof VmwarePortConfigPolicy)) {
			return portsRelationExists;
		}
		
		VmwarePortConfigPolicy policy = (VmwarePortConfigPolicy) dvPort.config.setting;
		if (policy.uplinkTeamingPolicy == null || 
				policy.uplinkTeamingPolicy.uplinkPortOrder == null ||
				ArrayUtils.isEmpty(policy.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort)) {
			return portsRelationExists;
		}
		
		String[] activePorts = policy.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort;
		if (uplinkPort.config != null &&  StringUtils.isNotEmpty(uplinkPort.config.name)) {
			for (String activePort : activePorts) {
			   
              if (StringUtils.isNotEmpty(uplinkPort.key) && _lagPortKeys.contains(uplinkPort.key)) {
                if (Objects.equals(activePort, _uplinkNameToLagNameMap.get(uplinkPort.config.name))) {
                    portsRelationExists = true;
                    break;
                  }
                } else {
                if (Objects.equals(activePort, uplinkPort.config.name)) {
                  portsRelationExists = true;
                  break;
                }
              }
			}
		}
		
		return portsRelationExists;
	}
	
	/**
	 * Adds a relation when the uplink port's name is among the proxy switch's NSX-used uplinks;
	 * break stops after the first match.
	 */
	private void createRelationForNsxPort(String[] nsxUsedUplinkPort, VirtualNic virtualNic, DistributedVirtualPort uplinkPort, SwitchDiagramModel switchDiagramModel) {
		if (nsxUsedUplinkPort != null) {
			for (String nsxUplinkName : nsxUsedUplinkPort) {
				if (uplinkPort.config != null && uplinkPort.config.name != null && uplinkPort.config.name.equals(nsxUplinkName)) {
					switchDiagramModel.relations.add(new GraphRelation(virtualNic.spec.distributedVirtualPort.portKey, uplinkPort.key));
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the adapter id when the uplink name is NSX-used on this host; buildTeamingRelations
	 * links NSX port groups to these ids.
	 */
	private void addNsxUsedUplinkPort(String adapterModelId, String uplinkName, HostMemberModel hostMemberModel) {
		String[] nsxtUsedUplinks = hostMemberModel.hostProxySwitch.nsxUsedUplinkPort;
		if (nsxtUsedUplinks != null) {
			for (String nsxUplink : nsxtUsedUplinks) {
				if (uplinkName.equals(nsxUplink)) {
					_nsxUsedUplinkPortKeys.add(adapterModelId);
					break;
				}
			}
		}
	}
	
}
