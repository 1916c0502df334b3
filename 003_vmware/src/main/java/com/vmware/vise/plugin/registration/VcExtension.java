package com.vmware.vise.plugin.registration;

import com.vmware.vim.binding.vim.Extension;

import org.apache.commons.lang3.StringUtils;

/**
 * An extension a solution registers with manager servers, with the
 * certificate it authenticates with (if any).
 */
public class VcExtension {

   /** The extension. */
   public Extension extension;

   /** The extension's certificate (PEM); null when it has none. */
   public String certificate;

   /**
    * @return true when the extension has a key, version, company and at least one server
    */
   public boolean isValid() {
      return extension != null && StringUtils.isNotBlank(extension.key)
            && StringUtils.isNotBlank(extension.version)
            && StringUtils.isNotBlank(extension.company)
            && extension.server != null && extension.server.length > 0;
   }

   @Override
   public String toString() {
      return extension == null ? "VcExtension[]" : "VcExtension[" + extension.key + " "
            + extension.version + "]";
   }
}
