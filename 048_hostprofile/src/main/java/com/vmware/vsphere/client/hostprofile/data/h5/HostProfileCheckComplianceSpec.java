/*
 * Serves as a host profile compliance check request: a serializable data object with no fields of
 * its own.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class HostProfileCheckComplianceSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}
