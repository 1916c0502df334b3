/*
 * A data object with no fields beyond its serial version constant.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmCryptoUnlockSpec {
   /**
    * Class version
    */
   private static final long serialVersionUID = 1L;
}
