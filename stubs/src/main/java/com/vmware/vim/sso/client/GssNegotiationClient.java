// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

/** The client side of a GSS (SSPI) token negotiation with the SSO server. */
public class GssNegotiationClient {
}
