/*
 * Supplies computed properties to the data service. The first is the IP pools of a datacenter,
 * read from the owning vCenter's IpPoolManager with their names unescaped for display. The second
 * is a default name for a new datacenter under a folder. For that name, the existing datacenter
 * names that use the localized default are collected, and StringUtil builds an indexed name from
 * them.
 */
package com.vmware.vsphere.client.datacenter.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.IpPoolManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.util.ObjectNamesRetriever;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatacenterPropertyProvider implements PropertyProviderBean {

   /**
    * Computed once when the class is loaded and shared by every instance; it is both the search
    * filter and the base of the generated name.
    */
   private static final String DEFAULT_DATACENTER_NAME = MixedServiceUtil
         .getLocalizedString("defaultDatacenterName");

   private static final String DATACENTER_TYPE = Datacenter.class.getSimpleName();

   private static final Log _logger = LogFactory.getLog(DatacenterPropertyProvider.class);

   private DataService _dataService;

   public DatacenterPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Answers the IP pool property for Datacenter objects; it returns exactly what queryIpPools
    * gives and unescapes names only when that array is non-null.
    */
   @type("Datacenter")
   public IpPool[] getIpPools(ManagedObjectReference dcRef) throws Exception {
      String serviceGuid = dcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      ManagedObjectReference managerRef = content.getIpPoolManager();
      IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);
      IpPool[] pools = manager.queryIpPools(dcRef);
      if (pools != null) {
         unescapeSpecialChars(pools);
      }
      return pools;
   }

   /**
    * Changes the pool objects in place, replacing each name with its unescaped form.
    */
   private void unescapeSpecialChars(IpPool[] pools) {
      for (IpPool pool : pools) {
         pool.name = MixedUtil.unescapeVimEntityNameSpecialChars(pool.name);
      }
   }

   @type("Folder")
   public String getNewUniqueDatacenterName(ManagedObjectReference context) {
      // Get all datacenters with the default name from the provided
      // context and below.
      ArrayList<String> existingNames = getAllDatacenterNames(context);

      // getIndexedString receives the existing names, the default base name and a single space as
      // the separator.
      String newUniqueDatastoreName = StringUtil.getIndexedString(existingNames,
            DEFAULT_DATACENTER_NAME, " ");
      return newUniqueDatastoreName;
   }

   /**
    * Searches from context across the vCenter for Datacenter objects matching the default name; on
    * any failure it logs the exception and returns null, which is then passed on to
    * getIndexedString.
    */
   private ArrayList<String> getAllDatacenterNames(ManagedObjectReference context) {
      ArrayList<String> existingNames = null;
      try {
         existingNames = ObjectNamesRetriever.getNamesOfAllObjectsWithinVC(_dataService, context,
               DATACENTER_TYPE, DEFAULT_DATACENTER_NAME);
      } catch (Exception e) {
         _logger.error(e);
      }

      return existingNames;
   }

}
