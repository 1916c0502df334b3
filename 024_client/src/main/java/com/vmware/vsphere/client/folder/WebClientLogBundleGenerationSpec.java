/*
 * Serializable data object type marked with the data annotation that declares no fields of its
 * own.
 */
package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class WebClientLogBundleGenerationSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}
