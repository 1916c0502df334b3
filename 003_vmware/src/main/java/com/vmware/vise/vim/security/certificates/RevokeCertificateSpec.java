package com.vmware.vise.vim.security.certificates;

/**
 * A certificate (PEM) to revoke.
 */
public class RevokeCertificateSpec {
   public String certificate;
}
