package com.vmware.vise.vim.commons.mks.util;

/**
 * The {@link com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier} under the
 * name the console (MKS) code uses.
 */
public class SslThumbprintVerifier extends com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier {
}
