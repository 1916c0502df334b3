/*
 * Wraps one ResyncSpec, annotated optional, so the request may be sent with that field left null.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.ResyncSpec;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class ResyncVsanProvidersSpec {
   @optional
   public ResyncSpec resyncSpec;
}
