/*
 * Flat and per-group server lists for the current user session.
 */
package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.ServerInfo;

public class UserSessionServerInfo {

   public volatile ServerInfo[] serversInfo;

   public ServerInfo[][] linkedServersInfo;
}
