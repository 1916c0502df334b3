/*
 * Builds the data for a dialog that edits network resource settings for virtual machine network
 * adapters on a distributed switch. The public getter sends the requested VmVnicInfoSpecs as a
 * parameter of one query on the switch and reads the first returned item. createDialogData then
 * counts editable and non-editable devices across the returned vnic specs and picks the first
 * editable spec that has adapters. createDialogDataFromVnicSpec fills in the share, reservation
 * and limit fields. Finally an error or warning is chosen from the counts.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvs.api.spec.VmResControlConfigInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsVmVnicResourceSettingsDialogData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DvsVmVnicResourceSettingsDialogPropertyProvider implements PropertyProviderBean {

   /**
    * Property queried on the switch; the same name is used in the parameter predicate and when
    * reading the result item.
    */
   private static final String DATA_PROPERTY = "resourceControlVmConfig";

   private final QueryService _queryService;

   public DvsVmVnicResourceSettingsDialogPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "vmVnicResourceSettingsDialogData")
   public DvsVmVnicResourceSettingsDialogData getVmVnicResourceSettingsDialogData(
         ManagedObjectReference dvsMor, VmVnicInfoSpec[] vmVnicInfoSpecs) {

      // A null or zero-length array is rejected before any query is sent.
      if (ArrayUtils.isEmpty(vmVnicInfoSpecs)) {
         throw new IllegalArgumentException("No VmVnicInfoSpecs provided");
      }

      // Both predicates are joined with AND: the specs go in as the property's parameter, and
      // @modelKey limits the result to the given switch.
      ResultSet resultSet =
            _queryService.select(DATA_PROPERTY).from(dvsMor.getType()).where(LogicalOperator.AND,
                  new PropertyPredicate(DATA_PROPERTY + "/@param",
                        PropertyPredicate.ComparisonOperator.EQUAL, vmVnicInfoSpecs),
                  new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, dvsMor)).fetch();

      // Stays an empty dialog object when the query returns no items or the item has no config
      // spec, so callers never get null.
      DvsVmVnicResourceSettingsDialogData dialogData =
            new DvsVmVnicResourceSettingsDialogData();

      List<ResourceItem> resourceItems = resultSet.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         ResourceItem resourceItem = resourceItems.get(0);
         VmResControlConfigInfoSpec vmResControlConfigInfoSpec =
               (VmResControlConfigInfoSpec) resourceItem.get("resourceControlVmConfig");
         if (vmResControlConfigInfoSpec != null) {
            dialogData = createDialogData(vmResControlConfigInfoSpec);
         }
      }

      return dialogData;
   }

   private DvsVmVnicResourceSettingsDialogData createDialogData(
         VmResControlConfigInfoSpec originalSpec) {
      // Missing device keys always count as non-editable. Adapters count as editable or
      // non-editable depending on their spec's deviceEditingAllowed flag. Null entries in the
      // array are skipped.
      int numberOfEditableDevices = 0;
      int numberOfNonEditableDevices = 0;
      VmVnicSpec spec = null;
      if (!ArrayUtils.isEmpty(originalSpec.vmVnicSpec)) {
         for (VmVnicSpec vSpec : originalSpec.vmVnicSpec) {
            if (vSpec != null) {
               int numberOfMissingDeviceKeys =
                     vSpec.missingDeviceKeys != null ? vSpec.missingDeviceKeys.length : 0;

               int numberOfDevices =
                     vSpec.networkAdapters != null ? vSpec.networkAdapters.length : 0;
               numberOfNonEditableDevices += numberOfMissingDeviceKeys;

               if (vSpec.deviceEditingAllowed) {
                  // The dialog data is taken from the first editable spec
                  // that has network adapters
                  numberOfEditableDevices += numberOfDevices;
                  // Later editable specs still add to the count but never replace the chosen spec.
                  if (spec == null && numberOfDevices > 0) {
                     spec = vSpec;
                  }
               } else {
                  numberOfNonEditableDevices += numberOfDevices;
               }
            }
         }
      }

      // The total editable count, not the chosen spec's own count, decides whether one adapter's
      // values are shown. If there are two editable specs with one adapter each, the total is 2
      // and the defaults are used.
      DvsVmVnicResourceSettingsDialogData dialogData =
            createDialogDataFromVnicSpec(spec, numberOfEditableDevices,
                  originalSpec.highShareValue);

      // Example: one editable spec with 2 adapters, plus a non-editable spec with 1 adapter and 1
      // missing key, gives 2 editable and 2 non-editable, so only the warning is set. With 0
      // editable and 0 non-editable, the data-retrieval error is set. With 0 editable and exactly
      // 1 non-editable, the singular message is used.
      if (numberOfEditableDevices == 0) {
         // No editable devices at all
         if (numberOfNonEditableDevices == 0) {
            dialogData.serverError =
                  NetworkStringUtil.getString("vmVnicDialog.error.data.retrieval");
         } else if (numberOfNonEditableDevices == 1) {
            dialogData.serverError =
                  NetworkStringUtil.getString("vmVnicDialog.error.operationNotApplicable");
         } else {
            dialogData.serverError =
                  NetworkStringUtil.getString("vmVnicDialog.error.operationNotApplicablePlural");
         }
      } else {
         // Some editable some not
         if (numberOfNonEditableDevices > 0) {
            dialogData.serverWarning =
                  NetworkStringUtil.getString("vmVnicDialog.warning.operationNotApplicable");
         }
      }

      // These are copied on every path, including the error paths, so the dialog always receives
      // the full spec list and the limits.
      dialogData.highSharesValue = originalSpec.highShareValue;
      dialogData.vnicSpecs = originalSpec.vmVnicSpec;
      dialogData.maxReservation = originalSpec.maxReservation;

      return dialogData;
   }

   private DvsVmVnicResourceSettingsDialogData createDialogDataFromVnicSpec(
         VmVnicSpec vSpec, int numberOfNetworkAdapters,
         int defaultHighShares) {
      DvsVmVnicResourceSettingsDialogData dialogData = new DvsVmVnicResourceSettingsDialogData();
      // Only when exactly one editable adapter exists are its current values shown. In that case
      // vSpec is the spec that holds it, so networkAdapters[0] is that adapter. If the adapter has
      // no allocation or no share, the fields stay unset.
      if (numberOfNetworkAdapters == 1) {
         VirtualEthernetCard.ResourceAllocation resourceAllocation =
               vSpec.networkAdapters[0].resourceAllocation;

         if (resourceAllocation != null && resourceAllocation.share != null) {
            if (resourceAllocation.share.level != null) {
               dialogData.sharesLevel = resourceAllocation.share.level.name();
            }
            dialogData.sharesValue = resourceAllocation.share.shares;
            dialogData.reservation = resourceAllocation.reservation;
            dialogData.limit = resourceAllocation.limit;
         }

      } else {
         // Cases with no NICs or more than one NIC
         dialogData.sharesValue = defaultHighShares / 2;
         dialogData.sharesLevel = SharesInfo.Level.normal.name();
         dialogData.reservation = 0L;
         dialogData.limit = -1L;
      }

      return dialogData;
   }

}
