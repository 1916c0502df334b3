package com.vmware.vsphere.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vsphere.common.authz.impl.AuthorizationFilter;
import com.vmware.vsphere.vcde.scm.ScmCloudConfigurationServiceImpl;

import org.junit.jupiter.api.Test;

/** The authorization filter (060) in front of the example's sample service. */
class AuthorizationFilterTest {

   @Test
   void aCallNeedingNoPrivilegePassesAndOneNeedingAnUngrantedPrivilegeIsRefused() {
      ScmCloudConfigurationServiceImpl settings = new ScmCloudConfigurationServiceImpl();
      settings.setDefaultPropertiesFile("vcde-example.properties");
      AuthorizationFilter filter = VcdeExample.authorizationFilter(settings);
      ExecutionContext user = VcdeExample.signedIn("administrator@vsphere.local", "Admin!23");
      StructValue item = new StructValue(VcdeExample.INPUT);
      item.setField("library_item_id", new StringValue("item-1"));

      assertTrue(VcdeExample.invoke(filter, "list", new StructValue(VcdeExample.INPUT), user).success());
      assertEquals("com.vmware.vapi.std.errors.unauthorized",
            VcdeExample.invoke(filter, "delete", item, user).getError().getName());
   }
}
