/*
 * When a client session ends, asks PbmSessionUtil to log out the PBM services kept for that
 * session ID.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;

/**
 * Listener for client session end
 */
public class PbmClientSessionEndListener implements ClientSessionEndListener
{
   @Override
   public void sessionEnded(String clientSessionId)
   {
      PbmSessionUtil.logoutAllPbmServices(clientSessionId);
   }
}
