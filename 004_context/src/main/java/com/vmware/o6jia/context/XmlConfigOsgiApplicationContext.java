package com.vmware.o6jia.context;

import com.vmware.o6jia.context.support.ChainedEntityResolver;
import com.vmware.o6jia.context.support.DelegatedNamespaceHandlerResolver;
import com.vmware.o6jia.context.support.OsgiBundleUtils;
import com.vmware.o6jia.context.support.TrackingUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.gemini.blueprint.util.OsgiStringUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.DelegatingEntityResolver;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.xml.sax.EntityResolver;

/**
 * For each service bundle, overriding this class so XML configuration is used.
 */
public class XmlConfigOsgiApplicationContext extends GenericXmlApplicationContext {

    /**
     * Default context file, loaded through the bundle class loader only when the constructor gets
     * no context URLs.
     */
    private final static String BUNDLE_CONTEXT_LOCATION = "/META-INF/spring/bundle-context.xml";

    private static final Log logger = LogFactory.getLog(XmlConfigOsgiApplicationContext.class);

    private BundleContext bundleContext;

    // the ServiceRegistration objects for the services exposed for this bundle (not Spring service object).
    private List<ServiceRegistration> serviceRegistrations = new ArrayList<ServiceRegistration>();

    /**
     * initializeInternal drains this once, so the enumeration holds no elements afterwards.
     */
    private final Enumeration<URL> contexts;
    private final ClassLoader classLoader;
    private final String bundleSymbolicName;
    /**
     * A null bundle context gives a null class loader and an empty symbolic name. The constructor
     * then neither loads nor refreshes anything.
     */
    public XmlConfigOsgiApplicationContext(BundleContext bundleContext, Enumeration<URL> contexts) {
        this(bundleContext,
                (bundleContext != null ? OsgiBundleUtils.getBundleClassLoader(bundleContext.getBundle()) : null),
                contexts);
    }
    /**
     * @param bundleContext the OSGi bundle context.
     * @param classLoader the bundle class loader that is used to load classes in the class-path of this bundle.
     * @param contexts the Spring context resources to load, or null to load the default bundle context location.
     */
    private XmlConfigOsgiApplicationContext(BundleContext bundleContext, ClassLoader classLoader, Enumeration<URL> contexts) {
        super();
        this.classLoader = classLoader;
        this.bundleSymbolicName = (bundleContext != null ? bundleContext.getBundle().getSymbolicName() : "");
        this.contexts = contexts;
        // Runs last because it reads classLoader and contexts, which must already be assigned.
        initializeInternal(bundleContext);
    }
    @Override
    public void close() {
        // Services are unregistered before super.close() destroys the beans, so consumers stop
        // getting them first.
        for (ServiceRegistration registration : serviceRegistrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // ignored, service already unregistered
            }
        }
        super.close();
    }

    BundleContext getBundleContext() {
        return bundleContext;
    }

    void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // Every call appends one more post-processor. Earlier ones stay registered.
        addBeanFactoryPostProcessor(new OsgiServiceObtainerBeanFactoryPostProcessor(bundleContext));
    }

    /**
     * Set a bundle context for the Spring application context.
     * @param bundleContext the OSGi bundle context to use
     */
    final void propagateBundleContext(BundleContext bundleContext) {
        // Must run before load(), because the reader uses the resolvers set here while parsing the
        // XML.
        setBundleContext(bundleContext);
        // update namespaces from the custom handler
        // using the extender bundle as a reference point in terms of classloaders
        getReader().setNamespaceHandlerResolver(createNamespaceHandlerResolver(bundleContext, "", getClass().getClassLoader()));
        // Uses the extender's class loader and an empty filter, so any registered EntityResolver
        // service matches.
        getReader().setEntityResolver(createEntityResolver(bundleContext, "", getClass().getClassLoader()));
    }

    /**
     * Runs on each ContextRefreshedEvent. For every bean definition of class ServiceBean, it
     * registers an OSGi service under the names in its "interfaces" property. That service is
     * backed by the bean named in "targetBeanName". Registrations are kept until close().
     */
    private void exposeServices() throws ClassNotFoundException {
        for (String name : getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = getBeanDefinition(name);
            if (ServiceBean.class.getName().equals(beanDefinition.getBeanClassName())) {
                // Register the service for the specified targetBeanName.
                List<String> classNames = new ArrayList<String>();
                MutablePropertyValues propertyValues = beanDefinition.getPropertyValues();
                PropertyValue interfacesPropVal = propertyValues.getPropertyValue("interfaces");
                Object interfacesValue = interfacesPropVal.getValue();
                // Only a collection value contributes interface names.
                if (interfacesValue instanceof Collection) {
                    for (Object interfaceName : (Collection<?>) interfacesValue) {
                        classNames.add(stringValue(interfaceName));
                    }
                }

                final String targetBeanName = stringValue(propertyValues.get("targetBeanName"));
                Object instance = null;

                BeanDefinition targetBeanDefinition;
                try {
                    // A missing target definition is handled like a non-singleton and leads to the
                    // proxy below.
                    targetBeanDefinition = getBeanDefinition(targetBeanName);
                } catch (NoSuchBeanDefinitionException e) {
                    targetBeanDefinition = null;
                }
                // Singletons are registered as the bean itself. Any other scope is registered
                // through a proxy.
                if (targetBeanDefinition != null && targetBeanDefinition.isSingleton()) {
                    instance = getBean(targetBeanName);
                }
                if (instance == null) {
                    // non-singleton target: expose a proxy that fetches the bean on every call
                    ClassLoader bundleClassLoaderFor = OsgiBundleUtils.getBundleClassLoader(bundleContext.getBundle());
                    List<Class> clazzes = new ArrayList<Class>();
                    for (String className : classNames) {
                        // Interfaces are loaded through this bundle's class loader, so the proxy
                        // implements the Class objects the bundle sees. Passing true runs their
                        // static initializers.
                        clazzes.add(Class.forName(className, true, bundleClassLoaderFor));
                    }
                    instance = Proxy.newProxyInstance(bundleClassLoaderFor,
                            clazzes.toArray(new Class[clazzes.size()]),
                            new InvocationHandler()
                            {
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // The bean is fetched on every call, so a prototype target
                                    // yields a new instance for each method invocation.
                                    Object bean = getBean(targetBeanName);
                                    try {
                                        return method.invoke(bean, args);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                }
                            }
                    );
                }

                Hashtable<String, Object> properties = new Hashtable<String, Object>();
                // Always set, so consumers can filter on the target bean name.
                properties.put("targetBeanName", targetBeanName);
                // An Integer, or its text in the XML. For example, a ranking of 10 is preferred
                // over the default of 0 for the same interface.
                Object ranking = propertyValues.get("ranking");
                Integer serviceRanking = (ranking instanceof TypedStringValue
                        ? Integer.valueOf(stringValue(ranking)) : (Integer) ranking);
                if (serviceRanking != null) {
                    properties.put(Constants.SERVICE_RANKING, serviceRanking);
                }
                Map<Object, Object> serviceProps = (Map) propertyValues.get("serviceProps");
                if (serviceProps != null) {
                    for (Map.Entry<Object, Object> entry : serviceProps.entrySet()) {
                        Object key = entry.getKey();
                        // Keys and values parsed from XML arrive as TypedStringValue and are
                        // unwrapped to their string. Other keys use toString(), and other values
                        // are stored as they are.
                        if (key instanceof TypedStringValue) {
                            key = ((TypedStringValue) key).getValue();
                        } else {
                            key = key.toString();
                        }

                        Object value = entry.getValue();
                        if (value instanceof TypedStringValue) {
                            value = ((TypedStringValue) value).getValue();
                        }
                        // Entries are put after targetBeanName and the ranking, so a serviceProps
                        // entry with the same key replaces them.
                        properties.put((String) key, value);
                    }
                }

                ServiceRegistration serviceRegistration = bundleContext.registerService(
                        classNames.toArray(new String[classNames.size()]),
                        instance,
                        properties);
                // Kept so close() can unregister it.
                serviceRegistrations.add(serviceRegistration);
            }
        }
    }

    /**
     * Values written in the XML arrive as TypedStringValue, values set in code as they are.
     */
    private static String stringValue(Object value) {
        return (value instanceof TypedStringValue ? ((TypedStringValue) value).getValue() : (String) value);
    }

    private void initializeInternal(BundleContext bundleContext) {
        if (classLoader != null) {
            // Changes the context class loader of the calling thread and does not restore it.
            Thread.currentThread().setContextClassLoader(classLoader);
            setResourceLoader(new PathMatchingResourcePatternResolver());
        }
        // Registered before refresh(), so the first refresh already publishes the services.
        addApplicationListener(new ApplicationListener<ContextRefreshedEvent> () {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    exposeServices();
                } catch (ClassNotFoundException | RuntimeException e) {
                    // refresh fails and close() is never called, so withdraw what was registered
                    for (ServiceRegistration registration : serviceRegistrations) {
                        try {
                            registration.unregister();
                        } catch (IllegalStateException ignored) {
                            // ignored, service already unregistered
                        }
                    }
                    serviceRegistrations.clear();
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
            }
        });
        if (bundleContext != null) {
            propagateBundleContext(bundleContext);

            List<Resource> resources = new ArrayList<Resource>();
            if (this.contexts != null) {
                while (this.contexts.hasMoreElements()) {
                    resources.add(new UrlResource(this.contexts.nextElement()));
                }
            } else {
                // ClassPathResource drops the leading slash, so the path resolves as
                // META-INF/spring/bundle-context.xml in the bundle class loader.
                resources.add(new ClassPathResource(BUNDLE_CONTEXT_LOCATION, this.classLoader));
            }
            load(resources.toArray(new Resource[resources.size()]));
            setClassLoader(this.classLoader);
            refresh();
        }
    }

    @Override
    protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // Makes the bundle context injectable under the name "bundleContext" before any bean is
        // created during refresh.
        beanFactory.registerSingleton("bundleContext", bundleContext);
    }

    /**
     * Creates a composite NamespaceHandlerResolver instance that first checks the local classloader for namespaces then OSGi services.
     *
     * @see NamespaceHandlerResolver
     */
    private NamespaceHandlerResolver createNamespaceHandlerResolver(
            BundleContext bundleContext, String filter, ClassLoader bundleClassLoader) {

        // Get the LocalNamespaceHandlerResolver for the extender bundle class/context
        NamespaceHandlerResolver localNamespaceResolver = new DefaultNamespaceHandlerResolver(bundleClassLoader);
        // Get the service handler for the target bundle class/context
        NamespaceHandlerResolver osgiServiceNamespaceResolver = lookupNamespaceHandlerResolver(bundleContext, filter, localNamespaceResolver);
        // Wrap them in a delegate namespace handler so they can be used as one
        DelegatedNamespaceHandlerResolver delegate = new DelegatedNamespaceHandlerResolver();
        // Added first, so namespaces found on the extender's class path take precedence over the
        // OSGi service.
        delegate.addNamespaceHandler(localNamespaceResolver,
                "LocalNamespaceResolver for bundle " + OsgiStringUtils.nullSafeNameAndSymName(bundleContext.getBundle()));
        delegate.addNamespaceHandler(osgiServiceNamespaceResolver, "OSGi Service resolver");
        return delegate;
    }

    /**
     * Creates a composite entity resolver instance that first checks the local classloader then OSGi services.
     */
    private EntityResolver createEntityResolver(
            BundleContext bundleContext, String filter, ClassLoader bundleClassLoader) {
        // Get the local entity resolver for the extender bundle class/context
        EntityResolver localEntityResolver = new DelegatingEntityResolver(bundleClassLoader);
        // Get the service handler for the target bundle class/context
        EntityResolver osgiServiceEntityResolver = lookupEntityResolver(bundleContext, filter, localEntityResolver);
        // Wrap them in a delegate entity resolver so they can be used as one
        ChainedEntityResolver delegate = new ChainedEntityResolver();
        delegate.addEntityResolver(localEntityResolver,
                "LocalEntityResolver for bundle " + OsgiStringUtils.nullSafeNameAndSymName(bundleContext.getBundle()));
        delegate.addEntityResolver(osgiServiceEntityResolver, "OSGi Service resolver");
        return delegate;
    }

    /**
     * Looks up the existence of NamespaceHandlerResolver instances in the OSGi service registry.
     * If one is found, it will be returned; otherwise a proxy delegating to the given object is returned.
     */
    private NamespaceHandlerResolver lookupNamespaceHandlerResolver(
            BundleContext bundleContext, String filter, Object fallbackObject) {
        return (NamespaceHandlerResolver) TrackingUtil.getService(
                new Class<?>[]{NamespaceHandlerResolver.class},
                filter,
                NamespaceHandlerResolver.class.getClassLoader(),
                bundleContext,
                fallbackObject
        );
    }

    /**
     * Looks up the existence of EntityResolver instances in the OSGi service registry.
     * If one is found, it will be returned; otherwise a proxy delegating to the given object is returned.
     */
    private EntityResolver lookupEntityResolver(
            BundleContext bundleContext, String filter, Object fallbackObject) {
        return (EntityResolver) TrackingUtil.getService(
                new Class<?>[]{EntityResolver.class},
                filter,
                EntityResolver.class.getClassLoader(),
                bundleContext,
                fallbackObject
        );
    }

    @Override
    public String toString() {
        // With no bundle context this yields " Spring Context", with a leading space.
        return this.bundleSymbolicName + " Spring Context";
    }
}
