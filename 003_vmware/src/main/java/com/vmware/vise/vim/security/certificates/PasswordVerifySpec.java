package com.vmware.vise.vim.security.certificates;

/**
 * The credentials whose password is to be checked.
 */
public class PasswordVerifySpec {
   public String user;
   public String domain;
   public String password;
}
