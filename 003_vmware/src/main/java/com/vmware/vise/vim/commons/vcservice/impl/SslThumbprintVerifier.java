package com.vmware.vise.vim.commons.vcservice.impl;

/**
 * The {@link com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier} under the
 * name the manager-server connection code uses.
 */
public class SslThumbprintVerifier extends com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier {
}
