/*
 * Finds, for a set of network references, the IP pool bound to each network and whether all of
 * them offer DHCP and enabled address ranges for IPv4 and IPv6. getIpPoolData walks the networks,
 * reading each name and calling getIpPool. getIpPool reads the network's pool name, reaches the IP
 * pool manager of the vCenter service the network belongs to, and searches that datacenter's pools
 * by name. Property reads go through two private helpers that turn any query error or wrong-typed
 * value into a MethodFault.
 */
package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.IpPoolManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.vapp.VAppIpPoolData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to help manage IP pools.
 *
 */
public class IpPoolUtil {
   private static final Log _logger = LogFactory.getLog(IpPoolUtil.class);

   public static VAppIpPoolData getIpPoolData(ManagedObjectReference[] networks, DataService dataService)
         throws Exception {
      VAppIpPoolData result = new VAppIpPoolData();

      if (networks == null) {
         return result;
      }
      // The four flags start true and are only ever cleared below, so each ends true only if every
      // network passes that check; an empty array leaves all four true, while a null array returns
      // before they are set.
      result.dhcpV4Present = true;
      result.dhcpV6Present = true;
      result.ipV4RangePresent = true;
      result.ipV6RangePresent = true;

      for (ManagedObjectReference network : networks) {
         String networkName = getStringProperty(dataService, network, "name", false);
         IpPool pool = getIpPool(network, dataService);

         // A network without a pool is still stored under its name, with a null value, and clears
         // all four flags at once.
         result.ipPoolMap.put(networkName, pool);
         if (pool == null) {
            result.dhcpV4Present = false;
            result.dhcpV6Present = false;
            result.ipV4RangePresent = false;
            result.ipV6RangePresent = false;
         } else {
            IpPool.IpPoolConfigInfo ipv4Config = pool.ipv4Config;
            IpPool.IpPoolConfigInfo ipv6Config = pool.ipv6Config;

            // A null config, or a null or false flag, counts as absent; for example a pool whose
            // ipv4Config has dhcpServerAvailable true but whose ipv6Config is null clears only the
            // two IPv6 flags.
            if (ipv4Config == null || ipv4Config.dhcpServerAvailable == null
                  || ipv4Config.dhcpServerAvailable == false) {
               result.dhcpV4Present = false;
            }

            if (ipv6Config == null || ipv6Config.dhcpServerAvailable == null
                  || ipv6Config.dhcpServerAvailable == false) {
               result.dhcpV6Present = false;
            }

            if (ipv4Config == null || ipv4Config.ipPoolEnabled == null
                  || ipv4Config.ipPoolEnabled == false) {
               result.ipV4RangePresent = false;
            }

            if (ipv6Config == null || ipv6Config.ipPoolEnabled == null
                  || ipv6Config.ipPoolEnabled == false) {
               result.ipV6RangePresent = false;
            }
         }
      }
      return result;
   }

   public static IpPool getIpPool(ManagedObjectReference network, DataService dataService)
         throws Exception {
      // The pool name is read as optional, so a network with no pool name, or an empty one, yields
      // null instead of a fault.
      String poolName = getStringProperty(dataService, network, "summary.ipPoolName", true);

      if (poolName == null || poolName.isEmpty()) {
         return null;
      }
      // The network's server GUID selects the vCenter service whose IP pool manager is used, and
      // pools are listed per datacenter, so the network's "dc" property supplies that scope.
      String serviceGuid = network.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      ManagedObjectReference managerRef = content.getIpPoolManager();
      IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);
      ManagedObjectReference datacenterRef = getDatacenter(network, dataService);
      IpPool[] pools = manager.queryIpPools(datacenterRef);

      if (pools == null) {
         _logger.error("IP pool: " + poolName + " not found in the datacenter: " + datacenterRef);
         return null;
      }
      for (IpPool pool : pools) {
         // Names must match exactly; the first match wins and no match yields null.
         if (pool.name.equals(poolName)) {
            return pool;
         }
      }
      return null;
   }

   /**
    * With optional true a missing value comes back as null; with false the caller gets either a
    * string or a MethodFault.
    */
   private static String getStringProperty(DataService dataService, ManagedObjectReference moRef,
         String property, boolean optional)
         throws MethodFault
   {
      try {
         Object result = QueryUtil.getProperty(dataService, moRef, property);

         // A non-string value, or a null one of a property that is not optional, is reported as an
         // invalid entity. That fault and any query error both leave through
         // MixedUtil.getMethodFault.
         if (!(result instanceof String) && !(optional && result == null)) {
            throw MixedUtil.getInvalidEntityFault();
         }
         return (String) result;

      } catch (Exception e) {
         throw MixedUtil.getMethodFault(e);
      }
   }

   private static ManagedObjectReference getDatacenter(ManagedObjectReference network,
         DataService dataService)
         throws MethodFault
   {
      try {
         Object result = QueryUtil.getProperty(dataService, network, "dc");

         // Null or any non-reference value is reported as an invalid entity, which the catch below
         // passes through MixedUtil.getMethodFault like any query error.
         if (!(result instanceof ManagedObjectReference)) {
            throw MixedUtil.getInvalidEntityFault();
         }
         return (ManagedObjectReference) result;

      } catch (Exception e) {
         throw MixedUtil.getMethodFault(e);
      }
   }

}
