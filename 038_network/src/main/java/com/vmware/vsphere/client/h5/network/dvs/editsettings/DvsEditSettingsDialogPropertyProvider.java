/*
 * Serves two model properties in the "dvsedit" namespace for distributed switches: the settings
 * shown in the edit dialog and whether the edit action is offered. getSettingsData fetches
 * DvsSettingsQueryBinding for the switch and copies it into a DvsSettingsData, filling unreported
 * limits with defaults. When the switch reports network offload support, it also asks the switch
 * manager of the same server for the supported offload specs. getDvsEditSettingsActionAvailable
 * reads the operation-supported capability together with the caller's granted privileges and needs
 * both to return true.
 */
package com.vmware.vsphere.client.h5.network.dvs.editsettings;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.h5.network.backend.DistributedVirtualSwitchManagerFactory;
import com.vmware.vsphere.client.h5.network.dvs.editsettings.model.DvsSettingsData;
import com.vmware.vsphere.client.h5.network.dvs.editsettings.model.DvsSettingsQueryBinding;

import java.util.List;

/**
 * Provides dvs settings data for the edit settings dialog.
 */
public class DvsEditSettingsDialogPropertyProvider implements PropertyProviderBean {
   /**
    * Used only when the switch reports no uplink names; otherwise the maximum is derived from the
    * switch itself.
    */
   private static final int DEFAULT_MAX_NUM_UPLINKS = 32;
   private static final int DEFAULT_MTU = 1500;
   /**
    * The minimum and maximum MTU defaults apply only when the switch reports no MTU capability.
    */
   private static final int DEFAULT_MIN_MTU = 1280;
   private static final int DEFAULT_MAX_MTU = 9000;

   private static final String OPERATION_SUPPORTED_PROPERTY =
         "capability.dvsOperationSupported";
   private static final String MODIFY_PRIVILEGE = "DVSwitch.Modify";
   private static final String RES_MGMT_PRIVILEGE = "DVSwitch.ResourceManagement";

   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;
   private final DistributedVirtualSwitchManagerFactory _dvsManagerFactory;

   public DvsEditSettingsDialogPropertyProvider(
         final QueryBindingService queryBindingService,
         final QueryService queryService,
         final DistributedVirtualSwitchManagerFactory dvsManagerFactory) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
      _dvsManagerFactory = dvsManagerFactory;
   }

   @ModelMetadata(
       type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
       propertyNamespace = "dvsedit",
       property = "settingsdata")
   public DvsSettingsData getSettingsData(
         ManagedObjectReference dvsMor) {
      // If the fetch returns null, the model is returned with Java field defaults (zeros, false,
      // nulls), not the default constants above.
      DvsSettingsQueryBinding dvsSettingsData = _queryBindingService
            .prepare(DvsSettingsQueryBinding.class)
            .fetch(dvsMor);

      DvsSettingsData dataModel = new DvsSettingsData();
      if (dvsSettingsData != null) {
         dataModel.name = dvsSettingsData.name;
         dataModel.configVersion = dvsSettingsData.configVersion;
         dataModel.uplinkPortNames = dvsSettingsData.uplinkPortNames;
         // NIOC enabled state is copied only when the switch supports NIOC; otherwise both flags
         // stay false.
         if (dvsSettingsData.niocCapability != null
               && dvsSettingsData.niocCapability.networkResourceManagementSupported) {
            dataModel.isNiocSupported = true;
            dataModel.isNiocEnabled = dvsSettingsData.isNiocEnabled;
         }

         // A maxMtu of 0 is treated as unset and shown as 1500.
         dataModel.mtu = dvsSettingsData.maxMtu != 0 ?
               dvsSettingsData.maxMtu : DEFAULT_MTU;
         dataModel.minMtuSupported = dvsSettingsData.mtuCapability != null ?
               dvsSettingsData.mtuCapability.minMtuSupported : DEFAULT_MIN_MTU;
         dataModel.maxMtuSupported = dvsSettingsData.mtuCapability != null ?
               dvsSettingsData.mtuCapability.maxMtuSupported : DEFAULT_MAX_MTU;

         // For example, 4 uplink names plus 28 available uplinks give a maximum of 32.
         dataModel.maxNumUplinks = dvsSettingsData.uplinkPortNames != null ?
               dvsSettingsData.availableUplinkCount + dvsSettingsData.uplinkPortNames.length :
               DEFAULT_MAX_NUM_UPLINKS;
         if (dvsSettingsData.description != null) {
            dataModel.description = dvsSettingsData.description;
         }

         dataModel.multicastSnoopingSupported = dvsSettingsData.multicastSnoopingSupported;
         dataModel.multicastFilteringMode = dvsSettingsData.multicastFilteringMode;

         dataModel.lldpSupported = dvsSettingsData.lldpSupported;
         if (dvsSettingsData.linkDiscoveryProtocolConfig != null) {
            dataModel.ldpOperation = dvsSettingsData.linkDiscoveryProtocolConfig.operation;
            dataModel.ldpProtocol = dvsSettingsData.linkDiscoveryProtocolConfig.protocol;
         }

         if (dvsSettingsData.contact != null) {
            dataModel.contactName = dvsSettingsData.contact.name;
            dataModel.contactDetails = dvsSettingsData.contact.contact;
         }

         dataModel.networkOffloadSpecId = dvsSettingsData.networkOffloadSpecId;
         // A null host count becomes 0.
         dataModel.hostsCount = dvsSettingsData.hostsCount != null ?
               dvsSettingsData.hostsCount.intValue() :
               0;
         dataModel.dpuCapability = dvsSettingsData.dpuCapability != null &&
               dvsSettingsData.dpuCapability.networkOffloadSupported;
         // The manager is looked up by the switch's server GUID, so the offload query reaches the
         // server that owns this switch. Specs are queried only for DPU-capable switches and
         // otherwise stay null.
         if (dataModel.dpuCapability) {
            DistributedVirtualSwitchManager manager = _dvsManagerFactory.getDistributedVirtualSwitchManager(
                  dvsMor.getServerGuid());
            dataModel.networkOffloadSpecs = manager.querySupportedNetworkOffloadSpec(
               dvsSettingsData.currentSwitchSpec);
         }
      }

      return dataModel;
   }
   
   /**
    * Determines whether the Dvs Settings action is available.
    */
   @ModelMetadata(
         type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
         propertyNamespace = "dvsedit",
         property = "actionAvailable")
   public Boolean getDvsEditSettingsActionAvailable(ManagedObjectReference dvsMor)
         throws Exception {
      // The select order fixes the value indexes read below: 0 is the capability flag and 1 is the
      // granted privileges.
      ResultSet resultSet = _queryService
            .select(OPERATION_SUPPORTED_PROPERTY, "grantedPrivileges")
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey",
                                         PropertyPredicate.ComparisonOperator.EQUAL,
                                         dvsMor))
            .fetch();

      boolean operationSupported = false;
      boolean hasPrivileges = false;
      // With no result item, or an unexpected value count, both flags stay false and the action is
      // unavailable.
      if (resultSet != null && resultSet.getItems() != null
            && !resultSet.getItems().isEmpty()) {
         List<Object> propertyValues = ((ResourceItem) resultSet.getItems().get(0)).getPropertyValues();

         if (propertyValues != null && propertyValues.size() == 2) {
            operationSupported = ((Boolean)propertyValues.get(0)).booleanValue();
            String[] allPrivileges = (String[])propertyValues.get(1);
            // Either privilege is enough; null privileges mean none are granted.
            hasPrivileges = allPrivileges != null
                  && (AuthorizationUtil.isPrivilegeGranted(
                        new String[]{MODIFY_PRIVILEGE}, allPrivileges)
                  || AuthorizationUtil.isPrivilegeGranted(
                        new String[]{RES_MGMT_PRIVILEGE}, allPrivileges));
         }
      }

      return operationSupported && hasPrivileges;
   }
}
