package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides vSphere VIM service adapter. That is the public API that solutions
 * are intended to be used in regard to vSphere VIM service.
 */
public class VimServiceAdapter {

   private final static Logger logger = LoggerFactory.getLogger(VimServiceAdapter.class);

   private static final String LOCALE = "en_US";

   private final Client client;
   private final VimServiceInstanceContentAccessor vimAccessor;
   private SessionManager vcSessionManager;

   VimServiceAdapter(Client client, VimServiceInstanceContentAccessor vimAccessor) {
      this.client = client;
      this.vimAccessor = vimAccessor;
   }

   /**
    * The request context must be set on the session manager stub before loginByToken, because the
    * signing data travels with that stub. Only InvalidLogin reaches the caller.
    */
   public void login(PrivateKey pk, SamlToken samlToken) throws InvalidLogin {

      // Kept in a field so dispose can log out the same session.
      vcSessionManager = vimAccessor.getSessionManager();

      RequestContextImpl reqCtx = prepareSignInfo(pk, samlToken);

      vimAccessor.setRequestContext(vcSessionManager, reqCtx);

      try {
         // sign in
         vcSessionManager.loginByToken(LOCALE);
      } catch (InvalidLocale e) {
         // the locale is fixed, an invalid locale is ignored
      }
   }

   /**
    * Logout / shutdown
    */
   public void dispose() {
      // Null when login was never called, so only the client shutdown runs.
      if (vcSessionManager != null) {
         // Logout comes before shutdown because it still needs the client. Its failure is only
         // logged so the shutdown still happens.
         try {
            vcSessionManager.logout();
            logger.debug("Successfully logged out.");
         } catch (Exception e) {
            logger.info("Logout from vCenter failed.", e);
         }
      }
      if (client != null) {
         try {
            client.shutdown();
            logger.debug("VLSI client shutdown OK.");
         } catch (Exception e) {
            logger.warn("Could not shutdown VLSI client.", e);
         }
      } else {
         logger.warn("VLSI Client is null. Nothing to shutdown.");
      }
   }

   public VimServiceInstanceContentAccessor getVimAccessor() {
      return vimAccessor;
   }

   public SessionManager getVcSessionManager() {
      return vcSessionManager;
   }

   public Client getClient() {
      return client;
   }

   /**
    * Prepare a request context with a sign info built from the given private
    * key and SAML token.
    */
   private RequestContextImpl prepareSignInfo(PrivateKey pk, SamlToken samlToken) {
      RequestContextImpl reqCtx = new RequestContextImpl();
      SignInfo signInfo = new SignInfoImpl(pk, samlToken);
      reqCtx.setSignInfo(signInfo);
      return reqCtx;
   }
}
