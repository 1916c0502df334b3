/*
 * Serves switch diagram data with two endpoints. "/model" turns the posted SwitchDiagramFilter
 * into a filter spec, queries the "switchDiagramSpec" property of the target object with it, and
 * hands the returned spec to a builder from the factory to produce the diagram model. "/batchvms"
 * queries the "portgroupVmsOnDemandDiagramSpec" property of a distributed switch for the VMs of
 * chosen portgroups. It then finds the hosts of VMs that carry SR-IOV cards and gathers those
 * hosts' names, physical NICs and uplink ports to work out which NICs are not in use as uplinks.
 * The spec and those NIC candidates feed a portgroup VMs builder, whose output is regrouped by
 * portgroup key. Both endpoints build their query parameter through createSwitchDiagramFilterSpec,
 * which turns id strings into references on the switch's server.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramBuilder;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramBuilderFactory;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SwitchDiagramBatchVmsSpec;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SwitchDiagramFilter;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SwitchDiagramModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VirtualMachineSectionsModel;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramFilterSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(SwitchDiagramController.REQUEST_MAPPING)
public class SwitchDiagramController {
	
	private static final String SWITCH_DIAGRAM_SPEC_PROPERTY = "switchDiagramSpec";

        private static final String SWITCH_DIAGRAM_SPEC_PORTGROUP_VM_ON_DEMAND_PROPERTY = "portgroupVmsOnDemandDiagramSpec";

	private final ObjectReferenceService _objectReferenceService;
	private final QueryExecutor _queryExecutor;     
	private final QuerySpecBuilder _querySpecBuilder;
	private final SwitchDiagramBuilderFactory _switchDiagramBuilderFactory;
        private final SwitchDiagramPortgroupVmsBuilderFactory _switchDiagramPortgroupVmsBuilderFactory;
        /**
         * Requested together with the name for each SR-IOV host, and also used to tell the two
         * kinds of returned property values apart in extractExternalPnicSpecs.
         */
        private static final String HOST_PNICS_PROPERTY = "config/network/pnic";
        private static final String NAME_PROPERTY = "name";

	/**
    * DI constructor
    *
    * @param objectReferenceService
    * @param queryExecutor
    * @param querySpecBuilder
    * @param switchDiagramBuilderFactory
    * @param switchDiagramPortgroupVmsBuilderFactory
    */
   public SwitchDiagramController(
	   ObjectReferenceService objectReferenceService,
	   QueryExecutor queryExecutor,
	   QuerySpecBuilder querySpecBuilder,
	   SwitchDiagramBuilderFactory switchDiagramBuilderFactory,
           SwitchDiagramPortgroupVmsBuilderFactory switchDiagramPortgroupVmsBuilderFactory) {
      _objectReferenceService = objectReferenceService;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      _switchDiagramBuilderFactory = switchDiagramBuilderFactory;
      _switchDiagramPortgroupVmsBuilderFactory = switchDiagramPortgroupVmsBuilderFactory;

   }

   /**
    * Returns null when the query yields no first property named "switchDiagramSpec"; otherwise the
    * builder chosen for the returned spec produces the model.
    */
   @RequestMapping(value = "/model", 
                   method = {RequestMethod.GET, RequestMethod.POST})
   @ResponseBody
   public SwitchDiagramModel getSwitchDiagramModel(
	   @RequestParam(value = "targetObjectId", required = true) String targetObjectId,
	   @RequestParam(value = "filterSpec", required = false) String filterSpecStr,
           @RequestBody SwitchDiagramFilter filter
           ) throws Exception {
      
      SwitchDiagramModel result = null;
      
      Object targetObjectRef = _objectReferenceService.getReference(targetObjectId);
      // The cast requires the target reference to be a ManagedObjectReference, because its server
      // GUID is copied into every reference built from the filter.
      SwitchDiagramFilterSpec filterSpec = createSwitchDiagramFilterSpec(filter, (ManagedObjectReference) targetObjectRef);
      
      ParameterSpec paramSpec1 = new ParameterSpec();
      paramSpec1.propertyName = SWITCH_DIAGRAM_SPEC_PROPERTY;
      paramSpec1.parameter = filterSpec;
	   
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(targetObjectRef, new String[]{SWITCH_DIAGRAM_SPEC_PROPERTY});			
      querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {paramSpec1};
      
      ResultSet resultSet = _queryExecutor.getData(querySpec);
                                       
      if (resultSet != null && resultSet.items != null && resultSet.items.length > 0 && 
              resultSet.items[0].properties != null && resultSet.items[0].properties.length > 0) {
         PropertyValue propertyValue = resultSet.items[0].properties[0];
         if (propertyValue != null && propertyValue.propertyName != null && 
                 propertyValue.propertyName.equals(SWITCH_DIAGRAM_SPEC_PROPERTY)) {
            SwitchDiagramSpec switchDiagramSpec = (SwitchDiagramSpec)propertyValue.value; 
            SwitchDiagramBuilder switchDiagramBuilder = _switchDiagramBuilderFactory.getSwitchDiagramBuilder(switchDiagramSpec);
            
            // VM filtering is flagged as soon as vmValues has any entry, even if every entry is an
            // empty string that the filter spec then drops.
            boolean filterPerVms = filter != null && CollectionUtils.isNotEmpty(filter.vmValues);
            result = switchDiagramBuilder.buildSwitchDiagramModel(filterPerVms);
         }
      }
      
      return result;
   }
   
   /**
    * Unlike "/model", this endpoint dereferences the request body directly, so it needs a non-null
    * context; its switchDiagramFilter may be null and then only the default host and portgroup
    * counts apply.
    */
   @RequestMapping(value = "/batchvms", 
           method = {RequestMethod.GET, RequestMethod.POST})
   @ResponseBody
   public VirtualMachineSectionsModel getBatchSwitchDiagramVmsModel(
	   @RequestParam(value = "targetDvsId", required = true) String targetDvsId,
	   @RequestParam(value = "switchUuid", required = true) String switchUuid,
	   @RequestParam(value = "includeStandaloneVms", required = false) Boolean includeStandaloneVms,
           @RequestBody SwitchDiagramBatchVmsSpec  context
           ) throws Exception {
      
      Object targetDvsRef = _objectReferenceService.getReference(targetDvsId);
      SwitchDiagramFilterSpec filterSpec = createSwitchDiagramFilterSpec(context.switchDiagramFilter, (ManagedObjectReference) targetDvsRef);
      // Only these portgroups have their VMs loaded; empty ids are dropped, so a null or empty id
      // list gives an empty array.
      filterSpec.portgroupsForVmLoading = getPortgroupRefs(context.portgroupIds);
      // A missing includeStandaloneVms parameter counts as false.
      filterSpec.includeStandaloneVmsData = includeStandaloneVms != null ? includeStandaloneVms.booleanValue() : false;
      filterSpec.includeOnlyVmsData = true;
      // True only when at least one NSX portgroup key was sent.
      filterSpec.hasNsxPortgroups = ArrayUtils.isNotEmpty(context.nsxPortgroupKeys);
      ParameterSpec paramSpec1 = new ParameterSpec();
      paramSpec1.propertyName = SWITCH_DIAGRAM_SPEC_PORTGROUP_VM_ON_DEMAND_PROPERTY;
      paramSpec1.parameter = filterSpec;
	   
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(targetDvsRef, new String[]{SWITCH_DIAGRAM_SPEC_PORTGROUP_VM_ON_DEMAND_PROPERTY});			
      querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {paramSpec1};
      
      ResultSet resultSet = _queryExecutor.getData(querySpec);
      // Takes the first property without checking its name, so switchDiagramSpec may be null when
      // the query returns nothing.
      SwitchDiagramSpec switchDiagramSpec = (SwitchDiagramSpec) extractFirstResult(resultSet);

      // Null when no VM in the spec has an SR-IOV card; the builder receives that null as is.
      SwitchDiagramExternalPnicSpec[] externalSriovPnicCandidates = getExternalPnicSpecs((ManagedObjectReference) targetDvsRef, switchDiagramSpec);
      
      SwitchDiagramPortgroupVmsBuilder switchDiagramPortgroupVmsBuilder = _switchDiagramPortgroupVmsBuilderFactory.getSwitchDiagramPortgroupVmsBuilder
                  (switchDiagramSpec, 
                  switchUuid, 
                  context.portgroupKeys, 
                  externalSriovPnicCandidates, 
                  context.nsxPortgroupKeys);
      
      List<PortGroupModel> resultArray = switchDiagramPortgroupVmsBuilder.buildPortgroupVmsModels();
                  
      VirtualMachineSectionsModel result = new VirtualMachineSectionsModel();
      // Each built portgroup model is reduced to its VM vNICs, stored under its portgroup key.
      if(CollectionUtils.isNotEmpty(resultArray)) {
          for (PortGroupModel portGroupModel : resultArray) {
              result.portModelsByPortgroup.put(portGroupModel.portgroupKey, portGroupModel.vmVnics);
          }
      }
      
      // External SR-IOV adapter models are built only when candidate NICs exist; otherwise
      // externalSriovAdapters is left as the new model has it.
      if(ArrayUtils.isNotEmpty(externalSriovPnicCandidates)) {
          result.externalSriovAdapters = switchDiagramPortgroupVmsBuilder.buildExternalSriovPnicModels();
      }

      return result;
   }
   
   /**
    * Converts each non-empty id through the object reference service, keeping input order; null or
    * empty input returns an empty array.
    */
   private ManagedObjectReference[] getPortgroupRefs(String[] targetPortgroupIds) {
      List<ManagedObjectReference> resultList = new ArrayList<ManagedObjectReference>();
      if(ArrayUtils.isNotEmpty(targetPortgroupIds))  {
           for (String portgroupId : targetPortgroupIds) {
              if(StringUtils.isNotEmpty(portgroupId)) {
                 resultList.add((ManagedObjectReference) _objectReferenceService.getReference(portgroupId));
              }
           }
      }
      return resultList.toArray(new ManagedObjectReference[resultList.size()]);
   }

   /**
    * Each of the host, portgroup and VM lists, when it has entries, is turned into references
    * whose type is the vSphere class simple name and whose server GUID comes from dvsRef, so
    * dvsRef must be non-null in that case. A list of only empty strings yields an empty array
    * rather than the numeric default. Host and portgroup lists fall back to count fields when
    * absent, but the VM list has no fallback.
    */
   private SwitchDiagramFilterSpec createSwitchDiagramFilterSpec(SwitchDiagramFilter switchDiagramFilter, ManagedObjectReference dvsRef) {
      SwitchDiagramFilterSpec filterSpec = new SwitchDiagramFilterSpec();
      
      boolean createFilterPerHosts = switchDiagramFilter != null && 
                                     switchDiagramFilter.hostValues != null && 
                                     !switchDiagramFilter.hostValues.isEmpty();
      boolean createFilterPerPortGroups = switchDiagramFilter != null &&
                                          switchDiagramFilter.dvpgValues != null &&
                                          !switchDiagramFilter.dvpgValues.isEmpty();
      boolean createFilterPerVirtualMachines = switchDiagramFilter != null &&
                                               switchDiagramFilter.vmValues != null &&
                                               !switchDiagramFilter.vmValues.isEmpty();
      if (createFilterPerHosts) {
         List<ManagedObjectReference> hostRefs = new ArrayList<ManagedObjectReference>();
         for (String hostValue : switchDiagramFilter.hostValues){
            if(StringUtils.isNotEmpty(hostValue)) {
               hostRefs.add(new ManagedObjectReference(HostSystem.class.getSimpleName(), hostValue, dvsRef.getServerGuid()));
            }
         }
         filterSpec.hosts = hostRefs.toArray(new ManagedObjectReference[hostRefs.size()]);
      } else {
         // Without host values the spec names no hosts and sets numberOfHosts to 96.
         filterSpec.numberOfHosts = 96;
      }
      
      if (createFilterPerPortGroups) {
         List<ManagedObjectReference> portGroupRefs = new ArrayList<ManagedObjectReference>();
         for (String dvpgValue : switchDiagramFilter.dvpgValues) {
            if(StringUtils.isNotEmpty(dvpgValue)) {
               portGroupRefs.add(new ManagedObjectReference(DistributedVirtualPortgroup.class.getSimpleName(), dvpgValue, dvsRef.getServerGuid()));
            }
         }
         filterSpec.portGroups = portGroupRefs.toArray(new ManagedObjectReference[portGroupRefs.size()]);
      } else {
         // Without portgroup values the spec names no portgroups and sets numberOfPortGroups to
         // 64.
         filterSpec.numberOfPortGroups = 64;
      }
      
      if (createFilterPerVirtualMachines) {
          List<ManagedObjectReference> virtualMachinesRefs = new ArrayList<ManagedObjectReference>();
          for (String vmValue : switchDiagramFilter.vmValues) {
             if(StringUtils.isNotEmpty(vmValue)) {
                virtualMachinesRefs.add(new ManagedObjectReference(VirtualMachine.class.getSimpleName(), vmValue, dvsRef.getServerGuid()));
             }
          }
          filterSpec.vms = virtualMachinesRefs.toArray(new ManagedObjectReference[virtualMachinesRefs.size()]);
      }
      // A null filter leaves includeOnlyNonEmptyPortgroups false.
      filterSpec.includeOnlyNonEmptyPortgroups = switchDiagramFilter != null && switchDiagramFilter.includeOnlyNonEmptyPortgroups; 
      
      return filterSpec;
   }
   
   /**
    * Returns the value of the first property of the first item without checking the property name;
    * it returns null when the result set, its items or that item's properties are missing or
    * empty.
    */
   private Object extractFirstResult(ResultSet resultSet) {
       if(resultSet != null && resultSet.items != null && resultSet.items.length > 0) {
           ResultItem resultItem = resultSet.items[0];
           if(resultItem != null && resultItem.properties != null && resultItem.properties.length > 0) {
              return resultItem.properties[0].value;
           }
       }
       return null;
   }
   
   /**
    * Returns null when no host backs an SR-IOV device. Otherwise the host names and physical NICs
    * are read in one property query, the switch managed object lists its uplink ports on those
    * hosts, and both are combined by extractExternalPnicSpecs.
    */
   private SwitchDiagramExternalPnicSpec[] getExternalPnicSpecs(ManagedObjectReference targetDvsRef, SwitchDiagramSpec diagramSpec) throws Exception {
       
       ManagedObjectReference[] hostsWithSriovDevices = getHostsBackingSriovDevices(diagramSpec);
       SwitchDiagramExternalPnicSpec[] externalPnicSpecs = null;
       if(ArrayUtils.isNotEmpty(hostsWithSriovDevices)) {
           PropertyValue[] hostPropertyValues = _queryExecutor.getProperties(hostsWithSriovDevices, new String[]{NAME_PROPERTY,  HOST_PNICS_PROPERTY});
           DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(targetDvsRef);
           PortCriteria portCriteria = new PortCriteria();
           // The criteria restrict fetchPorts to uplink ports on the SR-IOV hosts only.
           portCriteria.uplinkPort = true;
           portCriteria.host = hostsWithSriovDevices;
           DistributedVirtualPort[] uplinkPorts = dvs.fetchPorts(portCriteria);
           externalPnicSpecs = extractExternalPnicSpecs(hostPropertyValues, uplinkPorts);
       }
       
       return externalPnicSpecs;
   }

    /**
     * Adds the host of each VM that has at least one VirtualSriovEthernetCard; the break stops
     * after the first such card per VM. Duplicates are kept, so VMs A and B on host-1, both with
     * SR-IOV cards, give [host-1, host-1].
     */
    private ManagedObjectReference[] getHostsBackingSriovDevices(SwitchDiagramSpec switchDiagramSpec) {
        List<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
        if(switchDiagramSpec != null && switchDiagramSpec.dvsSpec != null && ArrayUtils.isNotEmpty(switchDiagramSpec.dvsSpec.vms)) {
            for (SwitchDiagramVmSpec vmSpec : switchDiagramSpec.dvsSpec.vms) {
                if(vmSpec != null && ArrayUtils.isNotEmpty(vmSpec.devices)) {
                    for (VirtualDevice device : vmSpec.devices) {
                        if(device instanceof VirtualSriovEthernetCard) {
                            hosts.add(vmSpec.host);
                            break;
                        }
                    }
                }
            }
        }
        return hosts.toArray(new ManagedObjectReference[hosts.size()]);
    }
    
    /**
     * Collects the NIC keys of uplink ports that have a connected entity, per connected host. Each
     * host's physical NICs are then returned without that host's keys, leaving only the NICs not
     * in use as uplinks.
     */
    private SwitchDiagramExternalPnicSpec[] extractExternalPnicSpecs(PropertyValue[] hostResults, DistributedVirtualPort[] uplinkPorts) {
        // Keyed by the connected entity's value, which is compared below with each host
        // reference's value; each set holds that host's uplink NIC keys.
        Map<String, Set<String>> internalPortKeys = new HashMap<String, Set<String>>();
        
        for (DistributedVirtualPort port : uplinkPorts) {
            if(port != null && port.connectee != null && port.connectee.connectedEntity != null && StringUtils.isNotEmpty(port.connectee.nicKey) ) {
                String hostKey = port.connectee.connectedEntity.getValue();
                Set<String> hostNicKeys = internalPortKeys.get(hostKey);
                if(hostNicKeys == null) {
                    hostNicKeys = new HashSet<String>();
                    internalPortKeys.put(hostKey, hostNicKeys);
                }
                hostNicKeys.add(port.connectee.nicKey);
            }
        }
        
        Map<String, SwitchDiagramExternalPnicSpec> specMap = new HashMap<String, SwitchDiagramExternalPnicSpec>();
        for (PropertyValue hostResult : hostResults) {
            if(hostResult != null && hostResult.resourceObject != null) {
                // One spec per host: the name and NIC property values of the same host share the
                // toString key and fill the same spec. For example, host-1 returning name "esx1"
                // and NICs vmnic0 and vmnic1 yields one spec with both set.
                String key = hostResult.resourceObject.toString();
                SwitchDiagramExternalPnicSpec spec = specMap.get(key);
                if(spec == null) {
                    spec = new SwitchDiagramExternalPnicSpec();
                    specMap.put(key, spec);
                }
                
                spec.hostRef = (ManagedObjectReference) hostResult.resourceObject; 
                if(NAME_PROPERTY.equals(hostResult.propertyName)){
                    spec.hostName = (String) hostResult.value;
                } else if(HOST_PNICS_PROPERTY.equals(hostResult.propertyName)) {
                    // The NIC list is reset whenever this host's NIC property arrives, so only the
                    // last such value for a host is kept.
                    spec.physicalNics = new ArrayList<PhysicalNic>();
                    Set<String> hostNicKeys = internalPortKeys.get(spec.hostRef.getValue());
                    if(ArrayUtils.isNotEmpty((PhysicalNic[]) hostResult.value)) {
                        for (PhysicalNic pnic : (PhysicalNic[]) hostResult.value) {
                            // A NIC is kept unless its device name matches a connected uplink's
                            // nicKey on the same host. If host-1 has vmnic0 and vmnic1 and an
                            // uplink port is connected through vmnic0, only vmnic1 remains; a host
                            // with no connected uplinks keeps every NIC.
                            if(hostNicKeys == null || !hostNicKeys.contains(pnic.device)) {
                                spec.physicalNics.add(pnic);
                            }
                        }
                    }
                }
            }
        }
        
        // The order of the returned specs follows HashMap iteration and is not tied to host order.
        Collection<SwitchDiagramExternalPnicSpec> values = specMap.values();
        return values.toArray(new SwitchDiagramExternalPnicSpec[values.size()]);
    }
   
   public static final String REQUEST_MAPPING = "/switchDiagram";

}
