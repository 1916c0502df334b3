package com.vmware.vsphere.client.h5.network.host.migratevmkadapter;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model.DestinationStandardPortGroupInitialInfo;
import com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model.HostDataQueryBinding;
import com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model.HostStandardPortGroupInfo;
import com.vmware.vsphere.client.h5.network.host.vnic.VnicUtils;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.h5.network.util.VlanUtil;

/**
 * Property Provider for MigrateVmkAdapterToVssWizard defined as PropertyProviderBean
 */
public class MigrateVmkAdapterToVssPropertyProvider implements PropertyProviderBean {
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;

   private static final String HOST_PORT_GROUPS = "config.network.portgroup";
   private static final String HOST_VNICS = "config.network.vnic";

   public MigrateVmkAdapterToVssPropertyProvider(QueryBindingService queryBindingService,
         QueryService queryService) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Returns the name of the provided host
    * @param hostRef
    *           MoRef of the host to query.
    * @return string representing host name for the wizard title
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace =
         "vmkmigratewizard", property = "hostName")
   public String getHostName(ManagedObjectReference hostRef) {
      HostDataQueryBinding hostData =
            (HostDataQueryBinding) _queryBindingService.prepare(HostDataQueryBinding.class).fetch(
                  hostRef);
      return hostData.name;
   }

   /**
    * Returns available vlanIds and next available label for a standard
    * portgroup for the provided host
    * @param hostRef
    *           MoRef of the host to query.
    * @param portGroupInfo
    *           info about the source PortGroup and vmk that is being migrated to a VSS
    * @return info about the destination portgroup that the user configures in the wizard's
    *         network selection page
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace =
         "vmkmigratewizard", property =
   "standardPortGroupInfo")
   public HostStandardPortGroupInfo getStandardPortGroupInfo(ManagedObjectReference hostRef,
         DestinationStandardPortGroupInitialInfo portGroupInfo) {

      // portGroupInfo is dereferenced without a check, so it must not be null.
      String uniqueNamePrefix = portGroupInfo.portGroupUniquePreffix;
      String vmkAdapter = portGroupInfo.vmkDevice;
      HostStandardPortGroupInfo hostStandardPortgroupInfo = new HostStandardPortGroupInfo();

      // One query fetches both the host's port groups and its vnics.
      ResultSet resultSet =
            _queryService.select(HOST_PORT_GROUPS, HOST_VNICS).from(hostRef.getType())
                  .where(new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, hostRef))
                  .fetch();
      PortGroup portGroups[] = null;
      VirtualNic vnics[] = null;
      // If several rows come back, a later row's non-empty arrays replace earlier ones. Null or
      // empty arrays leave the variables null, and the helpers below receive that null.
      if (!ArrayUtil.isNullOrEmpty(resultSet.getItems())) {
         for (ResourceItem item : resultSet.getItems()) {
            if (item.get(HOST_PORT_GROUPS) instanceof Object[]) {
               Object[] portGroupsResArray = (Object[]) item.get(HOST_PORT_GROUPS);
               if (!ArrayUtil.isNullOrEmpty(portGroupsResArray)) {
                 // This casts the value straight to the typed array, so at runtime it must be a
                 // PortGroup[] and not a plain Object[].
                 portGroups = (PortGroup[]) (PortGroup[]) portGroupsResArray;
               }
            }
            if (item.get(HOST_VNICS) instanceof Object[]) {
               Object[] vnicsResArray = (Object[]) item.get(HOST_VNICS);
               if (!ArrayUtil.isNullOrEmpty(vnicsResArray)) {
                  vnics = (VirtualNic[]) (VirtualNic[]) vnicsResArray;
               }
            }
         }
      }

      // If the vmk adapter is not on the host, sourcePortGroupVlanId is left unset. The label and
      // VLAN ids are still filled in.
      VirtualNic virtualNic = VnicUtils.getVnicByDevice(vnics, vmkAdapter);
      if (virtualNic != null) {
         String sourcePortGroupName = virtualNic.portgroup;
         PortGroup sourcePortGroup = null;
         if (portGroups != null && sourcePortGroupName != null) {
            // There is no break, so if several groups share the name, the last match wins.
            for (PortGroup portGroup : portGroups) {
               if (sourcePortGroupName.equals(portGroup.getSpec().name)) {
                  sourcePortGroup = portGroup;
               }
            }
         }
         if (sourcePortGroup != null) {
            hostStandardPortgroupInfo.sourcePortGroupVlanId =
                  sourcePortGroup.getSpec().vlanId;
         }
      }
      // pick and set unique label
      hostStandardPortgroupInfo.networkLabel = NetworkUtil.getUniqueName(portGroups, uniqueNamePrefix);
      // collect the vlan ids available on this host
      hostStandardPortgroupInfo.vlanIds = VlanUtil.getAvailableVlanIds(portGroups);
      return hostStandardPortgroupInfo;
   }
}
