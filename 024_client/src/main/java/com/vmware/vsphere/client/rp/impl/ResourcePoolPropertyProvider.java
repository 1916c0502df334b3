/*
 * Supplies computed properties for resource pools through the data service. getIsHostConnected
 * follows the pool's owner. A cluster owner counts as connected; otherwise the connection state of
 * the owner's first related host decides, and missing data is treated as connected.
 * getUniqueRpName builds a localized name from an old name plus a counter, and raises the counter
 * until no related pool already uses that name.
 */
package com.vmware.vsphere.client.rp.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourcePoolPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(ResourcePoolPropertyProvider.class);

   private static final String RESOURCE_BUNDLE_NAME = "RpService";
   
   private DataService _dataService;

   public ResourcePoolPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }
   
   /**
    * Reads the connection state of the host of a target resource pool.
    */
   @type("ResourcePool,VirtualApp")
   public boolean getIsHostConnected(ManagedObjectReference resourcePoolRef) 
      throws Exception {

      // Throws an invalid-entity fault when the owner property is not a managed object reference.
      ManagedObjectReference mor = getOwner(resourcePoolRef);
      
      // A cluster owner returns true at once, so no host query is made for it.
      if (ManagedObjectUtil.isOfType(mor, ClusterComputeResource.class.getSimpleName())) {
         return true;
      }
      
      return getIsConnectedFromQueryResult(
            // Query which will retrieve the connection state for the related objects
            QueryUtil.getPropertyForRelatedObjects(_dataService, mor,
               "host", HostSystem.class.getSimpleName(), "runtime.connectionState"));
   }
   
   @type("ResourcePool")
   public String getUniqueRpName(ManagedObjectReference resourcePoolRef, String oldName) 
      throws Exception {
      // A null old name yields a null result, with no query made.
      if ( oldName == null ) {
         return null;
      }
      String format = getLocalizedString("graftedFrom");
      // The localized format is filled with the old name and a single space, and the counter is
      // appended to that text below.
      String newNameStart = String.format(format, oldName, " ");
      int i = 1;
      PropertyValue[] results = QueryUtil.getPropertyForRelatedObjects(_dataService, resourcePoolRef, 
            "resourcePool", ResourcePool.class.getSimpleName(), "name");
      List<String> pvs = new ArrayList<String>();
      for(int j = 0; j < results.length; j++) {
         pvs.add((String)results[j].value);
      }
      // Example: if related pools already use the start followed by 1 and 2, the loop stops at 3.
      // The match is exact string equality.
      while(pvs.contains(newNameStart + i)) {
         i++;
      }
      return newNameStart + i;
   }

   private ManagedObjectReference getOwner(ManagedObjectReference rpMoRef) throws Exception {
      
      Object owner = QueryUtil.getProperty(_dataService, rpMoRef, "owner"); 
      
      if (owner instanceof ManagedObjectReference) {
         return (ManagedObjectReference)owner;
      } else {
         throw MixedUtil.getInvalidEntityFault();
      }
   }
   
   // Create a boolean for the isHostConnected variable based on the first host's connection state
   private boolean getIsConnectedFromQueryResult(PropertyValue[] hostQueryResults) {
      // No data, or data of an unexpected type, defaults to true rather than reporting the host as
      // disconnected.
      if (hostQueryResults == null || hostQueryResults.length == 0) {
         _logger.warn("Unable to retrieve runtime.connectionState for host");
         return true;
      }
      
      // Only the first result is checked, even when the owner has several hosts.
      Object value = hostQueryResults[0].value;
      if (!(value instanceof HostSystem.ConnectionState)) {
         _logger.warn("Unable to retrieve runtime.connectionState for host");
         return true;
      }
      
      return ((HostSystem.ConnectionState) value) == HostSystem.ConnectionState.connected;
   }
   
   /**
    * Looks the key up in the RpService bundle, loaded with this class's class loader.
    */
   private String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, 
         this.getClass().getClassLoader());
   }
}
