/*
 * When a client session ends, passes its client id to PbmSessionUtil.logoutAllPbmServices.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;

public class PbmClientSessionEndListener implements ClientSessionEndListener {

   @Override
   public void sessionEnded(String clientId) {
      PbmSessionUtil.logoutAllPbmServices(clientId);
   }

}
