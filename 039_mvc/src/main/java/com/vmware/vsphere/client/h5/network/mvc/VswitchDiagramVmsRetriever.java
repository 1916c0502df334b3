/*
 * Finds the virtual machines that sit on a given host and are connected to any of a given set of
 * networks, and turns each one into a SwitchDiagramVmSpec for the switch diagram. Both public
 * entry points funnel into getVms and differ only in the backing type, which decides whether
 * standard or opaque network adapters are kept. getVms builds one named data service query, sends
 * it, keeps only result sets carrying that name, and passes each item to initVmSpecFromResultItem.
 * That method copies the fetched properties and filters the device list down to matching ethernet
 * cards. An empty network list skips the data service call and yields an empty array.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class VswitchDiagramVmsRetriever {

   private static final String VM_PROPERTY = "vm";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String VM_DEVICES_PROPERTY = "config.hardware.device";
   private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";
   private static final String VM_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String VM_FT_INFO_PROPERTY = "config.ftInfo";

   /**
    * The property paths requested for every VM; initVmSpecFromResultItem reads back exactly these
    * names, so a path added here also needs a branch there to reach the spec.
    */
   private static final String[] PROPERTIES = {
      VM_NAME_PROPERTY,
      VM_DEVICES_PROPERTY,
      VM_POWER_STATE_PROPERTY,
      VM_FT_INFO_PROPERTY,
      VM_CONNECTION_STATE_PROPERTY
   };

   /**
    * Set as the query's name and checked against each returned result set, so results of any other
    * query in the response are ignored.
    */
   private static final String QUERY_NAME = "vswitch-diagram-vms";

   /**
    * Chooses which ethernet card backing counts as attached to the switch: network backing for
    * STANDARD, opaque network backing for OPAQUE.
    */
   private enum SwitchBackingType {
      STANDARD,
      OPAQUE
   }

   private final DataService dataService;

   public VswitchDiagramVmsRetriever(final DataService dataService) {
      this.dataService = dataService;
   }

   /**
    * Gets all the vms for which there are vm nics on the passed host and standard network
    *
    * @param hostRef The host managed object reference
    * @param networkRefs The network managed object references
    * @return Array of {@link SwitchDiagramVmSpec}
    */
   public SwitchDiagramVmSpec[]
          getStandardNetworkVms(final ManagedObjectReference hostRef,
                                final List<ManagedObjectReference> networkRefs) {
      return getVms(hostRef, networkRefs, SwitchBackingType.STANDARD);
   }

   /**
    * Gets all the vms for which there are vm nics on the passed host and opaque network
    *
    * @param hostRef The host managed object reference
    * @param networkRefs The network managed object references
    * @return Array of {@link SwitchDiagramVmSpec}
    */
   public SwitchDiagramVmSpec[]
          getOpaqueNetworkVms(final ManagedObjectReference hostRef,
                              final List<ManagedObjectReference> networkRefs) {
      return getVms(hostRef, networkRefs, SwitchBackingType.OPAQUE);
   }

   private SwitchDiagramVmSpec[]
           getVms(final ManagedObjectReference hostRef,
                  final List<ManagedObjectReference> networkRefs,
                  final SwitchBackingType backingType) {

      // A null spec means no networks were passed; the data service call is then skipped and an
      // empty array is returned.
      QuerySpec querySpec = getQuerySpec(hostRef, networkRefs);

      List<SwitchDiagramVmSpec> result = new ArrayList<SwitchDiagramVmSpec>();

      if (querySpec != null) {
         RequestSpec requestSpec = new RequestSpec();
         requestSpec.querySpec = new QuerySpec[] { querySpec };

         Response response = dataService.getData(requestSpec);
         // A null response, a null result set and a result set with no items are all treated as no
         // matches rather than as errors.
         if (response != null && response.resultSet != null) {
            for (ResultSet rs: response.resultSet) {
               if (rs != null &&
                     ArrayUtils.isNotEmpty(rs.items) &&
                     QUERY_NAME.equals(rs.queryName)) {
                  result.addAll(getVmSpecs(rs, hostRef, backingType));
               }
            }
         }
      }

      return result.toArray(new SwitchDiagramVmSpec[result.size()]);
   }

   private QuerySpec getQuerySpec(
         final ManagedObjectReference hostRef,
         final List<ManagedObjectReference> networkRefs) {

      // Query for all vm objects from the host
      ObjectIdentityConstraint hostConstraint = QueryUtil.createObjectIdentityConstraint(hostRef);
      RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(
                  VM_PROPERTY,
                  hostConstraint,
                  true,
                  VirtualMachine.class.getSimpleName());

      // List of RelationalConstraint for the vms for each network
      List<RelationalConstraint> networksConstraintList = new ArrayList<RelationalConstraint>();
      for (ManagedObjectReference networkObj : networkRefs) {

         ObjectIdentityConstraint networkConstraint =
               QueryUtil.createObjectIdentityConstraint(networkObj);

         RelationalConstraint networkVmsConstraint =
               QueryUtil.createRelationalConstraint(VM_PROPERTY, networkConstraint, true,
                     VirtualMachine.class.getSimpleName());

         networksConstraintList.add(networkVmsConstraint);
      }

      QuerySpec querySpec = null;
      // Without any network there is nothing to intersect with the host's vms,
      // so no query is built.
      if (!networksConstraintList.isEmpty()) {

         // The network constraints are joined with OR, so a VM attached to any listed network
         // matches, and that set is then joined with AND to the host's VMs. With networks N1 and
         // N2, a VM on the host and on N2 only is returned, while a VM on N1 but on another host
         // is not.
         Constraint networksVmsConstraint =
               QueryUtil.createCompositeConstraint(
                     networksConstraintList.toArray(
                           new RelationalConstraint[networksConstraintList.size()]), Conjoiner.OR);

         Constraint constraint =
               QueryUtil.createCompositeConstraint(new Constraint[] {hostsVmsConstraint,
                     networksVmsConstraint}, Conjoiner.AND);

         querySpec = QueryUtil.buildQuerySpec(constraint, PROPERTIES);
         querySpec.name = QUERY_NAME;
      }

      return querySpec;
   }

   /**
    * Maps every item of the result set to a spec and stamps each spec with the queried host, since
    * the host is not among the fetched properties.
    */
   private List<SwitchDiagramVmSpec>
          getVmSpecs(final ResultSet resultSet,
                     final ManagedObjectReference hostRef,
                     final SwitchBackingType backingType) {

      List<SwitchDiagramVmSpec> vmSpecs = new ArrayList<SwitchDiagramVmSpec>();

      if (ArrayUtils.isNotEmpty(resultSet.items)) {
         for (ResultItem ri : resultSet.items) {
            SwitchDiagramVmSpec vmSpec = initVmSpecFromResultItem(ri, backingType);
            vmSpec.host = hostRef;
            vmSpecs.add(vmSpec);
         }
      }

      return vmSpecs;
   }

   /**
    * Starts from the item's resource object as provider and fills fields by property name. A
    * property missing from the item leaves its field unassigned, and unrecognised names are
    * ignored.
    */
   private SwitchDiagramVmSpec
         initVmSpecFromResultItem(final ResultItem resultItem,
                                  final SwitchBackingType backingType) {

      SwitchDiagramVmSpec vmSpec = new SwitchDiagramVmSpec();

      vmSpec.provider = (ManagedObjectReference) resultItem.resourceObject;

      if (ArrayUtils.isNotEmpty(resultItem.properties)) {
         for (PropertyValue pv : resultItem.properties) {
            if (VM_NAME_PROPERTY.equals(pv.propertyName)) {
               vmSpec.name = (String) pv.value;
            } else if (VM_POWER_STATE_PROPERTY.equals(pv.propertyName)) {
               vmSpec.powerState = (VirtualMachine.PowerState) pv.value;
            } else if (VM_CONNECTION_STATE_PROPERTY.equals(pv.propertyName)) {
               vmSpec.connectionState = (VirtualMachine.ConnectionState) pv.value;
            } else if (VM_FT_INFO_PROPERTY.equals(pv.propertyName)) {
               vmSpec.ftInfo = (FaultToleranceConfigInfo) pv.value;
            } else if (VM_DEVICES_PROPERTY.equals(pv.propertyName)) {

               // Only ethernet cards survive, and other devices are dropped. A device value that
               // is null or empty still produces an empty array rather than null.
               VirtualDevice[] devices = (VirtualDevice[]) (VirtualDevice[]) pv.value;
               List<VirtualDevice> ethernetCards = new ArrayList<>();
               if (ArrayUtils.isNotEmpty(devices)) {
                  for (VirtualDevice device : devices) {
                     if (device instanceof VirtualEthernetCard) {
                        VirtualDevice.BackingInfo backing = device.backing;

                        // && binds tighter than ||, so this reads as (STANDARD and network
                        // backing) or (OPAQUE and opaque network backing); a card with neither
                        // backing is dropped for both types.
                        if (SwitchBackingType.STANDARD.equals(backingType)
                                  && backing instanceof VirtualEthernetCard.NetworkBackingInfo ||

                              SwitchBackingType.OPAQUE.equals(backingType)
                                    && backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
                           ethernetCards.add(device);
                        }
                     }
                  }
               }

               // The filtered array replaces the full device list, so readers of the spec see only
               // adapters whose backing matches the requested switch type.
               vmSpec.devices = ethernetCards.toArray(new VirtualDevice[ethernetCards.size()]);
            }
         }
      }

      return vmSpec;
   }
}
