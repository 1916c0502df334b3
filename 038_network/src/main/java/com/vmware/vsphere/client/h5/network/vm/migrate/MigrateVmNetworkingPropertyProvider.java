/*
 * Builds the data model for a wizard that moves virtual machine network adapters onto a
 * destination network. getVmsNetworkProperties fetches bound data for the destination network and
 * an optional source network, and collects the hosts that reference the destination network. It
 * then picks either the VMs connected to the source network or the disconnected VMs of a
 * datacenter. Each VM is passed, with the source network data and the host set, to
 * MigrateVmNetworkingParser to build list rows. Both VM paths go through getSortedVmDataList, so
 * rows come grouped by VM in case-insensitive name order.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkingProperties;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkingProperties.VmListItem;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.VmNetworkProperties;
import com.vmware.vsphere.client.h5.network.vm.migrate.specs.MigrateVmPropertySpec;
import com.vmware.vsphere.client.network.vm.api.spec.DisconnectedVmVnicsSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides the property model of the Migrate VM networking wizard.
 */
public class MigrateVmNetworkingPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;
   private final QueryService        _queryService;

   /**
    * Property read from the datacenter in getDisconnectedVmsData; its value is cast to an array of
    * DisconnectedVmVnicsSpec.
    */
   private static final String DISCONNECTED_VMS_PROPERTY = "disconnectedVms";

   /**
    * Used in getConnectedVmsData with the value true, so only VMs flagged this way are queried.
    */
   private static final String IS_PRIMARY_OR_NORMAL_VM_PROPERTY = "isNormalVMOrPrimaryFTVM";
   private static final String VM_NETWORK_PROPERTY = "network";
   private static final String HOST_NETWORK_PROPERTY = "network";
   private static final String VM_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   public MigrateVmNetworkingPropertyProvider(QueryBindingService queryBindingService,
         QueryService queryService) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Gets the properties used by the migrate vm networking wizard model.
    *
    * @param destinationNetworkRef
    *           Reference for the destination network
    * @param spec
    *           Contains the source network reference, this is the selected
    *           source network for vm to vm or <tt>null</tt> if migrating
    *           disconnected vms
    * @return {@link MigrateVmNetworkingProperties} data object with the
    *         properties requested
    */
   @ModelMetadata(type = {"DistributedVirtualPortgroup", "Network", "OpaqueNetwork"},
         propertyNamespace = "migratevms", property = "vmsNetworkProperties")
   public MigrateVmNetworkingProperties getVmsNetworkProperties(
         ManagedObjectReference destinationNetworkRef, MigrateVmPropertySpec spec) {
      MigrateVmNetworkingProperties properties = new MigrateVmNetworkingProperties();
      ManagedObjectReference sourceNetworkRef = spec.sourceNetworkRef;

      // The destination is always added and the source only when given, so a single bound fetch
      // returns models for one or both networks.
      ArrayList<ManagedObjectReference> networkRefs = new ArrayList<ManagedObjectReference>();
      networkRefs.add(destinationNetworkRef);
      if (sourceNetworkRef != null) {
         networkRefs.add(sourceNetworkRef);
      }

      Collection<MigrateVmNetworkData> vmNetworkDataModels = _queryBindingService.prepare(
            MigrateVmNetworkData.class).fetch(networkRefs);

      VmNetworkProperties sourceNetworkData = null;

      // The fetched models come back as a Collection, so each is matched to its network by its
      // provider reference rather than by position. If no model matches the destination,
      // destinationNetwork stays unset.
      for (MigrateVmNetworkData vmNetworkDataModel : vmNetworkDataModels) {
         ManagedObjectReference networkRef = (ManagedObjectReference) vmNetworkDataModel.provider;

         if (networkRef.equals(destinationNetworkRef)) {
            VmNetworkProperties destinationVmNetwork = MigrateVmNetworkingParser
                  .createVmNetworkData(vmNetworkDataModel);

            properties.destinationNetwork = destinationVmNetwork;
         } else if (sourceNetworkRef != null && networkRef.equals(sourceNetworkRef)) {
            VmNetworkProperties sourceVmNetwork = MigrateVmNetworkingParser
                  .createVmNetworkData(vmNetworkDataModel);
            // The source data is not stored on the result; it is passed to the parser for every VM
            // below.
            sourceNetworkData = sourceVmNetwork;
         }
      }

      // query hosts with a reference to the destination network
      ResultSet hostResult = _queryService
            .select("@modelKey")
            .from(HostSystem.class.getSimpleName())
            .where(new PropertyPredicate("network", PropertyPredicate.ComparisonOperator.EQUAL,
                  destinationNetworkRef))
            .fetch();

      // Host references are stored as strings from morefToString, so the parser receives host ids
      // as strings; the set drops duplicate hosts.
      Set<String> hostUids = new HashSet<String>();
      for (ResourceItem item : hostResult.getItems()) {
         ManagedObjectReference hostRef = (ManagedObjectReference) item.getKey();
         hostUids.add(ManagedObjectUtil.morefToString(hostRef));
      }

      ArrayList<VmListItem> vmListItems = new ArrayList<VmListItem>();
      List<MigrateVmData> vmDataModels;
      // A given source network selects the VMs connected to it; a null source switches to the
      // disconnected VMs of spec.datacenterRef, which must then be set.
      if (sourceNetworkRef != null) {
         vmDataModels = getConnectedVmsData(sourceNetworkRef);
      } else {
         vmDataModels = getDisconnectedVmsData(spec.datacenterRef);
      }

      // One VM can yield several rows, which are appended in the sorted VM order, so the rows for
      // one VM stay together.
      for (MigrateVmData vmDataModel : vmDataModels) {
         List<VmListItem> vmItems = MigrateVmNetworkingParser.createVmListItems(vmDataModel,
               sourceNetworkRef, sourceNetworkData, hostUids);
         vmListItems.addAll(vmItems);
      }
      // Copied into an array sized to the exact row count for the result object.
      properties.vmListItems = vmListItems.toArray(new VmListItem[vmListItems.size()]);
      return properties;
   }

   private List<MigrateVmData> getConnectedVmsData(ManagedObjectReference sourceNetworkRef) {
      // Selects only VM keys, filtered on the source network, on the flag named by
      // IS_PRIMARY_OR_NORMAL_VM_PROPERTY being true, and on a connected runtime state; full VM
      // data is fetched afterwards by binding.
      ResultSet vmResult = _queryService.select("@modelKey").from(
            VirtualMachine.class.getSimpleName()).where(
            new PropertyPredicate(VM_NETWORK_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                  sourceNetworkRef),
            new PropertyPredicate(IS_PRIMARY_OR_NORMAL_VM_PROPERTY,
                  PropertyPredicate.ComparisonOperator.EQUAL, true),
            new PropertyPredicate(VM_CONNECTION_STATE_PROPERTY,
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  VirtualMachine.ConnectionState.connected)).fetch();

      List<ManagedObjectReference> vmRefs = new ArrayList<ManagedObjectReference>();
      for (ResourceItem item : vmResult.getItems()) {
         vmRefs.add(((ManagedObjectReference) item.getKey()));
      }

      Collection<MigrateVmData> vmDataModels = _queryBindingService.prepare(
            MigrateVmData.class).fetch(vmRefs);

      return getSortedVmDataList(vmDataModels);
   }

   private List<MigrateVmData> getDisconnectedVmsData(ManagedObjectReference dcRef) {
      // Queries the datacenter object itself, matched on its own @modelKey and typed from
      // dcRef.getType(), reading only its disconnectedVms property.
      ResultSet resultSet = _queryService.select(DISCONNECTED_VMS_PROPERTY).from(
            dcRef.getType()).where(
            new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
                  dcRef)).fetch();
      Map<ManagedObjectReference, VirtualDevice[]> map =
            new HashedMap<ManagedObjectReference, VirtualDevice[]>();
      // When the datacenter query returns nothing, the map stays empty and the fetch below is
      // given an empty key set.
      if (!resultSet.getItems().isEmpty()) {

         ResourceItem resultItem = resultSet.getItems().get(0);
         DisconnectedVmVnicsSpec[] vmSpecs = (DisconnectedVmVnicsSpec[]) resultItem
               .get(DISCONNECTED_VMS_PROPERTY);
         if (vmSpecs != null) {
            for (DisconnectedVmVnicsSpec vmSpec : vmSpecs) {
               // Specs with a null or empty vnics array are skipped, so VMs without adapters never
               // reach the parser. If the same vmRef appears twice, the later spec overwrites the
               // earlier one.
               if (!ArrayUtils.isEmpty(vmSpec.vnics)) {
                  map.put(vmSpec.vmRef, vmSpec.vnics);
               }
            }
         }
      }

      Collection<MigrateVmData> vmDataModels = _queryBindingService.prepare(
            MigrateVmData.class).fetch(map.keySet());
      // The bound fetch knows nothing of the adapters, so each model gets its adapter array back
      // by looking up its provider reference in the map.
      for (MigrateVmData vmData : vmDataModels) {
         vmData.virtualDevices = map.get(vmData.provider);
      }

      return getSortedVmDataList(vmDataModels);
   }

   private List<MigrateVmData> getSortedVmDataList(Collection<MigrateVmData> vmDataModels) {
      // Copies the collection into a list so it can be sorted in place.
      List<MigrateVmData> vmDataList = new ArrayList<MigrateVmData>(vmDataModels);
      Collections.sort(vmDataList, new Comparator<MigrateVmData>() {
         @Override
         public int compare(MigrateVmData o1, MigrateVmData o2) {
            // Null names sort before all others, and two nulls compare equal. For example, the
            // names null, "b" and "A" end up in the order null, "A", "b".
            if (o1.vmName == null) {
               return o2.vmName == null ? 0 : -1;
            } else if (o2.vmName == null) {
               return 1;
            }

            // CASE_INSENSITIVE_ORDER makes "alpha" and "Beta" sort alphabetically instead of
            // putting uppercase first.
            return String.CASE_INSENSITIVE_ORDER.compare(o1.vmName, o2.vmName);
         }
      });
      return vmDataList;
   }
}
