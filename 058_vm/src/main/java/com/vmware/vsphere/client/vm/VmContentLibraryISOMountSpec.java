/*
 * Describes one content-library ISO operation with its kind, a name, the device id and the URI of
 * the library item.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;

@data
public class VmContentLibraryISOMountSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VmContentLibIsoOperationType opType;
   public String name;
   /**
    * A primitive long, so an unset id reads 0.
    */
   public long deviceId;
   public URI libraryItemIsoUri;
}
