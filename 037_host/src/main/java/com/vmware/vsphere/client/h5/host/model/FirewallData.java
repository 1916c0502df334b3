/*
 * Query binding on HostSystem that loads a host's firewall and service configuration. It derives
 * the connections to display from them. getConnections hands both raw objects to
 * FirewallInfoConverter, keeps only enabled connections, and splits each into separate incoming
 * and outgoing entries. A direction is kept only when it has at least one raw TCP or UDP port. The
 * raw objects are transient, so Java serialization skips them.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vsphere.client.h5.host.util.FirewallInfoConverter;

import java.util.ArrayList;

@QueryBinding("HostSystem")
public class FirewallData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/firewall")
   public transient FirewallInfo firewallInfo;

   @Property("HostSystem/config/service")
   public transient ServiceInfo serviceInfo;

   /**
    * Retrieves all enabled connections
    */
   public FirewallConnections getConnections() {
      // Both inputs come from the bound properties, so they hold whatever the query loaded for
      // this host.
      FirewallConnection[] connections = FirewallInfoConverter.toFirewallConnections(firewallInfo, serviceInfo);

      //Filter enabled
      FirewallConnections connectionsData = new FirewallConnections();
      ArrayList<FirewallConnectionData> outgoingConn = new ArrayList<>();
      ArrayList<FirewallConnectionData> incomingConn = new ArrayList<>();

      for (FirewallConnection conn : connections) {
         // A disabled connection contributes nothing to either list, even if it has ports.
         if (conn.enabled) {
            // Add ports only when they are present. When a connection has an IP list and port list is empty then it
            // should not be displayed to the user
            if (conn.inboundDirectionInfo.rawTcpPorts.size() != 0 || conn.inboundDirectionInfo.rawUdpPorts.size() != 0) {
               FirewallConnectionData incomingConnData = new FirewallConnectionData();
               FirewallConnPorts incomingDirectionInfo = new FirewallConnPorts();
               incomingDirectionInfo.tcpPorts = conn.inboundDirectionInfo.tcpPorts;
               incomingDirectionInfo.udpPorts = conn.inboundDirectionInfo.udpPorts;
               incomingConnData.directionInfo = incomingDirectionInfo;
               incomingConnData.serviceName = conn.serviceName;
               incomingConnData.ipList = conn.ipList;
               incomingConn.add(incomingConnData);
            }
            // Same rule for the outbound side, checked independently of the inbound result.
            if (conn.outboundDirectionInfo.rawTcpPorts.size() != 0 || conn.outboundDirectionInfo.rawUdpPorts.size() != 0) {
               FirewallConnectionData outgoingConnData = new FirewallConnectionData();
               FirewallConnPorts outgoingDirectionInfo = new FirewallConnPorts();
               outgoingDirectionInfo.tcpPorts = conn.outboundDirectionInfo.tcpPorts;
               outgoingDirectionInfo.udpPorts = conn.outboundDirectionInfo.udpPorts;
               outgoingConnData.directionInfo = outgoingDirectionInfo;
               outgoingConnData.serviceName = conn.serviceName;
               outgoingConnData.ipList = conn.ipList;
               outgoingConn.add(outgoingConnData);
            }
         }
      }

      // Both lists are always set, possibly empty, so neither field of the result is null.
      connectionsData.outgoing = outgoingConn;
      connectionsData.incoming = incomingConn;
      return connectionsData;
   }
}
