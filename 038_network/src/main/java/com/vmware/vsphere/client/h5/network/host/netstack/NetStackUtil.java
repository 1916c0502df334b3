/*
 * Static helpers, used by the property provider, that classify stack keys against
 * NetStackInstance.SystemStackKey, derive display names, and look up instances by key. Two further
 * helpers turn DNS and search-domain form input into arrays.
 */
package com.vmware.vsphere.client.h5.network.host.netstack;

import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetStackUtil {

   private NetStackUtil() {
   }

   /**
    * A null instance gives null. A null key or the default key gives the default label, and
    * vmotion and vSphereProvisioning get their own labels. Other system keys fall back to the name
    * and then the key; non-system stacks use the name, which may be null.
    */
   public static String getNetStackInstanceName(NetStackInstance netStackInstance) {
      if (netStackInstance == null) {
         return null;
      }

      if (netStackInstance.key == null) {
         return NetworkStringUtil.getString("NetStackInstance.defaultStackName");
      }

      String name = "";
      if (isDefaultNetStackInstance(netStackInstance.key)) {
         name = NetworkStringUtil.getString("NetStackInstance.defaultStackName");
      } else if (isDedicatedNetStackInstance(netStackInstance.key)) {
         switch (NetStackInstance.SystemStackKey.valueOf(netStackInstance.key)) {
         case vmotion:
            name = NetworkStringUtil.getString("NetStackInstance.vmotionStackName");
            break;
         case vSphereProvisioning:
            name = NetworkStringUtil.getString("NetStackInstance.provisioningStackName");
            break;
         default:
            name = (netStackInstance.name != null ?
                  netStackInstance.name :
                  netStackInstance.key);
            break;
         }
      } else {
         name = (netStackInstance.name != null ?
               netStackInstance.name :
               null);
      }

      return name;
   }

   /**
    * Returns the first instance whose key equals the given key. Returns null for a null array, a
    * null key, or no match.
    */
   public static NetStackInstance getNetStackInstanceByKey(String key,
         NetStackInstance[] instanceArray) {
      if (instanceArray == null || key == null) {
         return null;
      }
      for (NetStackInstance netStackInstance : instanceArray) {
         if (key.equals(netStackInstance.key)) {
            return netStackInstance;
         }
      }
      return null;
   }

   public static boolean isDefaultNetStackInstance(String netStackInstanceKey) {
      return NetStackInstance.SystemStackKey.defaultTcpipStack.toString()
            .equals(netStackInstanceKey);
   }

   /**
    * True for any system stack key other than the default one.
    */
   public static boolean isDedicatedNetStackInstance(String netStackInstanceKey) {
      return isSystemStackKeyValue(netStackInstanceKey)
            && !isDefaultNetStackInstance(netStackInstanceKey);
   }

   /**
    * Compares against the toString of every SystemStackKey value. A null key matches none and
    * gives false.
    */
   public static boolean isSystemStackKeyValue(String netStackInstanceKey) {
      for (NetStackInstance.SystemStackKey systemStackKey : NetStackInstance.SystemStackKey
            .values()) {
         if (systemStackKey.toString().equals(netStackInstanceKey)) {
            return true;
         }
      }

      return false;
   }

   public static String[] createDnsAddresses(String updatedPreferredDns,
         String updatedAlternateDns,
         String[] addressesInitial) {
      List<String> list = new ArrayList<String>();

      if (addressesInitial != null) {
         for (String n : addressesInitial) {
            list.add(n);
         }
      }
      // make sure at least 2 are here
      while (list.size() < 2) {
         list.add("");
      }

      // replace existing addresses with the updated values
      if (updatedPreferredDns != null) {
         list.set(0, updatedPreferredDns);
      }
      if (updatedAlternateDns != null) {
         list.set(1, updatedAlternateDns);
      }

      // fill in only those values not blank
      Queue<String> queue = new LinkedBlockingQueue<String>();
      for (String address : list) {
         if (!"".equals(address)) {
            queue.add(address);
         }
      }

      // if the queue is empty, return null
      return queue.isEmpty() ? null : queue.toArray(new String[queue.size()]);
   }

   /**
    * domains must be non-null, since trim is called on it directly. For example, "  a.com   b.com
    * " gives ["a.com", "b.com"], and a blank string gives null.
    */
   public static String[] buildSearchDomains(String domains) {
      String trimmed = domains.trim();

      if ("".equals(trimmed)) {
         return null;
      }

      return trimmed.split("\\s+");
   }
}
