/*
 * Bean factory post-processor that rewrites bean definitions for OSGi before any bean is created.
 * For @ObtainAsService factory-method beans, it drops the definition and registers a singleton
 * looked up from the service registry by the method's return type. For ExternalServiceTargetSource
 * definitions, it injects the bundle context as a property. For OsgiListFactoryBean definitions,
 * it builds a List proxy backed by OsgiListInvocationHandler, using the definition's own
 * attributes. Its constructor is package-private, and AnnotationConfigOsgiApplicationContext
 * creates it only with a non-null bundle context.
 */
package com.vmware.o6jia.context;

import com.vmware.o6jia.context.list.OsgiListFactoryBean;
import com.vmware.o6jia.context.list.OsgiListInvocationHandler;
import com.vmware.o6jia.context.support.OsgiBundleUtils;
import com.vmware.o6jia.context.support.TrackingUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.core.type.StandardMethodMetadata;
import org.springframework.expression.ExpressionParser;

public class OsgiServiceObtainerBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
    static {
        // Preload classes that are needed while creating proxies.
        ExpressionParser.class.getName();
        BeanFactoryAware.class.getName();
        ReflectUtils.class.getName();
        MethodProxy.class.getName();
    }

    private final BundleContext _bundleContext;

    OsgiServiceObtainerBeanFactoryPostProcessor(BundleContext bundleContext) {
        this._bundleContext = bundleContext;
    }

    @Override
    public void postProcessBeanFactory(
            ConfigurableListableBeanFactory beanFactory) throws BeansException {

        // The cast requires a DefaultListableBeanFactory; any other factory type fails here with
        // ClassCastException.
        DefaultListableBeanFactory beanFactoryEx =
                (DefaultListableBeanFactory) beanFactory;

        // List proxies are defined in the bundle's class loader rather than the context's.
        ClassLoader bundleClassLoader=OsgiBundleUtils.getBundleClassLoader(_bundleContext.getBundle());

        // The names are an array fetched once, so removing a definition inside the loop does not
        // disturb the iteration.
        for (String beanDefinitionName : beanFactoryEx.getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = beanFactoryEx.getBeanDefinition(beanDefinitionName);

            Object beanDefinitionSource = beanDefinition.getSource();
            if (beanDefinitionSource instanceof StandardMethodMetadata) {
                StandardMethodMetadata metadata = (StandardMethodMetadata) (
                        StandardMethodMetadata) beanDefinition.getSource();

                if (metadata.isAnnotated(ObtainAsService.class.getCanonicalName())) {
                    // Removing the definition means the factory method is never invoked; the name
                    // resolves to the singleton registered below.
                    beanFactoryEx.removeBeanDefinition(beanDefinitionName);

                    String serviceClassName =  metadata.getIntrospectedMethod().getReturnType().getName();

                    // The lookup runs during post-processing, before any bean exists, and uses no
                    // filter, so only the type name selects the service.
                    final Object serviceInstance = TrackingUtil.getService(new String[]{serviceClassName}, null, _bundleContext);

                    // It is registered under beanDefinitionName, which may differ from
                    // the method name when the bean was given an explicit name.
                    beanFactoryEx.registerSingleton(beanDefinitionName, serviceInstance);
                }
            } else if(beanDefinition.getBeanClassName() != null &&
                    ExternalServiceTargetSource.class.getName().equals(beanDefinition.getBeanClassName())) {

                // The property name maps to setBundleContext, which the target source needs before
                // it can query the registry.
                beanDefinition.getPropertyValues().
                        add("bundleContext", _bundleContext);

            } else if(beanDefinition.getBeanClassName() != null &&
                    OsgiListFactoryBean.class.getName().equals(beanDefinition.getBeanClassName())) {

                // The proxy is created now and passed to the factory bean through its "instance"
                // property.
                Object listProxy = constructListProxy(beanDefinition, bundleClassLoader);
                beanDefinition.getPropertyValues().add("instance", listProxy);
            }
        }
    }

    /**
     * The proxy implements only List, and every call on it goes to the invocation handler.
     */
    private Object constructListProxy(BeanDefinition beanDefinition, ClassLoader bundleClassLoader) {
        MutablePropertyValues propertyValues = beanDefinition.getPropertyValues();
        Map<String, String> attributesMap = createListAttributesMap(propertyValues);
        Object listProxy = Proxy.newProxyInstance(bundleClassLoader,
                new Class<?>[] {List.class},
                new OsgiListInvocationHandler(_bundleContext, attributesMap));
        return listProxy;
    }

    /**
     * Each value is cast to TypedStringValue, as produced for plain string properties; any other
     * value type throws ClassCastException. interfaceName is renamed to "interface", and absent
     * properties are left out of the map. For example, interfaceName "a.B" with filter "(x=1)"
     * gives {interface=a.B, filter=(x=1)}.
     */
    private Map<String, String> createListAttributesMap(MutablePropertyValues propertyValues) {
        TypedStringValue interfacePropVal = (TypedStringValue)propertyValues.get("interfaceName");
        TypedStringValue cardinalityPropVal = (TypedStringValue)propertyValues.get("cardinality");
        TypedStringValue beanNamePropVal = (TypedStringValue)propertyValues.get("serviceBeanName");
        TypedStringValue filterPropVal = (TypedStringValue)propertyValues.get("filter");
        Map<String, String> result = new HashMap<String, String>();
        if(interfacePropVal != null) {
            result.put("interface", interfacePropVal.getValue());
        }
        if(cardinalityPropVal != null) {
            result.put("cardinality", cardinalityPropVal.getValue());
        }
        if(beanNamePropVal != null) {
            result.put("serviceBeanName", beanNamePropVal.getValue());
        }
        if(filterPropVal != null) {
            result.put("filter", filterPropVal.getValue());
        }

        return result;
    }
}
