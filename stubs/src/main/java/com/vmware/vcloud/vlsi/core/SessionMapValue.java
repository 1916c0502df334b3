// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import com.vmware.vim.vmomi.client.common.Session;

/** An authenticated session kept in a session map. */
public class SessionMapValue {

   private final Session session;

   public SessionMapValue(Session session) {
      this.session = session;
   }

   public Session getSession() {
      return session;
   }
}
