package com.vmware.vsphere.client.example;

import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.ConfigKeyConstants;
import com.vmware.vsphere.client.HttpConfigurationFactory;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessorFactory;
import com.vmware.vsphere.client.VlsiClientFactory;
import com.vmware.vsphere.client.impl.LookupManagerImpl;
import com.vmware.vsphere.client.impl.SecurityTokenManagerImpl;
import com.vmware.vsphere.client.impl.VcPropertyCollectorTaskMonitor;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example of the solution-user client: a solution user, whose key and certificate are in a key
 * store generated with the JDK's keytool in a temporary folder, gets its token from the sign-in
 * stand-in (the certificate names a user of stubs/users.properties), logs in to the manager server
 * (its stand-in, stubs/inventory) by that token, and watches a machine and a task through the
 * property collector. With "--mistake" the login finds the component manager at a malformed address,
 * and the watch adds a listener after it has started; the code refuses both.
 * <p>
 * The settings (ConfigKeyConstants) and the wiring are the part of the program that uses the
 * library; the addresses point at this machine.
 * <p>
 * Usage: SolutionUserExample [--mistake]
 */
public class SolutionUserExample {

   /** The solution user, listed in stubs/users.properties. */
   private static final String SOLUTION_USER = "solution-client";
   private static final String ALIAS = "solution";
   private static final String KEYSTORE_PASSWORD = "solution-example";
   private static final URI VC_URL = URI.create("https://localhost/sdk");
   private static final String CM_URL = "https://localhost/cm/sdk";
   /** The machine of stubs/inventory/014_client.json. */
   private static final ManagedObjectReference VM = new ManagedObjectReference("VirtualMachine", "vm-1401");
   /** Seconds the property collector waits for updates in one call. */
   private static final int WAIT_SECONDS = 2;

   public static void main(String[] args) throws Exception {
      boolean mistake = Arrays.asList(args).contains("--mistake");
      Path folder = Files.createTempDirectory("solution-user");
      try {
         Properties settings = settings(keyStore(folder));
         try (AnnotationConfigApplicationContext context = context(settings::getProperty)) {
            login(context, settings, mistake);
            watch(context, mistake);
         }
      } finally {
         for (File file : folder.toFile().listFiles()) {
            file.delete();
         }
         Files.delete(folder);
      }
   }

   /** A key store with the solution user's key and certificate, made by keytool. */
   static Path keyStore(Path folder) throws Exception {
      Path store = folder.resolve("solution.p12");
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname",
            "CN=" + SOLUTION_USER, "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass",
            KEYSTORE_PASSWORD).inheritIO().start();
      if (keytool.waitFor() != 0) {
         throw new IllegalStateException("keytool could not make the key store " + store);
      }
      return store;
   }

   static Properties settings(Path keyStore) {
      Properties settings = new Properties();
      settings.setProperty(ConfigKeyConstants.CM_URL, CM_URL);
      settings.setProperty(ConfigKeyConstants.SOLUTION_USER_OWNER_ID, SOLUTION_USER + "@vsphere.local");
      settings.setProperty(ConfigKeyConstants.CERTIFICATE_ALIAS, ALIAS);
      settings.setProperty(ConfigKeyConstants.KEYSTORE_PATH, keyStore.toString());
      settings.setProperty(ConfigKeyConstants.KEYSTORE_TYPE, "PKCS12");
      settings.setProperty(ConfigKeyConstants.KEYSTORE_PASSWORD, KEYSTORE_PASSWORD);
      return settings;
   }

   /** The library's beans as the program that uses it joins them. */
   static AnnotationConfigApplicationContext context(ConfigurationService settings) {
      AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
      VSphereKeyStore keyStore = new VSphereKeyStore(settings);
      context.registerBean(ConfigurationService.class, () -> settings);
      context.registerBean(VSphereKeyStore.class, () -> keyStore);
      context.registerBean(CacheManager.class, () -> new CacheManager(new Configuration().name("solution-user")),
            definition -> definition.setDestroyMethodName("shutdown"));
      context.registerBean(Ehcache.class, () -> {
         Cache cache = new Cache(new CacheConfiguration("securityTokenCache", 10));
         context.getBean(CacheManager.class).addCache(cache);
         return cache;
      });
      context.registerBean(LookupManagerImpl.class);
      context.registerBean(SecurityTokenManagerImpl.class);
      context.registerBean(SolutionUser.class);
      context.registerBean(VimServiceAdapterFactory.class, () -> new VimServiceAdapterFactory(
            new VlsiClientFactory(VC_URL, HttpConfigurationFactory.getOrCreateHttpClientConfiguration(VC_URL, keyStore)),
            new VimServiceInstanceContentAccessorFactory()));
      context.registerBean(VcPropertyCollector.class, () -> {
         VcPropertyCollector collector = new VcPropertyCollector();
         collector.setMaxWaitSeconds(WAIT_SECONDS);
         return collector;
      });
      context.registerBean(VcPropertyCollectorTaskMonitor.class);
      context.refresh();
      return context;
   }

   /** Gets the solution user's token and logs in to the manager server with it. */
   static void login(ApplicationContext context, Properties settings, boolean mistake) throws Exception {
      System.out.println("== log in by token");
      if (mistake) {
         settings.setProperty(ConfigKeyConstants.CM_URL, CM_URL.replace("/sdk", " sdk"));
      }
      try {
         SolutionUser user = context.getBean(SolutionUser.class);
         SamlToken token = user.getSamlToken();
         System.out.println("solution user's " + token);
         VimServiceAdapter adapter = context.getBean(VimServiceAdapterFactory.class).createAuthenticated(user);
         try {
            System.out.println("logged in to " + adapter.getVimAccessor().getServiceInstanceContent().getAbout().fullName
                  + ", session " + adapter.getClient().getBinding().getSession().getId());
         } finally {
            adapter.dispose();
         }
      } catch (RuntimeException e) {
         System.out.println("refused: " + e);
      } finally {
         settings.setProperty(ConfigKeyConstants.CM_URL, CM_URL);
      }
   }

   /**
    * Watches a machine and the task that powers it off: the property collector reports the
    * machine entering its filter (the power state registered for it) and the task's completion.
    */
   static void watch(ApplicationContext context, boolean mistake) throws Exception {
      System.out.println("== watch a machine and a task");
      VcPropertyCollector collector = context.getBean(VcPropertyCollector.class);
      CountDownLatch connected = new CountDownLatch(1);
      try {
         collector.registerProperties(VirtualMachine.class, "runtime.powerState");
         collector.addVmAddListener((object, version) -> System.out.println("entered the watch: " + object));
         if (!mistake) {
            collector.addVcConnectListener(connected::countDown);
         }
         collector.listenForModifications((object, property, value, op) -> System.out
               .println("changed: " + object + " " + property + " " + op + " " + value), VM);
         if (mistake) {
            collector.addVcConnectListener(connected::countDown);
         }
         VimServiceAdapter adapter = context.getBean(VimServiceAdapterFactory.class)
               .createAuthenticated(context.getBean(SolutionUser.class));
         try {
            ManagedObjectReference task = adapter.getClient().createStub(VirtualMachine.class, VM).powerOff();
            System.out.println("powered off " + VM.getValue() + ": task " + task);
            Future<Object> done = context.getBean(VcTaskMonitor.class).monitorTask(task);
            System.out.println("property collector connected: " + connected.await(4 * WAIT_SECONDS, TimeUnit.SECONDS));
            try {
               System.out.println("task reported: " + done.get(3 * WAIT_SECONDS, TimeUnit.SECONDS));
            } catch (TimeoutException e) {
               System.out.println("no task completion reported in " + 3 * WAIT_SECONDS
                     + " s; the task itself reads "
                     + adapter.getVimAccessor().getTask(task).getInfo().getState());
            }
         } finally {
            adapter.dispose();
         }
      } catch (RuntimeException e) {
         System.out.println("refused: " + e);
      }
   }

   private SolutionUserExample() {
   }
}
