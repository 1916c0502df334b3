package com.vmware.vsphere.client.h5.poweractions.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The argument-script template that the execution host is asked for, by the PowerCLI type of a
 * script parameter (the argument-script route of 041 rests on it).
 */
class PowerActionsUtilTest {

   @Test
   void namesTheTemplateByTheLastSegmentOfThePowerCliType() {
      assertEquals("vm-by-id-server-instance-uuid", PowerActionsUtil.getArgumentScriptTemplateIdByType(
            "VMware.VimAutomation.ViCore.Types.V1.Inventory.VirtualMachine"));
      assertEquals("vmhost-by-id-server-instance-uuid", PowerActionsUtil.getArgumentScriptTemplateIdByType(
            "VMware.VimAutomation.ViCore.Types.V1.Inventory.VMHost"));
      // a type without a namespace names no template
      assertEquals("", PowerActionsUtil.getArgumentScriptTemplateIdByType("VirtualMachine"));
   }
}
