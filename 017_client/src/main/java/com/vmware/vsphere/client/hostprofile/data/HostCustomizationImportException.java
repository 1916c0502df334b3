/*
 * Checked exception carrying localizable error and warning messages from a host customization
 * import; serialVersionUID pins its serialized form.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostCustomizationImportException extends Exception {
   private static final long serialVersionUID = 1L;

   public LocalizableMessage[] errorMessages;
   public LocalizableMessage[] warningMessages;
}
