// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * The callback of a login: once the login completes, the session map entry gets the client's session;
 * a failed login fails the entry.
 */
public class AsyncSessionCallbackImpl<T> extends BlockingFuture<T> {

   private final Client client;
   private final Future<SessionMapValue> newItem;

   public AsyncSessionCallbackImpl(Client client, Future<SessionMapValue> newItem) {
      this.client = client;
      this.newItem = newItem;
   }

   @Override
   public void set(T result) {
      super.set(result);
      newItem.set(new SessionMapValue(client.getBinding().getSession()));
   }

   @Override
   public void setException(Exception fault) {
      super.setException(fault);
      newItem.setException(fault);
   }
}
