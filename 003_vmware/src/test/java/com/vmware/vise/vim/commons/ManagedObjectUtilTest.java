package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Managed objects read as the providers read them: through the connection of
 * the user session to the manager server (the stand-in answering from
 * stubs/inventory/core.json).
 */
class ManagedObjectUtilTest {
   private static final String GUID = "00000000-0000-0000-0000-000000000001";

   @BeforeEach
   void connectTheSession() {
      SessionUtil.setHttpSession(session());
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = "https://localhost/sdk";
      // The group is added to the registry that VimSessionUtil returns statically, after the
      // session is bound, so the lookups below can connect the session to it.
      VimSessionUtil.getLinkedVcGroupRegistry().getUtils()
            .addStartupLinkedVcGroup(new LinkedVcGroupImpl(spec));
   }

   @AfterEach
   void leaveTheSession() {
      SessionUtil.setHttpSession(null);
   }

   @Test
   void readsAPropertyOfAManagedObjectOfTheSessionsServer() {
      // The reference's third argument names the server; it must match GUID for the lookup to find
      // a connection.
      VirtualMachine vm =
            ManagedObjectUtil.getManagedObject(new ManagedObjectReference("VirtualMachine", "vm-21", GUID));

      assertEquals("vm-01", vm.getName());
   }

   @Test
   void refusesAnObjectOfAServerTheSessionIsNotConnectedTo() {
      // Same type and id as the test above, only the server differs, so the failure comes from the
      // server alone.
      assertThrows(NotAuthenticatedError.class, () -> ManagedObjectUtil.getManagedObject(
            new ManagedObjectReference("VirtualMachine", "vm-21", "another-server")));
   }

   /**
    * Unlike ExecutorUtilTest.session(), this proxy also handles removeAttribute, returning the
    * removed value.
    */
   private static HttpSession session() {
      Map<String, Object> attributes = new HashMap<>();
      return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getAttribute":
                     return attributes.get(args[0]);
                  case "setAttribute":
                     attributes.put((String) args[0], args[1]);
                     return null;
                  case "removeAttribute":
                     return attributes.remove(args[0]);
                  case "getId":
                     return "session-1";
                  case "getCreationTime":
                     return 0L;
                  default:
                     return null;
               }
            });
   }
}
