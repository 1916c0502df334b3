package com.vmware.vsphere.client.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The solution-user client's jobs, joined as its example joins them. */
class SolutionUserExampleTest {

   @TempDir
   static Path folder;
   private static AnnotationConfigApplicationContext context;

   @BeforeAll
   static void start() throws Exception {
      Properties settings = SolutionUserExample.settings(SolutionUserExample.keyStore(folder));
      context = SolutionUserExample.context(settings::getProperty);
   }

   @AfterAll
   static void stop() {
      context.close();
   }

   @Test
   void theSolutionUserLogsInByTheTokenOfItsCertificate() throws Exception {
      SolutionUser user = context.getBean(SolutionUser.class);
      assertEquals("solution-client@vsphere.local", user.getSamlToken().getSubject().toString());
      VimServiceAdapter adapter = context.getBean(VimServiceAdapterFactory.class).createAuthenticated(user);
      try {
         assertEquals("SessionManager:SessionManager", adapter.getVcSessionManager().toString());
      } finally {
         adapter.dispose();
      }
   }

   @Test
   void watchingAMachineConnectsThePropertyCollector() throws Exception {
      VcPropertyCollector collector = context.getBean(VcPropertyCollector.class);
      CountDownLatch connected = new CountDownLatch(1);
      collector.addVcConnectListener(connected::countDown);
      collector.listenForModifications((object, property, value, op) -> {
      }, new ManagedObjectReference("VirtualMachine", "vm-1401"));
      assertTrue(connected.await(10, TimeUnit.SECONDS));
   }
}
