// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client.provider.impl;

import java.net.URI;

import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

/** Makes provider clients. */
public class ProviderClientFactoryImpl implements ClientFactory {
   public ProviderClient createClient(URI uri, ClientFactory.Configuration configuration) {
      return new ProviderClient(uri, configuration);
   }
}
