package com.vmware.vsphere.client.security;

import com.vmware.vsphere.client.usersession.ServerInfoEx;

import java.util.List;

/**
 * A source of vCenter servers.
 */
public interface VcSource {

   /** Returns list of the VC Servers **/
   List<ServerInfoEx> getVcs();
}
