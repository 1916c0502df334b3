package com.vmware.vsphere.client.h5.host.system.securityprofile;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;

import java.util.List;

/**
 * Property provider for {@link SecurityProfileData}.
 */
public class SecurityProfilePropertyProvider implements PropertyProviderBean {
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   private QueryService _queryService;
   private QueryBindingService _queryBindingService;

   public SecurityProfilePropertyProvider(
         final QueryBindingService _queryBindingService, final QueryService _queryService) {

      this._queryBindingService = _queryBindingService;
      this._queryService = _queryService;
   }

   /**
    * This returns the necessary data from the VMODL object
    */
   @type("HostSystem")
   public SecurityProfileData getSecurityProfileSummaryData(ManagedObjectReference hostRef) {
      // Any host that is not in the connected state yields null, so callers must handle a null
      // result and never see partly filled data.
      boolean isHostConnected = isHostConnected(hostRef);
      return isHostConnected ? (SecurityProfileData) _queryBindingService
            .prepare(SecurityProfileData.class).fetch(hostRef) : null;
   }

   /**
    * Method that checks the host's connection state If the host is connected it returns true .If
    * the host is not connected it returns false
    * 
    * @param hostRef
    * @return true if host is connected and false otherwise
    */
   private boolean isHostConnected(final ManagedObjectReference hostRef) {
      boolean isHostConnected;
      // Only the connection state is selected, and the model key is matched against the reference;
      // the reference's own type picks the resource type.
      final ResultSet resultSetFromQuery = _queryService
            .select(new String[] { HOST_CONNECTION_STATE_PROPERTY })
            .from(new String[] {hostRef.getType()})
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, hostRef).fetch();

      isHostConnected = false;

      if (resultSetFromQuery != null && resultSetFromQuery.getItems() != null
            && resultSetFromQuery.getItems().size() > 0) {
         List<ResourceItem> resourceItemsList = resultSetFromQuery.getItems();
         // Only the first item's first value is read; it is the connection state because that is
         // the only property selected.
         HostSystem.ConnectionState currentConnectionState = (HostSystem.ConnectionState) resourceItemsList
               .get(0).getPropertyValues().get(0);
         isHostConnected = (HostSystem.ConnectionState.connected == currentConnectionState ? true
               : false);
      }

      return isHostConnected;
   }
}
