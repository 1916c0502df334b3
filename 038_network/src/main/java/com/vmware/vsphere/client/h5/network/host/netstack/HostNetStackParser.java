/*
 * Static helpers that merge a reconfigure spec into existing host network objects.
 * buildReconfiguredNetStack builds a new instance that keeps only the original key and takes the
 * rest from the spec. Its DNS part is merged by buildUpdatedDnsConfig. That merge copies the
 * initial config field by field and then overrides only the fields the spec sets; the final DHCP
 * flag decides which fields can change.
 */
package com.vmware.vsphere.client.h5.network.host.netstack;

import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackReconfigureSpec;

/**
 * Utils to buid updated {@link NetStackInstance} objects from reconfigure specs
 *
 */
public class HostNetStackParser {

   private HostNetStackParser() {
      // no instance
   }

   public static NetStackInstance buildReconfiguredNetStack(
         NetStackInstance initialNetStack, NetStackReconfigureSpec reconfigureSpec) {
      NetStackInstance mutatedNetStack = new NetStackInstance();
      // The key is the only value kept from the initial instance; it tells the host which stack to
      // edit.
      mutatedNetStack.key = initialNetStack.key;
      // Name, route config, congestion algorithm and connection limit are taken from the spec as
      // given. A null value is passed on as null, not replaced by the initial value.
      mutatedNetStack.name = reconfigureSpec.name;
      mutatedNetStack.dnsConfig =
            HostNetStackParser.buildUpdatedDnsConfig(initialNetStack.dnsConfig,
                  reconfigureSpec.dnsConfig);
      mutatedNetStack.ipRouteConfig = reconfigureSpec.ipRouteConfig;
      mutatedNetStack.congestionControlAlgorithm =
            reconfigureSpec.congestionControlAlgorithm;
      mutatedNetStack.requestedMaxNumberOfConnections =
            reconfigureSpec.requestedMaxNumberOfConnections;

      return mutatedNetStack;
   }

   public static DnsConfig buildUpdatedDnsConfig(DnsConfig dnsConfigInitial,
         NetStackReconfigureSpec.DnsReconfigureSpec reconfigureSpec) {
      // A null spec means no DNS change. The caller then receives null, and the netstack builder
      // stores null as the stack's DNS config.
      if (reconfigureSpec == null) {
         return null;
      }

      // A new object is built, so the initial config is not modified. The address and search
      // domain arrays are assigned by reference, so the new object shares them with the initial
      // config.
      DnsConfig dnsConfigUpdated = new DnsConfig();
      dnsConfigUpdated.dhcp = dnsConfigInitial.dhcp;
      dnsConfigUpdated.virtualNicDevice = dnsConfigInitial.virtualNicDevice;
      dnsConfigUpdated.hostName = dnsConfigInitial.hostName;
      dnsConfigUpdated.domainName = dnsConfigInitial.domainName;
      dnsConfigUpdated.address = dnsConfigInitial.address;
      dnsConfigUpdated.searchDomain = dnsConfigInitial.searchDomain;

      // A null flag keeps the current DHCP setting.
      if (reconfigureSpec.isDhcpEnabled != null) {
         dnsConfigUpdated.dhcp = reconfigureSpec.isDhcpEnabled;
      }
      // Only the vnic choice applies under DHCP; otherwise only the static fields apply. Example:
      // initial DHCP on, spec turns it off and sets hostName "h1" and selectedVnic "vmk1". Then
      // hostName becomes "h1" and the vnic device stays as copied.
      if (dnsConfigUpdated.dhcp) {
         if (reconfigureSpec.selectedVnic != null) {
            dnsConfigUpdated.virtualNicDevice = reconfigureSpec.selectedVnic;
         }
      } else {
         if (reconfigureSpec.hostName != null) {
            dnsConfigUpdated.hostName = reconfigureSpec.hostName;
         }
         if (reconfigureSpec.domainName != null) {
            dnsConfigUpdated.domainName = reconfigureSpec.domainName;
         }
         // If the preferred or alternate DNS addresses have been modified,
         // update the DNS addresses list
         if (reconfigureSpec.preferredDns != null
               || reconfigureSpec.alternateDns != null) {
            dnsConfigUpdated.address =
                  NetStackUtil.createDnsAddresses(reconfigureSpec.preferredDns,
                        reconfigureSpec.alternateDns, dnsConfigUpdated.address);
         }
         // We mutate the search domains, only if they have been modified
         if (reconfigureSpec.searchDomains != null) {
            dnsConfigUpdated.searchDomain =
                  NetStackUtil.buildSearchDomains(reconfigureSpec.searchDomains);
         }
      }
      return dnsConfigUpdated;
   }


}
