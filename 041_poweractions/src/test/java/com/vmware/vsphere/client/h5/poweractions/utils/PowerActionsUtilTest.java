package com.vmware.vsphere.client.h5.poweractions.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The argument-script template that the execution host is asked for, by the PowerCLI type of a
 * script parameter (the argument-script route of 041 rests on it), and the parameters read from a
 * library script's param block.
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

   @Test
   void readsEveryParameterAfterAnArrayDefaultOrAValidationSet() {
      String script = "param(\n  [string[]]$names = @(\"a\", \"b\"),\n  [ValidateSet('x', 'y')][string]$mode = 'x',\n"
            + "  [int]$count = 2)\nWrite-Output $names";

      assertEquals("names,mode,count", ScriptParser.extractScriptParams(script).stream()
            .map(param -> param.name).collect(Collectors.joining(",")));
   }
}
