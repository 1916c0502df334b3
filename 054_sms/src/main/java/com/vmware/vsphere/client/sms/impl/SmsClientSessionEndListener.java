package com.vmware.vsphere.client.sms.impl;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;

/**
 * Logs out the SMS services kept for a client when its session ends.
 */
public class SmsClientSessionEndListener implements ClientSessionEndListener {

   @Override
   public void sessionEnded(String clientId) {
      SmsSessionUtil.logoutAllSmsServices(clientId);
   }
}
