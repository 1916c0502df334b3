/*
 * Spring annotation-config context that adds OSGi service handling when it is given a bundle
 * context. At construction it registers a post-processor that replaces @ObtainAsService bean
 * definitions with services from the OSGi registry. After each refresh it registers every
 * @ExposeAsService factory-method bean in the registry. It keeps those registrations and
 * unregisters them in close before the normal context shutdown runs.
 */
package com.vmware.o6jia.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.type.StandardMethodMetadata;

/**
 * Enables to expose Spring beans as OSGi services, which supposed to be declared
 * using Spring's annotation-based configuration.
 */
public class AnnotationConfigOsgiApplicationContext extends
		AnnotationConfigApplicationContext {

	private static final Log logger = LogFactory
			.getLog(AnnotationConfigOsgiApplicationContext.class);

	/**
	 * Stays null when constructed with a null bundle context, and exposeServices then does
	 * nothing.
	 */
	private BundleContext bundleContext;

	/**
	 * Collects every registration made by exposeServices so that close can unregister them.
	 */
	private List<ServiceRegistration> serviceRegistrations = new ArrayList<ServiceRegistration>();

	/**
	 * constructor
	 * 
	 * @param bundleContext - OSGi bundle context
	 */
	public AnnotationConfigOsgiApplicationContext(BundleContext bundleContext) {
		// The listener fires after refresh, so getBean in exposeServices returns fully initialized
		// beans.
		addApplicationListener(new ApplicationListener<ContextRefreshedEvent>() {
			@Override
			public void onApplicationEvent(ContextRefreshedEvent event) {
				exposeServices();
			}
		});

		// With a null bundle context the class behaves as a plain annotation context.
		if (bundleContext != null) {
			addBeanFactoryPostProcessor(new OsgiServiceObtainerBeanFactoryPostProcessor(bundleContext));
			this.bundleContext = bundleContext;
		}
	}

	// iterates on beans found in beanDefinitions map, if bean has
	// @ExposeAsService annotation, it is exposed as an OSGi service
	private void exposeServices() {
		if (bundleContext == null) {
			return;
		}
		for (String name : this.getBeanDefinitionNames()) {
			BeanDefinition beanDefinition = this.getBeanDefinition(name);

			// Only definitions whose source is factory-method metadata are considered; all others
			// are skipped.
			if (beanDefinition.getSource() instanceof StandardMethodMetadata) {
				StandardMethodMetadata metadata = (StandardMethodMetadata) (
						StandardMethodMetadata) beanDefinition.getSource();
				
				if (metadata.isAnnotated(ExposeAsService.class
						.getCanonicalName())) {
					// The service name is the declared return type of the factory method, not the
					// runtime class, e.g. a method declared to return an interface is registered
					// under that interface name.
					String className =  metadata.getIntrospectedMethod().getReturnType().getName();

					Object bean = getBean(name);
					logger.info("Exposing bean " + name + " " + bean.toString() + " as a service " + className);
					// Registered with no service properties.
					ServiceRegistration serviceRegistration = bundleContext.registerService(className,
							bean, null);
					serviceRegistrations.add(serviceRegistration);
				}
			}
		}
	}
	@Override
	public void close() {
		// The exception is swallowed so that one stale registration does not stop the remaining
		// ones from being unregistered.
		for (ServiceRegistration registration : serviceRegistrations) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered
			}
		}
		serviceRegistrations.clear();
		// Services are withdrawn before the superclass destroys the beans behind them.
		super.close();
	}
}
