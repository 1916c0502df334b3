// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

/** The transport of a client: its endpoint and the session its calls carry. */
public interface ProtocolBinding {

   URI getEndpointUri();

   Session getSession();

   void setSession(Session session);

   Session createSession(String id);
}
