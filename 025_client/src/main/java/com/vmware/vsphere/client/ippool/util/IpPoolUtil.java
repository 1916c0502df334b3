/*
 * Gathers IP pool data for a set of networks. getIpPoolData looks up each network's name and its
 * pool through getIpPool, stores the pool in the result map under that name, and ANDs four flags
 * (IPv4/IPv6 DHCP availability, IPv4/IPv6 range enablement) so that a flag stays true only if
 * every pool supports it. getIpPool reads the pool name and datacenter through the DataService,
 * then queries the IpPoolManager of the vCenter that owns the network. Failed property reads
 * surface as MethodFault.
 */
package com.vmware.vsphere.client.ippool.util;

import com.vmware.vim.binding.vim.IpPoolManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpPoolUtil {

   private static final Log _logger = LogFactory.getLog(IpPoolUtil.class);

   /**
    * Null networks returns a fresh result without touching the flags. An empty array returns all
    * four flags true and an empty map. Example: with two networks where only the second pool lacks
    * an IPv6 DHCP server, dhcpV6Present ends false.
    */
   public static VAppIpPoolData getIpPoolData(ManagedObjectReference[] networks,
         DataService dataService) throws Exception {

      VAppIpPoolData result = new VAppIpPoolData();
      IpPool pool = null;
      if (networks == null) {
         return result;
      }
      // By default all DHCP and IPRange are present and they will be removed if there is
      // a problem caused by one of the Ip Pools
      result.dhcpV4Present = result.dhcpV6Present = result.ipV4RangePresent = result.ipV6RangePresent = true;

      IpPool.IpPoolConfigInfo ipv4Config = null;
      IpPool.IpPoolConfigInfo ipv6Config = null;
      for (ManagedObjectReference network : networks) {
         // The name is mandatory, so a null or non-String value throws a MethodFault and aborts
         // the whole call.
         String networkName = getStringProperty(dataService, network, "name", false);

         pool = getIpPool(network, dataService);
         // Invalid or missing pool
         result.ipPoolMap.put(networkName, pool);
         // A null pool is still put in the map. It has no name, was denied or was not found, and
         // it turns off all four features for the whole set.
         if (pool == null) {
            // Set all features to false
            result.dhcpV4Present = result.dhcpV6Present = result.ipV4RangePresent = result.ipV6RangePresent = false;
         } else {
            ipv4Config = pool.ipv4Config;
            ipv6Config = pool.ipv6Config;
            // One network not present wipe the general data
            if (ipv4Config == null || ipv4Config.dhcpServerAvailable == null
                  || !ipv4Config.dhcpServerAvailable) {
               result.dhcpV4Present = false;
            }

            if (ipv6Config == null || ipv6Config.dhcpServerAvailable == null
                  || !ipv6Config.dhcpServerAvailable) {
               result.dhcpV6Present = false;
            }

            // One network not enabled -> remove support for all networks
            if (ipv4Config == null || ipv4Config.ipPoolEnabled == null
                  || !ipv4Config.ipPoolEnabled) {
               result.ipV4RangePresent = false;
            }

            if (ipv6Config == null || ipv6Config.ipPoolEnabled == null
                  || !ipv6Config.ipPoolEnabled) {
               result.ipV6RangePresent = false;
            }
         }

      }

      return result;
   }

   /**
    * Returns null when the name is missing or empty, when permission is denied, when the query
    * returns null, or when no pool name matches exactly. The name is read as optional, so its
    * absence is not an error.
    */
   public static IpPool getIpPool(ManagedObjectReference network,
         DataService dataService) throws Exception {

      String poolName = getStringProperty(dataService, network,
            "summary.ipPoolName", true);
      if (poolName == null || poolName.isEmpty()) {
         return null;
      }

      String serviceGuid = network.getServerGuid();

      // The network's server GUID selects the vCenter whose IpPoolManager is queried, so the pools
      // come from the same server as the network.
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      ManagedObjectReference managerRef = content.getIpPoolManager();
      IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);
      ManagedObjectReference datacenterRef = getDatacenter(network, dataService);

      IpPool[] pools = null;
      try {
         // Only NoPermission is turned into a null result, logged at debug level. Any other fault
         // propagates.
         pools = manager.queryIpPools(datacenterRef);
      } catch (NoPermission e) {
         String datacenterUrn = datacenterRef != null ? datacenterRef.toString() : "null";
         _logger.debug("Permission to query ip pools for datacenter was denied. No System.Read on datacenter "
               + datacenterUrn);
         return null;
      }

      if (pools == null) {
         _logger.error("IP pool: " + poolName
                     + " not found in the datacenter: " + datacenterRef);
         return null;
      }

      // The first pool with an exactly equal, case-sensitive name wins.
      for (IpPool pool : pools) {
         if (pool.name.equals(poolName)) {
            return pool;
         }
      }

      return null;
   }

   /**
    * With optional set, null is returned as is. Any other non-String value, and any query failure,
    * is converted by MixedUtil.getMethodFault and rethrown.
    */
   private static String getStringProperty(DataService dataService, ManagedObjectReference moRef, String property,
         boolean optional) throws MethodFault {
      try {
         Object result = QueryUtil.getProperty(dataService, moRef, property);
         if ((optional && result == null) || result instanceof String) {
            return (String) result;
         } else {
            throw MixedUtil.getInvalidEntityFault();
         }
      } catch (Exception e) {
         throw MixedUtil.getMethodFault(e);
      }
   }

   /**
    * The dc property must be a ManagedObjectReference; anything else becomes a MethodFault.
    */
   private static ManagedObjectReference getDatacenter(ManagedObjectReference network,
         DataService dataService) throws MethodFault {
      try {
         Object result = QueryUtil.getProperty(dataService, network, "dc");
         if (result instanceof ManagedObjectReference) {
            return (ManagedObjectReference) result;
         } else {
            throw MixedUtil.getInvalidEntityFault();
         }
      } catch (Exception e) {
         throw MixedUtil.getMethodFault(e);
      }
   }

}
