/*
 * Checked exception whose message is always the localized error.serviceUnavailable string, with
 * the underlying failure kept as the cause.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

public class SmsServiceUnableToConnectException extends Exception {

   private static final long serialVersionUID = 1L;

   public SmsServiceUnableToConnectException(Throwable cause) {
      super(ModulesApiUtil.getString("error.serviceUnavailable"), cause);
   }
}
