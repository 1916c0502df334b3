package com.vmware.vsphere.client.h5.network.host.portgroup;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.EditPortgroupDialogData;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.PortgroupDetailsData;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostStandardPortgroupInfo;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides portgroup specific data for a specified host.
 * 
 * @see {@link PropertyProviderBean}
 */
public class HostPortgroupPropertyProvider implements PropertyProviderBean {
   
   /**
    * Host property path listing the standard port groups.
    */
   private static final String HOST_PORT_GROUPS = "config.network.portgroup";
   private final QueryExecutor _queryExecutor;
   private final QueryBindingService _queryBindingService;
   
   public HostPortgroupPropertyProvider(
         QueryBindingService queryBindingService,
         QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
      _queryBindingService = queryBindingService;
   }
   
   /**
    * Gets the portgroup dialog data for a specified host.
    * 
    * @param hostRef
    *           - The host for which the portgroup dialog data is fetched.
    * @param portgroupKey
    *           - The port group key to get portgroup details of.
    * @return - Returns the EditPortgroupDialogData model containing the data
    *         for portgroup dialog.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "portgroup",
                  property = "portgroupDialogData")
   public EditPortgroupDialogData getPortgroupDialogData(ManagedObjectReference hostRef,
                                                         String portgroupKey) {
      // A null or empty key is rejected with IllegalArgumentException before any query is made.
      if (StringUtils.isEmpty(portgroupKey)) {
         throw new IllegalArgumentException("Invalid key value: " + portgroupKey);
      }
      
      PortgroupDetailsData portgroupDetailsData =
            _queryBindingService.prepare(PortgroupDetailsData.class).fetch(hostRef);
      
      // PortGroupParser finds the port group for the key inside the fetched host data.
      return PortGroupParser.createEditPortgroupDialogData(portgroupKey, portgroupDetailsData);
   }
   
   /**
    * Generates a unique name from the passed standard portgroup prefix and the
    * existing portgroups name. Gets all available vlanIds from the passed host
    * not used by the current portgroups.
    * 
    * @param hostRef
    * @param uniqueNamePrefix
    * @return
    * @throws Exception
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "portgroup",
                  property = "hostStandardPortgroupInfo")
   public HostStandardPortgroupInfo getHostStandardPortgroupInfo(ManagedObjectReference hostRef,
                                                                 String uniqueNamePrefix)
         throws Exception {
      HostStandardPortgroupInfo hostStandardPortgroupInfo = new HostStandardPortgroupInfo();
      // The unique name and the free VLAN IDs are both derived from this single read, so they
      // describe the same set of port groups.
      PortGroup[] portGroups =
            (PortGroup[]) _queryExecutor.getProperty(hostRef, HOST_PORT_GROUPS);
      
      // The prefix is combined with the existing port group names so the result does not collide
      // with any of them.
      hostStandardPortgroupInfo.uniquePortGroupName =
            NetworkUtil.getUniqueName(portGroups, uniqueNamePrefix);
      // VLAN IDs already used by these port groups are excluded from the returned list.
      hostStandardPortgroupInfo.vlanIds = VlanUtil.getAvailableVlanIds(portGroups);
      
      return hostStandardPortgroupInfo;
   }
}
