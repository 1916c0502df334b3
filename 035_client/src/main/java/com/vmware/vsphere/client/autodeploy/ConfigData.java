package com.vmware.vsphere.client.autodeploy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vise.core.model.data;

/**
 ** Contains AutoDeploy service configuration data.
 */
@data
public class ConfigData extends DataObjectImpl {

   /**
    * Fixed serialization version; a change that breaks compatibility with stored forms must change
    * it.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Key/value pairs of the service settings; this class enforces no order or uniqueness of keys.
    */
   public KeyValue[] settings;

   /**
    ** Specifies the absolute URL to the TFTP Boot zip file.
    */
   public String tftpBootZipUrl;

   /**
    ** Specifies the absolute URL to the log of the AutoDeploy service.
    */
   public String logUrl;

}
