package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Pairs a local certificate file path with the server IP it belongs to.
 */
@data
public class ImportCertificateInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Local path to the file containing the certificate.
    */
   public String certPath;

   /**
    * IP address of the server for which the certificate is generated.
    */
   public String serverIp;
}
