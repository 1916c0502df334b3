/*
 * Tests create projects in a fresh JUnit temporary workspace by running the plug-in's Ant scripts
 * through ant(). They then read the generated files back and pass the result to the actions as an
 * IProject proxy built from its .project file. Wizards come from headless(), which runs no wizard
 * constructor, so every field a tested method reads must first be filled in by the set() helpers.
 * Build files and templates resolve against BUNDLE_ROOT, found once on the classpath, and build()
 * has to fill target/classes before export or packaging reads it.
 */
package com.vmware.vsphere.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vsphere.eclipse.actions.ExportJavaBundleAction;
import com.vmware.vsphere.eclipse.actions.ExportUiBundleAction;
import com.vmware.vsphere.eclipse.actions.PackagePluginAction;
import com.vmware.vsphere.eclipse.project.AbstractNewProjectWizard;
import com.vmware.vsphere.eclipse.project.GenericPluginProjectWizard;
import com.vmware.vsphere.eclipse.project.GenericServiceProjectWizard;
import com.vmware.vsphere.eclipse.project.HtmlPluginProjectWizard;
import com.vmware.vsphere.eclipse.project.NewPluginCreationPage;
import com.vmware.vsphere.eclipse.util.EclipseUtil;
import com.vmware.vsphere.eclipse.util.FileUtil;
import com.vmware.vsphere.eclipse.view.NewViewWizard;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;

/**
 * The plug-in's jobs without the IDE: the wizards' pages, AntRunner and the workspace need a
 * running workbench, and a JFace wizard's constructor a display. So each job's Ant script (named
 * by the wizard or action) runs here with Ant itself and the properties the wizard or action
 * passes, and the plug-in's own logic (service project name, nature checks, ModuleClasses.as
 * insertion) runs on what the script made, on wizards made without their JFace constructor.
 */
class PluginJobsTest {

   /**
    * Resolved when the class is initialised, so a missing plugin.xml fails every test in the class
    * at once.
    */
   private static final Path BUNDLE_ROOT = bundleRoot();

   /**
    * A new empty directory per test method serves as the workspace, so project names such as
    * "demo" can be reused across tests without clashing.
    */
   @TempDir
   Path ws;

   @Test
   void flexWizardCreatesProjectThatTheUiActionsAccept() throws Exception {
      // With generateView "true", the template also produces the view and its mediator, which the
      // assertions below look for.
      Path demo = createFlexProject("demo", "com.acme.demo", "true");
      // An empty package: the plug-in's name as the package and its folder.
      Path plain = createFlexProject("plain", "", "true");

      // The script writes the plug-in name into the Eclipse project description.
      assertTrue(Files.readString(demo.resolve(".project")).contains("<name>demo</name>"));
      String classes = Files.readString(demo.resolve("src/main/flex/ModuleClasses.as"));
      // ModuleClasses.as must both import the package and list the generated mediator.
      assertTrue(classes.contains("import com.acme.demo.*;") && classes.contains("DemoMediator;"));
      assertTrue(Files.readString(demo.resolve("src/main/flex/com/acme/demo/DemoMediator.as"))
            .startsWith("package com.acme.demo {"));
      // The resource file name is the package with dots turned into underscores: "com.acme.demo"
      // gives "com_acme_demo".
      assertTrue(Files.exists(demo.resolve("src/main/locale/en_US/com_acme_demo.properties")));
      // With the empty package, the helper passes the plug-in name "plain" as both package and
      // folder.
      assertTrue(Files.readString(plain.resolve("src/main/flex/plain/DemoMediator.as"))
            .startsWith("package plain {"));
      // The proxy answers hasNature from the .project text and throws on any other call.
      IProject project = project(demo);
      // A Flex UI project is accepted by the UI export and the packaging actions but not by the
      // Java bundle export.
      assertTrue(new ExportUiBundleAction().isActionEnabled(project));
      assertTrue(new PackagePluginAction().isActionEnabled(project));
      assertFalse(new ExportJavaBundleAction().isActionEnabled(project));
   }

   @Test
   void htmlWizardCreatesUiProjectAndTheServiceProjectItImports() throws Exception {
      // The wizard's own getServiceProjectName is exercised, so its creation page has to be
      // injected by reflection.
      HtmlPluginProjectWizard wizard = headless(HtmlPluginProjectWizard.class);
      NewPluginCreationPage page = new NewPluginCreationPage("page", NewPluginCreationPage.ProjectType.HTML);
      page.setInitialProjectName("demo-ui");
      set(wizard, AbstractNewProjectWizard.class, "_creationPage", page);
      // From the page name "demo-ui", the wizard derives "demo-service".
      String service = wizard.getServiceProjectName();
      assertEquals("demo-service", service);

      // Both projects are made by one script run; their directories and names come from the
      // wizard's derived service name.
      ant(wizard.getBuildFileUri(),
            "-DbundleName=com_acme_web", "-DpackageDir=com/acme/web", "-DpackageName=com.acme.web",
            "-DpluginName=demoui",
            "-DpluginServTemplateDir=" + template("html-template-service"),
            "-DpluginUiTemplateDir=" + template("html-template-ui"),
            "-DprojectDir-service=" + ws.resolve(service), "-DprojectDir-ui=" + ws.resolve("demo-ui"),
            "-DprojectName-service=" + service, "-DprojectName-ui=demo-ui");

      assertTrue(Files.readString(ws.resolve("demo-ui/.project")).contains("<name>demo-ui</name>"));
      assertTrue(Files.readString(ws.resolve(service + "/.project")).contains("<name>demo-service</name>"));
      // @packageName@ in the service template is replaced by the given package.
      assertTrue(Files.readString(ws.resolve(service + "/src/main/java/com/acme/web/services/EchoServiceImpl.java"))
            .startsWith("package com.acme.web.services;"));
      assertTrue(new ExportJavaBundleAction().isActionEnabled(project(ws.resolve(service))));
   }

   @Test
   void serviceWizardCreatesJavaBundleProject() throws Exception {
      // moduleName "Svc" turns the @moduleName@Impl template into SvcImpl.java.
      Path svc = createServiceProject("svc", "com.acme.svc");
      assertTrue(Files.readString(svc.resolve("src/main/java/com/acme/svc/SvcImpl.java"))
            .startsWith("package com.acme.svc;"));
      // The service project carries the nature the Java export accepts and not the one packaging
      // needs.
      assertTrue(new ExportJavaBundleAction().isActionEnabled(project(svc)));
      assertFalse(new PackagePluginAction().isActionEnabled(project(svc)));

      // An empty package, which the wizard passes on unchanged, gives the default package.
      Path plain = createServiceProject("plain", "");
      // Both "-DpackageName=" and "-DpackageDir=" are empty, so ant() sets neither, and the class
      // lands at the source root with no package line.
      assertFalse(Files.readString(plain.resolve("src/main/java/SvcImpl.java")).contains("package"));
   }

   @Test
   void newViewWizardRegistersItsMediatorInGeneratedFlexProject() throws Exception {
      // The empty generateView value leaves that property unset, so no view or mediator is
      // generated and ModuleClasses.as lists none yet.
      Path demo = createFlexProject("demo", "com.acme.demo", "");
      Path view = demo.resolve("src/main/flex/com/acme/demo/Summary.mxml");
      // These three fields are exactly what the two wizard methods called below read here, since
      // headless() leaves every field null.
      NewViewWizard wizard = headless(NewViewWizard.class);
      set(wizard, "_packageName", EclipseUtil.getPackage(new org.eclipse.core.runtime.Path(view.toString())));
      set(wizard, "_viewName", FileUtil.removeFileExtension(view.getFileName().toString()));
      set(wizard, "_mediatorName", "SummaryMediator");

      // appendMediatorClass is private, so it is reached through call() with the current
      // ModuleClasses.as text.
      String classes = (String) call(wizard, "appendMediatorClass",
            Files.readString(demo.resolve("src/main/flex/ModuleClasses.as")));
      String mediator = (String) call(wizard, "replaceTokens",
            FileUtil.readTextFile(BUNDLE_ROOT.resolve("scripts/resources/NewViewMediator.as").toFile()));

      // Whitespace is removed so the checks ignore the template's layout and indentation.
      String compact = classes.replaceAll("\\s", "");
      assertTrue(compact.startsWith("package{importcom.acme.demo.*;"), classes);
      // The class body must hold only the newly added SummaryMediator, since the project was made
      // without a view.
      assertTrue(compact.endsWith("publicclassModuleClasses{SummaryMediator;}}"), classes);
      assertTrue(mediator.startsWith("package com.acme.demo {"), mediator);
      // No "@" left means every token in the mediator template was replaced.
      assertTrue(mediator.contains("public class SummaryMediator {") && !mediator.contains("@"), mediator);
   }

   @Test
   void exportJavaBundleJarsTheBuiltOutputWithItsManifest() throws Exception {
      // The export reads target/classes, so build() must first fill it from the project's
      // resources.
      Path svc = build(createServiceProject("svc", "com.acme.svc"));
      Path jar = svc.resolve("target/svc-1.0.0.jar");

      ant(new ExportJavaBundleAction().getBuildFileUri(),
            "-DbaseDir=" + svc.resolve("target/classes"), "-DdestFile=" + jar);

      // The try-with-resources closes the jar file so the temporary directory can be deleted
      // afterwards.
      try (JarFile bundle = new JarFile(jar.toFile())) {
         // The bundle name must match the service package, and the Spring context must be packed
         // alongside the manifest.
         assertEquals("com.acme.svc", bundle.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"));
         assertTrue(bundle.getEntry("META-INF/spring/bundle-context.xml") != null);
      }
   }

   @Test
   void packagePluginWritesPackageWithUiAndOptionalServiceBundle() throws Exception {
      Path demo = createFlexProject("demo", "com.acme.demo", "true");
      Path war = demo.resolve("war/target/demo-war");
      // The packaging reads the UI bundle's content from baseDir, so the webapp sources are copied
      // to the folder passed as baseDir.
      copy(demo.resolve("war/src/main/webapp"), war);
      Path svc = build(createServiceProject("svc", "com.acme.svc"));
      Path pkg = demo.resolve("plugin-packages/demo");

      // Without a Java service, with the arguments the action passes then: the UI bundle alone.
      packagePlugin(demo, war, "", null, "2.4.0");
      // The war file name carries the version passed in, here "2.4.0".
      assertTrue(Files.exists(pkg.resolve("plugins/demo-war-2.4.0.war")));
      assertFalse(Files.readString(pkg.resolve("plugin-package.xml")).contains("<bundle id=\"com.acme.svc\"/>"));

      // The second run writes into the same package folder as the first, to check what survives
      // from the earlier version.
      packagePlugin(demo, war, "svc", svc.resolve("target/classes").toString(), "2.5.0");
      String metadata = Files.readString(pkg.resolve("plugin-package.xml"));
      assertTrue(metadata.contains("id=\"com.acme.demo.pkg\" version=\"2.5.0\""), metadata);
      // The service bundle must be listed before the UI bundle in plugin-package.xml.
      assertTrue(metadata.indexOf("<bundle id=\"com.acme.svc\"/>") < metadata.indexOf("<bundle id=\"com.acme.demo\"/>"),
            metadata);
      // only the bundles the package names: the earlier version's is gone
      try (Stream<Path> bundles = Files.list(pkg.resolve("plugins"))) {
         // Sorted names give a fixed order. Exactly these two files may remain, so
         // "demo-war-2.4.0.war" must have been removed.
         assertEquals(List.of("demo-war-2.5.0.war", "svc-1.0.0.jar"),
               bundles.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
      }
   }

   private void packagePlugin(Path demo, Path war, String serviceName, String serviceDir, String version)
         throws Exception {
      // Every call packages project "demo" with the same metadata, so only the service and the
      // version vary between runs.
      ant(new PackagePluginAction().getBuildFileUri(),
            "-DprojectDir=" + demo, "-DpluginPackagesDir=" + template("plugin-packages"),
            "-DpluginName=demo", "-DpackageName=com.acme.demo.pkg", "-Dversion=" + version,
            "-Ddescription=Demo", "-Dvendor=Acme", "-DbaseDir=" + war,
            "-DserviceName=" + serviceName, "-DserviceDir=" + serviceDir);
   }

   /** With the arguments the wizard passes: for an empty package, the plug-in's name and its folder. */
   private Path createFlexProject(String name, String packageName, String generateView) throws Exception {
      Path dir = ws.resolve(name);
      // For "com.acme.demo", this gives packageDir "com/acme/demo" and resourceFile
      // "com_acme_demo". For an empty package, all three properties take the plug-in name.
      ant(headless(GenericPluginProjectWizard.class).getBuildFileUri(),
            "-DprojectDir=" + dir, "-DpluginTemplateDir=" + template("plugin-template"),
            "-DpluginName=" + name, "-DmoduleName=Demo", "-DgenerateView=" + generateView,
            "-DpackageName=" + (packageName.isEmpty() ? name : packageName),
            "-DpackageDir=" + (packageName.isEmpty() ? name : packageName).replace('.', '/'),
            "-DresourceFile=" + (packageName.isEmpty() ? name : packageName.replace('.', '_')),
            "-DpluginView=DemoView", "-DpluginMediator=DemoMediator");
      return dir;
   }

   private Path createServiceProject(String name, String packageName) throws Exception {
      Path dir = ws.resolve(name);
      // An empty packageName yields two empty arguments, which ant() skips.
      ant(headless(GenericServiceProjectWizard.class).getBuildFileUri(),
            "-DprojectDir=" + dir, "-DpluginTemplateDir=" + template("service-template"),
            "-DpluginName=" + name, "-DmoduleName=Svc", "-DpackageName=" + packageName,
            "-DpackageDir=" + packageName.replace('.', '/'));
      return dir;
   }

   /** What the IDE's Java builder leaves in the output folder that the export reads: the resources. */
   private static Path build(Path project) throws IOException {
      // Files.copy fails if a target file already exists, so each project can be built only once.
      copy(project.resolve("src/main/resources"), project.resolve("target/classes"));
      return project;
   }

   /**
    * Runs a build file of the plug-in with the "-Dname=value" arguments that AntRunner gets, as the
    * IDE's AntRunner reads them: "-Dname=" without a value sets no property.
    */
   private static void ant(String buildFileUri, String... params) {
      // init() must run before the build file is parsed, so that Ant's core tasks are defined.
      Project project = new Project();
      project.init();
      for (String param : params) {
         int eq = param.indexOf('=');
         // The test takes a value only if something follows "=": for "-DserviceName=", eq is 13
         // and the length 14, so 13 < 13 fails and the property stays unset.
         if (eq < param.length() - 1) {
            // substring(2, eq) drops the "-D" prefix. User properties cannot be overridden by
            // property tasks in the build file.
            project.setUserProperty(param.substring(2, eq), param.substring(eq + 1));
         }
      }
      // Build file URIs are relative to the bundle root, as the actions and wizards give them.
      ProjectHelper.configureProject(project, BUNDLE_ROOT.resolve(buildFileUri).toFile());
      // Only the default target runs, as for a build started without naming one.
      project.executeTarget(project.getDefaultTarget());
   }

   /** A project whose natures are those of the .project file the build wrote. */
   private static IProject project(Path dir) throws IOException {
      String description = Files.readString(dir.resolve(".project"));
      return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] {IProject.class},
            (proxy, method, args) -> {
               if (method.getName().equals("hasNature")) {
                  // Natures are matched as whole <nature> elements of the file's text, so a nature
                  // id that is only a prefix of another does not match.
                  return description.contains("<nature>" + args[0] + "</nature>");
               }
               throw new UnsupportedOperationException(method.getName());
            });
   }

   private static String template(String name) {
      return BUNDLE_ROOT.resolve("scripts/resources").resolve(name).toString();
   }

   private static void copy(Path from, Path to) throws IOException {
      try (Stream<Path> files = Files.walk(from)) {
         for (Path file : (Iterable<Path>) files::iterator) {
            // Going through the string form lets a relative path be resolved against any target
            // directory.
            Path target = to.resolve(from.relativize(file).toString());
            // Files.walk lists a directory before its contents, beginning with from itself, so
            // each target directory exists before files are copied into it.
            if (Files.isDirectory(file)) {
               Files.createDirectories(target);
            } else {
               Files.copy(file, target);
            }
         }
      }
   }

   /** A wizard made without running its constructors, whose JFace part needs a display. */
   private static <T> T headless(Class<T> type) throws Exception {
      // The serialization constructor allocates the object running only Object's constructor, so
      // the wizard's field initialisers and constructors are skipped and all its fields start
      // null.
      Constructor<?> constructor = ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
      return type.cast(constructor.newInstance());
   }

   private static void set(Object target, String field, Object value) throws Exception {
      set(target, target.getClass(), field, value);
   }

   /**
    * getDeclaredField searches only the given class, so a field inherited from a superclass needs
    * that class passed explicitly.
    */
   private static void set(Object target, Class<?> type, String field, Object value) throws Exception {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
   }

   private static Object call(Object target, String method, String arg) throws Exception {
      // getDeclaredMethod finds only methods declared on the runtime class itself that take a
      // single String.
      Method m = target.getClass().getDeclaredMethod(method, String.class);
      m.setAccessible(true);
      return m.invoke(target, arg);
   }

   /** The plug-in's bundle root (plugin.xml, scripts/) as the build copies it. */
   private static Path bundleRoot() {
      try {
         // Paths.get on the resource URI works only when plugin.xml is a plain file on disk, not
         // an entry inside a jar.
         return Paths.get(PluginJobsTest.class.getResource("/com.vmware.vsphere.plugin_creator/plugin.xml").toURI())
               .getParent();
      } catch (Exception e) {
         // The wrapped exception makes class initialisation fail, so the cause shows up in the
         // first test that runs.
         throw new IllegalStateException(e);
      }
   }
}
