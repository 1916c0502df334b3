/*
 * Tests the solution-user client with the same settings, key store and bean wiring that its
 * example uses. One context is built for the whole class. The tests check three things: the
 * token's subject and the login with it, that the watch reports the machine and its task's
 * completion, and that destroying a separately made collector stops its threads. The tests share
 * the context's beans, including its VcPropertyCollector.
 */
package com.vmware.vsphere.client.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

/** The solution-user client's jobs, joined as its example joins them. */
class SolutionUserExampleTest {

   @TempDir
   static Path folder;
   private static AnnotationConfigApplicationContext context;

   /**
    * Runs keytool and builds the context once for every test in the class.
    */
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
      // The subject is the owner id from the settings: "solution-client" plus "@vsphere.local".
      assertEquals("solution-client@vsphere.local", user.getSamlToken().getSubject().toString());
      VimServiceAdapter adapter = context.getBean(VimServiceAdapterFactory.class).createAuthenticated(user);
      try {
         assertEquals("SessionManager:SessionManager", adapter.getVcSessionManager().toString());
      } finally {
         adapter.dispose();
      }
   }

   @Test
   void theWatchReportsTheMachineAndTheCompletionOfItsTask() throws Exception {
      VcPropertyCollector collector = context.getBean(VcPropertyCollector.class);
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-1401");
      // The property, the add listener and the watched machine are all set before the power-off,
      // so the collector's reports about the machine are not missed.
      collector.registerProperties(VirtualMachine.class, "runtime.powerState");
      CompletableFuture<ManagedObjectReference> entered = new CompletableFuture<>();
      collector.addVmAddListener((object, version) -> entered.complete(object));
      collector.listenForModifications((object, property, value, op) -> {
      }, vm);
      VimServiceAdapter adapter = context.getBean(VimServiceAdapterFactory.class)
            .createAuthenticated(context.getBean(SolutionUser.class));
      try {
         Future<Object> done = context.getBean(VcTaskMonitor.class)
               .monitorTask(adapter.getClient().createStub(VirtualMachine.class, vm).powerOff());
         assertEquals(vm, entered.get(10, TimeUnit.SECONDS));
         // A task that completes reports a null result through the monitor's future.
         assertNull(done.get(10, TimeUnit.SECONDS));
      } finally {
         adapter.dispose();
      }
   }

   @Test
   void theWatchEndsWhenItsBeanIsDestroyed() throws Exception {
      // A snapshot of the live threads, so that only the threads started by this collector are
      // left after the difference is taken.
      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      AutowireCapableBeanFactory beans = context.getAutowireCapableBeanFactory();
      // createBean makes a new autowired collector that is not one of the context's singletons, so
      // destroying it does not affect the shared collector.
      VcPropertyCollector collector = beans.createBean(VcPropertyCollector.class);
      collector.registerProperties(VirtualMachine.class, "runtime.powerState");
      CompletableFuture<ManagedObjectReference> entered = new CompletableFuture<>();
      collector.addVmAddListener((object, version) -> entered.complete(object));
      collector.listenForModifications((object, property, value, op) -> {
      }, new ManagedObjectReference("VirtualMachine", "vm-1401"));
      // The context was refreshed before this bean existed, so the refresh event is delivered by
      // hand to start its watch.
      collector.onApplicationEvent(new ContextRefreshedEvent(context));
      // Waiting for the machine to enter the watch makes sure the collector's threads are running
      // before the threads are listed.
      entered.get(10, TimeUnit.SECONDS);
      Set<Thread> loops = new HashSet<>(Thread.getAllStackTraces().keySet());
      loops.removeAll(before);
      // Keeps only the new threads whose names begin with "vc-prop-collector-svc".
      loops.removeIf(thread -> !thread.getName().startsWith("vc-prop-collector-svc"));

      beans.destroyBean(collector);

      // Exactly two such threads must have started, and each must end within 10000 ms of the
      // bean's destruction.
      assertEquals(2, loops.size(), loops.toString());
      for (Thread loop : loops) {
         loop.join(10000);
         assertFalse(loop.isAlive(), loop.getName());
      }
   }
}
