package com.vmware.vise.vim.messaging;

import com.vmware.bifrost.bridge.Request;

/**
 * Answers the requests the browser sends on a channel of the message bus.
 */
public interface BifrostRequestHandler {
   void handleRequest(String channel, String clientId, Request request);
}
