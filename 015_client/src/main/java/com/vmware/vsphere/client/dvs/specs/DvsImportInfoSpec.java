package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Used to pass information about the imported dvs and also
 * about the imported target container from the client to the server 
 */
@data
public class DvsImportInfoSpec extends DataObjectImpl {
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Descriptive text information about the dvs.
    */
   public String annotation;
   
   /**
    * Does the new dvs differ with its object ID from the one in the target container.
    */
   public Boolean differentContextKey;
   
   /**
    * Does the name of the new dvs already exists in the specified folder.
    */
   public Boolean nameAlreadyExists;
   
   /**
    * The name of the dvs which will be restored.
    */
   public String dvsName;
   
   /**
    * New dvs name to be set on the restore if nameAlreadyExists is true.
    */
   public String newDvsName;
   
   /**
    * DVS version compatibility.
    */
   public String dvsVersion;
   
   /**
    * The number of uplinks inside the dvs.
    */
   public Integer uplinksCount;
   
   /**
    * The number of nrps(network resource pools) inside the dvs.
    */
   public Integer nrpCount;
   
   /**
    * The number of dv portgroups inside the dvs.
    */
   public Integer portgroupCount;
}
