package com.vmware.vsphere.client.vm.powerops;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Defines the intention of a vm power operation.
 *
 * <pre>
 *  {
     // Required
*      // Desired powerstate
*      powerState : PowerState,
* 
*      // Optional
*      // If needed it contains more details about the powerop which should be
*      // applied.
*      powerOpType : PowerOpType
* 
*      // Optional
*      // Specifies if reset operation should be performed.
*      reset : boolen
*  }
 * </pre>
 *
 * @see VirtualMachine.PowerState
 */
@data
@updates(
   type = "VirtualMachine",
   property = "runtime.powerState")
public class VmPowerStateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /** Required. Desired powerstate */
   public VirtualMachine.PowerState powerState;

   /**
    * If needed it contains more details about the powerop which should be applied.
    *
    * @see com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec.PowerOpType
    */
   @optional
   public PowerOpType powerOpType;

   /** Specifies if reset operation should be performed. */
   @optional
   public boolean reset;

   /**
    * Read only by VmPowerOpManager for poweredOn with reset and for poweredOff: hard selects reset
    * or powerOff, soft selects guest reboot or guest shutdown. A null value in those cases is
    * rejected.
    */
   public enum PowerOpType {
      soft, hard;
   }
}
