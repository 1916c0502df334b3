package com.vmware.vise.vim.security.certificates;

/**
 * A certificate (PEM) to add, with its private key (PEM).
 */
public class AddCertificateSpec {
   public String certificate;
   public String privateKey;
}
