/*
 * Ports for one direction, held both as display strings and as lists of raw integer pairs.
 * FirewallData tests the raw lists' sizes.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.vise.util.Pair;

import java.util.List;

public class FirewallConnectionDirectionInfo {
   public String direction;
   public String tcpPorts;
   public String udpPorts;
   public String combinedPorts;
   public List<Pair<Integer, Integer>> rawTcpPorts;
   public List<Pair<Integer, Integer>> rawUdpPorts;
}
