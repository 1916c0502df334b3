/*
 * The enabled connections, split into incoming and outgoing lists by FirewallData.getConnections.
 */
package com.vmware.vsphere.client.h5.host.model;

import java.util.ArrayList;

public class FirewallConnections {
   public ArrayList<FirewallConnectionData> incoming;
   public ArrayList<FirewallConnectionData> outgoing;
}
