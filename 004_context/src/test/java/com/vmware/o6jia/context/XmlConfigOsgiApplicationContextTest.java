/*
 * Runs an embedded OSGi framework and two Spring XML contexts over the same BundleContext. The
 * provider context registers a bean as a service, and the test checks that service's properties
 * through the framework registry. The consumer context then calls that service through an AOP
 * proxy and through a list. The consumer is built only after the provider, so the service is
 * already registered when the consumer looks it up. Closing the provider withdraws the service,
 * and the test checks that the consumer's list then refuses to answer.
 */
package com.vmware.o6jia.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * One part's Spring XML exports a bean as an OSGi service of an embedded framework through a
 * ServiceBean; another part's XML imports it through an ExternalServiceTargetSource proxy and an
 * OsgiListFactoryBean.
 */
class XmlConfigOsgiApplicationContextTest {

    /**
     * The service type; its class name is the objectClass the provider registers under and the
     * consumer looks up.
     */
    public interface Greeter {
        String greet(String name);
    }

    public static class EnglishGreeter implements Greeter {
        @Override
        public String greet(String name) {
            return "Hello " + name;
        }
    }

    /**
     * The same name goes into both XML texts and into the direct registry lookup, so all three
     * agree on one service type.
     */
    private static final String GREETER = Greeter.class.getName();

    /**
     * The map entry adds the lang=en property that the lookup filter later relies on, and ranking
     * 5 becomes the service.ranking property.
     */
    private static final String PROVIDER_XML = beans(
            "<bean id='greeter' class='" + EnglishGreeter.class.getName() + "'/>"
            + "<bean class='com.vmware.o6jia.context.ServiceBean'>"
            + "  <property name='interfaces'><list><value>" + GREETER + "</value></list></property>"
            + "  <property name='targetBeanName' value='greeter'/>"
            + "  <property name='ranking' value='5'/>"
            + "  <property name='serviceProps'><map><entry key='lang' value='en'/></map></property>"
            + "</bean>");

    /**
     * Calls on greeterRef go through the proxy to greeterSource, which resolves the Greeter
     * service by interface and bean name. The greeters list tracks the same interface, and 1..1
     * makes the service mandatory.
     */
    private static final String CONSUMER_XML = beans(
            "<bean id='greeterSource' class='com.vmware.o6jia.context.ExternalServiceTargetSource'>"
            + "  <property name='externalTargetMetaData' value='" + GREETER + "'/>"
            + "  <property name='serviceBeanName' value='greeter'/>"
            + "  <property name='cardinality' value='1..1'/>"
            + "</bean>"
            + "<bean id='greeterRef' class='org.springframework.aop.framework.ProxyFactoryBean'>"
            + "  <property name='proxyInterfaces' value='" + GREETER + "'/>"
            + "  <property name='targetSource' ref='greeterSource'/>"
            + "</bean>"
            + "<bean id='greeters' class='com.vmware.o6jia.context.list.OsgiListFactoryBean'>"
            + "  <property name='interfaceName' value='" + GREETER + "'/>"
            + "  <property name='cardinality' value='1..1'/>"
            + "</bean>");

    /**
     * Wraps bean definitions in a beans root that declares the beans namespace and its schema
     * location, so the XML reader accepts it.
     */
    private static String beans(String content) {
        return "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans"
                + " https://www.springframework.org/schema/beans/spring-beans.xsd'>" + content + "</beans>";
    }

    @Test
    void exportsServiceBeanAndImportsItInAnotherContext(@TempDir Path dir) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // The framework's storage lives in the test's temporary folder, and it is wiped on first
        // init, so no bundles remain from an earlier run.
        config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Takes the first FrameworkFactory that ServiceLoader finds; next() throws
        // NoSuchElementException when none is on the class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext bundleContext = framework.getBundleContext();
            XmlConfigOsgiApplicationContext provider =
                    new XmlConfigOsgiApplicationContext(bundleContext, urls(dir, "provider.xml", PROVIDER_XML));

            // Only the provider's serviceProps entry makes (lang=en) match, so exactly one
            // reference is expected.
            ServiceReference<?>[] references = bundleContext.getServiceReferences(GREETER, "(lang=en)");
            assertEquals(1, references.length);
            assertEquals("greeter", references[0].getProperty("targetBeanName"));
            // The expected value boxes to Integer 5, so this passes only if the ranking property
            // is stored as an Integer, not as the String "5" from the XML.
            assertEquals(5, references[0].getProperty(Constants.SERVICE_RANKING));

            XmlConfigOsgiApplicationContext consumer =
                    new XmlConfigOsgiApplicationContext(bundleContext, urls(dir, "consumer.xml", CONSUMER_XML));
            assertEquals("Hello OSGi", consumer.getBean("greeterRef", Greeter.class).greet("OSGi"));
            // The list is fetched once here and is still checked after the provider closes.
            List<?> greeters = consumer.getBean("greeters", List.class);
            assertEquals(1, greeters.size());
            assertEquals("Hello list", ((Greeter) greeters.get(0)).greet("list"));

            // closing the provider withdraws the service, which the mandatory list then misses
            provider.close();
            // With the mandatory service gone, even size() on the existing list throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, greeters::size);
            consumer.close();
        } finally {
            // Stopping in finally keeps the framework from outliving a failed assertion;
            // waitForStop waits at most 10000 ms.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * Writes the XML as UTF-8 into the folder and returns a one-element enumeration of its URL,
     * the form the context's constructor takes.
     */
    private static Enumeration<URL> urls(Path dir, String name, String xml) throws Exception {
        Path file = Files.write(dir.resolve(name), xml.getBytes("UTF-8"));
        return Collections.enumeration(Collections.singletonList(file.toUri().toURL()));
    }
}
