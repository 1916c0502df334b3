package com.vmware.vise.vim.commons.vcservice;

/**
 * Decides whether the client can work with a manager server.
 */
public interface VcServiceCompatibilityChecker {
   /**
    * @throws CompatibilityException when the compatibility cannot be told
    */
   VcServiceCompatibilityResult verify(VcService vcService) throws CompatibilityException;
}
