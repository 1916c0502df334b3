// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.common;

/** A session with a server, known by its id (the session cookie). */
public interface Session {

   String getId();
}
