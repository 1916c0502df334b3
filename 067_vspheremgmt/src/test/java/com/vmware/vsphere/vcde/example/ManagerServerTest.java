/*
 * Builds one manager-server Spring context from the example properties for all tests in the class
 * and closes it after the last one. Each test takes beans from that shared context and addresses
 * the server through the GUID read from the vc.guid property. The tests cover borrowing handles to
 * read the inventory, refusing a raw borrow when the thread is interrupted, and watching a task's
 * completion through the property collector. They also cover registering the extension from its
 * descriptor, counted through lines in the journal, and running placement activities on the
 * activity executor.
 */
package com.vmware.vsphere.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.activities.CheckComputeStorageCompatibilityActivity;
import com.vmware.vsphere.activities.SelectCompatibleHostActivity;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.scm.ScmCloudConfigurationServiceImpl;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallProxy;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcExtensionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The manager-server jobs of the vcde libraries, joined as the example joins them. */
class ManagerServerTest {

   /**
    * Static because JUnit runs the BeforeAll and AfterAll methods as static ones; every test
    * shares these three values.
    */
   private static ScmCloudConfigurationServiceImpl settings;
   private static AnnotationConfigApplicationContext context;
   private static String guid;

   @BeforeAll
   static void start() throws Exception {
      settings = new ScmCloudConfigurationServiceImpl();
      settings.setDefaultPropertiesFile("vcde-example.properties");
      context = VcdeExample.managerServer(settings);
      guid = settings.getString("vc.guid");
   }

   @AfterAll
   static void stop() {
      context.close();
   }

   @Test
   void aBorrowedHandleReadsTheManagerServersInventory() throws Exception {
      VcVimHandleFactory handles = context.getBean(VcVimHandleFactory.class);
      // The proxy runs the lambda for this server's GUID; the handle borrowed from the active
      // value is closed by try-with-resources before the result returns, and get() waits for the
      // datacenter list.
      List<ManagedObjectReference> datacenters = context.getBean(VcCallProxy.class).invokeVcCall(guid, active -> {
         try (VcVimHandle handle = handles.borrow(active)) {
            return handle.getInventory().getDatacenters().get();
         }
      });
      // List equality compares by position, so the datacenter ids must arrive in exactly this
      // order.
      assertEquals(Arrays.asList("datacenter-2", "datacenter-220"),
            datacenters.stream().map(ManagedObjectReference::getValue).collect(Collectors.toList()));
   }

   @Test
   void aRawHandleIsRefusedWhenItsLoginWaitIsInterrupted() {
      VcVimHandleFactory handles = context.getBean(VcVimHandleFactory.class);
      // The interrupt flag is set before borrowing, so the login wait inside borrowRaw sees it
      // immediately.
      Thread.currentThread().interrupt();
      try {
         RuntimeException refused = assertThrows(RuntimeException.class, handles::borrowRaw);
         // Guava's getRootCause walks down the chain of causes, so the InterruptedException may be
         // wrapped any number of times.
         assertTrue(Throwables.getRootCause(refused) instanceof InterruptedException, refused.toString());
         // The flag must still be set afterwards, so the refusal keeps the thread's interrupt
         // status.
         assertTrue(Thread.currentThread().isInterrupted());
      } finally {
         // Clears the flag even when an assertion fails, so later work on the same thread is not
         // interrupted.
         Thread.interrupted();
      }
   }

   @Test
   void theCompletionOfAMonitoredTaskIsReportedByThePropertyCollector() throws Exception {
      VcPropertyCollectorManager collectors = context.getBean(VcPropertyCollectorManager.class);
      try (VcVimHandle handle = context.getBean(VcVimHandleFactory.class).borrow(guid)) {
         // powerOff yields the task that monitorTask watches; its future completes with null when
         // the property collector reports the task done.
         ListenableFuture<Object> done = handle.monitorTask(handle.getInventory()
               .getVm(new ManagedObjectReference("VirtualMachine", "vm-6701", guid)).powerOff());
         assertNull(done.get(10, TimeUnit.SECONDS));
      } finally {
         // Runs in finally so the collector for this GUID is removed even when the wait fails or
         // times out, before the thread check below.
         collectors.removePropertyCollector(guid);
      }
      // the removed collector's list view worker has ended
      assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .anyMatch(frame -> frame.getMethodName().equals("updateListView")));
   }

   @Test
   void theExtensionIsRegisteredFromItsDescriptor() throws Exception {
      // Counting before the call lets the check hold however many registrations earlier runs left
      // in the journal.
      long before = registrations();
      context.getBean(VcExtensionManager.class).registerExtension(settings.getString("extension.descriptor"))
            .get(10, TimeUnit.SECONDS);
      // Exactly one new registration line must appear once the future completes.
      assertEquals(before + 1, registrations());
   }

   @Test
   void thePlacementActivitiesSelectAnAvailableHostAndCheckAPlacementOnTheExecutor() throws Exception {
      SimpleActivityExecutor activities = context.getBean(SimpleActivityExecutor.class);
      ExecutionContext user = VcdeExample.signedIn("administrator@vsphere.local", "Admin!23");
      String pool = VcdeExample.PLACEMENT_POOL;
      String host = VcdeExample.PLACEMENT_HOST;
      String cluster = VcdeExample.PLACEMENT_CLUSTER;

      // of the cluster's hosts that reach the datastore, host-6702 is in maintenance
      assertEquals("host-6701", activities.submit(new SelectCompatibleHostActivity(guid, null, cluster,
            VcdeExample.PLACEMENT_DATASTORE, user)).get(10, TimeUnit.SECONDS).getValue());
      // With a datastore the host reaches, the check returns a target holding the given pool and
      // host.
      PlacementTarget target = activities.submit(new CheckComputeStorageCompatibilityActivity(guid, pool, host,
            cluster, VcdeExample.PLACEMENT_DATASTORE, user)).get(10, TimeUnit.SECONDS);
      assertEquals("resgroup-6701 host-6701",
            target.getResourcePoolRef().getValue() + " " + target.getHostRef().getValue());
      // A failed activity surfaces from the future's get as an ExecutionException whose cause is
      // the activity's error.
      ExecutionException unreachable = assertThrows(ExecutionException.class, () -> activities.submit(
            new CheckComputeStorageCompatibilityActivity(guid, pool, host, cluster, "datastore-6702", user))
            .get(10, TimeUnit.SECONDS));
      assertTrue(unreachable.getCause() instanceof InvalidArgument, unreachable.toString());
      assertEquals("Datastore datastore-6702 cannot be reached from host host-6701.",
            ((InvalidArgument) unreachable.getCause()).getMessages().get(0).getDefaultMessage());
   }

   /** The registrations of the example's extension the manager server's journal holds. */
   private static long registrations() throws Exception {
      // Reads the same journal path as the authorization test, with the same default.
      Path journal = Paths.get(System.getProperty("vmomi.standin.journal", "target/journal.log"));
      // Counts only journal lines where registerExtension carries this extension's key; a missing
      // journal counts as zero registrations.
      return !Files.exists(journal) ? 0 : Files.readAllLines(journal).stream().filter(
            line -> line.contains("ExtensionManager registerExtension [{\"key\":\"com.vmware.vcde.example\""))
            .count();
   }
}
