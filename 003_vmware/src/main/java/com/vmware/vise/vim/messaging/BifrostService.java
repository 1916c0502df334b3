package com.vmware.vise.vim.messaging;

/**
 * A service of a channel of the message bus: told when a browser subscribes.
 */
public interface BifrostService {
   void handleNewSubscription(String channel, String clientId);
}
