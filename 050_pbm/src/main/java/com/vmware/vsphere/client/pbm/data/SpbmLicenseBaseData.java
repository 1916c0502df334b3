package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Entity details related to spbm licensing
 */
@data
public class SpbmLicenseBaseData extends DataObjectImpl {
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specifies the name of the entity
    */
   public String name;
   /**
    * Specifies the datacenter of the entity
    */
   public String datacenterName;
   /**
    * Reference to compute resource of the entity
    */
   public ManagedObjectReference computeResource;

   /**
    * Boolean value that defines if spbm is enabled on the entity
    */
   public Boolean spbmEnabled;
   /**
    * boolean value to specify if the entity is used unlicensed
    */
   public boolean isUnlicensedUse;
   /**
    * Enum for available entity actions
    */
   public SpbmEnableAction availableAction = SpbmEnableAction.NONE;
}
