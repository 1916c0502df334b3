/*
 * Fills a pending session future for one service-locator endpoint. A subclass supplies the client,
 * which is then logged in against the key's service locator, with the result reported through a
 * callback tied to both the client and the future. A failure to create the client is set on the
 * future directly. A failure during login or while waiting is passed to the callback.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.AbstractValidatingFutureMap;
import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.AsyncSessionCallbackImpl;
import com.vmware.vcloud.vlsi.core.SessionMapValue;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.util.concurrent.TimeUnit;

/**
 * The session map base implementation based on Futures. You can plugin
 * the behavior of Client creation from the subclass.
 */
public abstract class AbstractVimFutureSessionMap extends AbstractValidatingFutureMap<ServiceLocatorEndpointHandle, SessionMapValue> {
   protected abstract Client createClient(AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> behavior, ServiceLocatorEndpointHandle key);

   @Override
   public void newSession(AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> behavior, ServiceLocatorEndpointHandle key, Future<SessionMapValue> newItem, int timeoutSecs) {

      Client client = null;
      try {
         // If createClient fails there is no client to log in, so the exception goes on the future
         // and the method returns before any callback is built.
         client = createClient(behavior, key);
      } catch (Exception e) {
         newItem.setException(e);
         return;
      }

      AsyncSessionCallbackImpl<UserSession> callback = new AsyncSessionCallbackImpl<UserSession>(client, newItem);
      try {
         VlsiClientFactory.authenticateVimClient(client, key.getServiceLocator(), callback);
         // Blocks for at most timeoutSecs; a timeout or login failure falls into the catch and is
         // handed to the callback.
         callback.get(timeoutSecs, TimeUnit.SECONDS);
      } catch (Exception e) {
         callback.setException(e);
      }
   }
}
