/*
 * Reads a one-shot properties file from the Eclipse install directory at workbench startup and
 * applies its settings: the browser choice, a workspace path variable, a JDT classpath variable,
 * JDT compiler levels, and a Virgo runtime and server definition. earlyStartup finds the file with
 * getConfigFile, loads it with loadProperties and passes the result to runConfigurationActions.
 * That method applies the workspace and JDT settings directly, then schedules a background Job
 * that hands the built runtime and server to VirgoConfigurationRunner. The file is deleted once
 * the actions have run, so a later startup finds no file and does nothing.
 */
package com.vmware.vsphere.eclipse.config;

import com.vmware.vsphere.eclipse.Activator;
import com.vmware.vsphere.eclipse.util.StatusHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.internal.browser.WebBrowserPreference;

/**
 * Perform launch time configuration
 * 
 */
public class WebClientSdkStartupAction implements IStartup {

  private static final ILog LOGGER = Activator.getDefault().getLog();
  private static final String CONFIG_FILE = "vsphere-client-sdk.properties";
  private static final String SDK_VARIABLE_NAME = "VSPHERE_CLIENT_SDK";
  private static final String DEFAULT_SDK_PATH = "C:\\VMware\\vsphere-client-sdk";
  private static final String DEFAULT_VIRGO_PATH = "C:\\VMware\\serenity-client\\server";
  private static final String VIRGO_RUNTIME_ID = "com.springsource.server.runtime.virgo";
  private static final String VIRGO_SERVER_ID = "com.springsource.server.virgo";

  /**
   * Returns the properties file path under the install location, or null when there is no install
   * location or its URL cannot be turned into a URI. Both failures are logged, not thrown, and the
   * file's existence is checked later by the caller.
   */
  private File getConfigFile() {

    File config = null;
    Location location = Platform.getInstallLocation();
    if (location != null) {
      try {
        // The conversion throws URISyntaxException when the URL is not a valid URI, which is
        // handled below.
        URI uri = location.getURL().toURI();
        File root = new File(uri);
        config = new File(root, CONFIG_FILE);

      } catch (URISyntaxException e) {
        IStatus status = StatusHelper.getErrorStatus("Unable to process install location", e);
        LOGGER.log(status);
      }
    } else {
      IStatus status = StatusHelper.getErrorStatus("Unable to obtain install location", null);
      LOGGER.log(status);
    }

    return config;
  }

  /**
   * An IOException reaches earlyStartup, which logs it and skips all configuration; the finally
   * block closes the stream even when load fails.
   */
  private Properties loadProperties(File file) throws IOException {
    Properties properties = new Properties();
    InputStream stream = null;
    try {
      stream = new FileInputStream(file);
      properties.load(stream);
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
    return properties;
  }

  /**
   * Sets a workspace path variable to the URI of the given path. A CoreException is only logged,
   * so the remaining configuration steps still run.
   */
  private void addLinkedResource(String name, IPath path) {

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IPathVariableManager manager = workspace.getPathVariableManager();
    try {
      manager.setURIValue(name, URIUtil.toURI(path));
    } catch (CoreException e) {
      IStatus status = StatusHelper.getErrorStatus("Unable to add linked resource", e);
      LOGGER.log(status);
    }
  }

  /**
   * Sets a JDT classpath variable with no progress monitor; a failure is logged and startup
   * continues.
   */
  private void addJdtClasspathVariable(String name, IPath path) {
    try {
      JavaCore.setClasspathVariable(name, path, null);
    } catch (JavaModelException e) {
      IStatus status = StatusHelper.getErrorStatus("Unable to add classpath variable", e);
      LOGGER.log(status);
    }
  }

  /**
   * JavaCore.getOptions returns a raw Hashtable. The whole map is read, two entries are overridden
   * and the map is written back, so every other compiler option keeps its current value.
   */
  @SuppressWarnings("unchecked")
  private void setJdtComplianceValues(String javaClassVersion, String javaSourceVersion) {

    /* Assign the options of JDT preferences */
    Hashtable options = JavaCore.getOptions();
    options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, javaClassVersion);
    options.put(JavaCore.COMPILER_SOURCE, javaSourceVersion);
    JavaCore.setOptions(options);
  }

  /**
   * Populate one property's key-value configuration with a "-key" and "-value" key-value properties
   * @param properties properties map
   * @param key the base key name for the property
   * @param extra map to which property is to be added
   */
  private void populateExtraConfiguration(Properties properties, String key, Map<String, String> extra) {
    // Example: for key "server-tail-logs", reads "server-tail-logs-key" and
    // "server-tail-logs-value". If either is absent or empty, nothing is added, so a
    // half-specified pair is skipped silently.
    String attributeKey = key + "-key";
    String valueKey = key + "-value";
    String attribute = properties.getProperty(attributeKey, "");
    String value = properties.getProperty(valueKey, "");

    if (!attribute.isEmpty() && !value.isEmpty()) {
      extra.put(attribute, value);
    }
  }

  /**
   * Every property has a default, so even an empty file runs each step: browser, path variable,
   * classpath variable, compliance and server job.
   */
  private void runConfigurationActions(Properties properties) {

    /*
     * browser external
     */
    boolean externalBrowser = Boolean.parseBoolean(properties.getProperty("browser-external", "true"));
    // Only a true value changes anything; "false" leaves the current browser choice as it is
    // rather than forcing the internal browser.
    if (externalBrowser) {
      WebBrowserPreference.setBrowserChoice(WebBrowserPreference.EXTERNAL);
    }

    /*
     * linked resource
     */
    String linkedResourceName = properties.getProperty("linked-resource-name", SDK_VARIABLE_NAME);
    String linkedResourcePath = properties.getProperty("linked-resource-path", DEFAULT_SDK_PATH);
    // Path.fromOSString parses the string with the running OS's path rules; the default is a
    // Windows-style path.
    addLinkedResource(linkedResourceName, Path.fromOSString(linkedResourcePath));

    /*
     * jdt classpath variable
     */
    String classpathVariableName = properties.getProperty("classpath-variable-name", SDK_VARIABLE_NAME);
    String classpathVariablePath = properties.getProperty("classpath-variable-path", DEFAULT_SDK_PATH);
    addJdtClasspathVariable(classpathVariableName, Path.fromOSString(classpathVariablePath));

    /*
     * jdt compliance
     */
    String javaClassVersion = properties.getProperty("java-class-version", "1.6");
    String javaSourceVersion = properties.getProperty("java-source-version", "1.6");
    setJdtComplianceValues(javaClassVersion, javaSourceVersion);

    /*
     * virgo-server
     */
    String type = properties.getProperty("runtime-type", VIRGO_RUNTIME_ID);
    String path = properties.getProperty("runtime-path", DEFAULT_VIRGO_PATH);
    String name = properties.getProperty("runtime-name", "Virgo Web Server");
    VirgoRuntime runtime = new VirgoRuntime.Builder().type(type).path(path).name(name).build();

    // type and name are reused for the server now that the runtime has been built from their
    // earlier values.
    type = properties.getProperty("server-type", VIRGO_SERVER_ID);
    name = properties.getProperty("server-name", "Virgo Web Server at localhost");
    String host = properties.getProperty("server-host", "localhost");
    String jvmArgs = properties.getProperty("server-jvm-args", "");
    // Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
    // including a typo, means no launch.
    boolean launch = Boolean.parseBoolean(properties.getProperty("server-launch", "false"));
    String launchMode = properties.getProperty("server-launch-mode", "debug");
    Map<String, String> extra = new HashMap<String, String>();
    populateExtraConfiguration(properties, "server-clean-startup", extra);
    populateExtraConfiguration(properties, "server-tail-logs", extra);
    populateExtraConfiguration(properties, "server-file-patterns", extra);

    VirgoServer server = new VirgoServer.Builder().type(type).name(name).host(host).jvmArgs(jvmArgs).launch(launch)
        .launchMode(launchMode).extra(extra).build();

    // The runner holds values already parsed from the properties, so it does not depend on the
    // config file, which may be deleted before the job runs.
    final VirgoConfigurationRunner runner = new VirgoConfigurationRunner(runtime, server);
    Job job = new Job("Configuring VMware Web Client Server") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        runner.run();
        // The job reports OK whatever the runner did, since it does not inspect any outcome from
        // run.
        return Status.OK_STATUS;
      }
    };
    job.setPriority(Job.SHORT);
    job.schedule();
  }

  @Override
  public void earlyStartup() {

    File config = getConfigFile();
    // No file means nothing to configure, which is the normal case after a run has already
    // consumed and deleted it.
    if (config == null || !config.isFile()) {
      return;
    }

    Properties properties = null;
    try {
      properties = loadProperties(config);
    } catch (IOException e) {
      IStatus status = StatusHelper.getErrorStatus("Unable to load properties", e);
      LOGGER.log(status);
      return;
    }

    // Deletion sits in finally, so the file is removed even if an action throws and is not
    // processed again on the next start; deleteOnExit is the fallback when immediate deletion
    // fails.
    try {
      runConfigurationActions(properties);
    } finally {
      if (!config.delete()) {
        config.deleteOnExit();
      }
    }
  }

}
