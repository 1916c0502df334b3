package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vise.security.UserSessionListener;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * A class to handle notifications for user session
 */
public class SsoAdminSessionListener
   implements UserSessionListener {

   @Override
   public void sessionStarted(HttpSessionEvent se, Locale locale) throws Exception {
      // No operation, this method is defined in order to implement the
      // UserSessionListener interface
   }

   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      // Frees the admin resources that AdminServiceBase holds for this session once the user's
      // session ends.
      AdminServiceBase.releaseResources(se.getSession());
   }
}
