// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.tokenservice;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Exchanges tokens of one kind for another. */
public interface TokenExchange extends Service {
   TokenExchangeTypes.Info exchange(TokenExchangeTypes.ExchangeSpec spec, InvocationConfig invocationConfig);
}
