/*
 * Supplies a boolean property on Datastore objects that tells whether the delete-datastore action
 * is allowed. The query service from the factory finds the connected hosts of the datastore along
 * with their grantedPrivileges. AuthorizationUtil then checks each host's privileges against
 * Host.Config.Storage, and the first host that grants it makes the result true.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.security.AuthorizationUtil;

/**
 * Resolves if an action is available (allowed) or not for a given object.
 */
public class StorageActionResolverPropertyProvider implements PropertyProviderBean {

   private static final String RUNTIME_CONNECTION_STATE = "runtime.connectionState";
   private static final String DATASTORE_RELATION = "datastore";

   /**
    * The required privilege, held in an array because isPrivilegeGranted takes the required
    * privileges as a String array.
    */
   private static final String[] HOST_CONFIG_STORAGE_PRIV = new String[] { "Host.Config.Storage" };

   private QueryService _queryService;


   public StorageActionResolverPropertyProvider(
         QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * The delete action is available if any connected host of the datastore grants the
    * storage configuration privilege.
    */
   @type(value = "Datastore")
   public boolean getIsDeleteDatastoreActionAvailable(ManagedObjectReference dsRef)
         throws Exception {
      // Returns the granted privileges of each host whose connection state is connected and whose
      // datastore relation matches dsRef; hosts that are not connected are never considered.
      ResultSet hostsResult = _queryService
            .select("grantedPrivileges")
            .from(HostSystem.class.getSimpleName())
            .where(
                  LogicalOperator.AND,
                  new PropertyPredicate(RUNTIME_CONNECTION_STATE,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        HostSystem.ConnectionState.connected),
                  new PropertyPredicate(DATASTORE_RELATION,
                        PropertyPredicate.ComparisonOperator.EQUAL, dsRef))
            .fetch();

      // A null result, a null item list or no granting host all yield false; the loop returns at
      // the first host that grants the privilege.
      if (hostsResult != null && hostsResult.getItems() != null) {

         for (ResourceItem resourceItem : hostsResult.getItems()) {
            if (AuthorizationUtil.isPrivilegeGranted(HOST_CONFIG_STORAGE_PRIV,
                  (String[]) resourceItem.get("grantedPrivileges"))) {
               return true;
            }
         }
      }

      return false;
   }

}
