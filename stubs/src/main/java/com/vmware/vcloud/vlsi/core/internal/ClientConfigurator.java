// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core.internal;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/** Adjusts the transport settings of the clients it is given to. */
public interface ClientConfigurator {

   void customHttpConfig(HttpConfiguration httpConfiguration);
}
