package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.SessionMapValue;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.common.Session;

/**
 * The value stored in the VimSessionMapImpl
 */
public class VimSessionMapValue extends SessionMapValue {

   /**
    * Guards the locale and the session so that reads and writes from different threads see each
    * other's updates.
    */
   private final Object objLock = new Object();

   /**
    * The 'locale' can be used to set the language for VC Event messages
    */
   private String locale;
   private final String username;

   public VimSessionMapValue(UserSession userSession, String username, Session session) {
      super(session);
      // The initial locale comes from the VC user session; setLocale can replace it later.
      this.locale = userSession.getLocale();
      this.username = username;
   }

   /**
    * @return i18n type of string - the 'locale'
    */
   public String getLocale() {
      synchronized (objLock) {
         return locale;
      }
   }

   public void setLocale(String locale) {
      synchronized (objLock) {
         this.locale = locale;
      }
   }

   @Override
   public Session getSession() {
      synchronized (objLock) {
         // Reads the parent's session under the same lock as the locale.
         return super.getSession();
      }
   }

   public String getUsername() {
      return username;
   }

}
