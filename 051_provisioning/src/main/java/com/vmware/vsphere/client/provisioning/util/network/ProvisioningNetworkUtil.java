/*
 * Reports whether an IP pool has allocation enabled for the requested protocol, checking only the
 * matching IPv4 or IPv6 config.
 */
package com.vmware.vsphere.client.provisioning.util.network;

import com.vmware.vcenter.ovf.IpAllocationParams.IpProtocol;
import com.vmware.vim.binding.vim.vApp.IpPool;

public class ProvisioningNetworkUtil {
   public static boolean isProtocolSupportedByIpPool(IpPool ipPool, IpProtocol ipProtocol) {
      if (ipPool != null && ipProtocol != null) {
         // A null pool, protocol or config yields false rather than an error; any protocol other
         // than IPV4 or IPV6 falls through to false.
         if (IpProtocol.IPV4.equals(ipProtocol) && (ipPool.ipv4Config != null)
               && ipPool.ipv4Config.ipPoolEnabled) {
            return true;
         }
         if (IpProtocol.IPV6.equals(ipProtocol) && (ipPool.ipv6Config != null)
               && ipPool.ipv6Config.ipPoolEnabled) {
            return true;
         }
         return false;
      } else {
         return false;
      }
   }
}
