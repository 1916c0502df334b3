// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core.internal;

import java.lang.reflect.Method;

import com.vmware.vim.vmomi.client.Client;

/** Sees every call made on a service client (createStub, getBinding, ...) and makes it. */
public interface ClientInterceptor {

   Object invoke(Client client, Method method, Object[] args) throws Throwable;
}
