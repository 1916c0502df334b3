/*
 * Gives one shape to the label, summary, message catalog prefix and message arguments of either an
 * ExtendedDescription or an ExtendedElementDescription, so callers can read both the same way.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.ExtendedDescription;
import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Simple {@link DescriptionAdapter} class in order to provide uniform access to
 * localized messages for the different kinds of models
 */
public class DescriptionAdapter {

   public String label;
   public String summary;
   public String messageCatalogKeyPrefix;
   public KeyAnyValue[] messageArg;

   /**
    * Private, so instances come only from the valueOf factories.
    */
   private DescriptionAdapter(
         String label,
         String summary,
         String messageCatalogKeyPrefix,
         KeyAnyValue[] messageArg) {
      this.label = label;
      this.summary = summary;
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      this.messageArg = messageArg;
   }

   /**
    * A null description gives a null adapter; otherwise the four fields are copied by reference,
    * so the messageArg array is shared with the source.
    */
   public static DescriptionAdapter valueOf(ExtendedDescription ed) {
      if (ed == null) {
         return null;
      }

      return new DescriptionAdapter(ed.label,
                                    ed.summary,
                                    ed.messageCatalogKeyPrefix,
                                    ed.messageArg);
   }

   public static DescriptionAdapter valueOf(ExtendedElementDescription eed) {
      if (eed == null) {
         return null;
      }

      return new DescriptionAdapter(eed.label,
                                    eed.summary,
                                    eed.messageCatalogKeyPrefix,
                                    eed.messageArg);
   }
}
