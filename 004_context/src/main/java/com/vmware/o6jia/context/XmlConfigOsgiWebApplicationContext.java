package com.vmware.o6jia.context;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.support.ServletContextAwareProcessor;
import org.springframework.web.context.support.StandardServletEnvironment;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web application context of a bundle: an XmlConfigOsgiApplicationContext that a
 * ContextLoader or a DispatcherServlet creates (as contextClass) and refreshes. It starts without
 * a bundle context; InitializationHelper (the contextInitializerClasses) hands that in and loads
 * the config locations as entries of the bundle before the refresh.
 */
public class XmlConfigOsgiWebApplicationContext extends XmlConfigOsgiApplicationContext
        implements ConfigurableWebApplicationContext {

    /** The bundle's context file when no config location is set. */
    private static final String DEFAULT_CONFIG_LOCATION = "/META-INF/spring/bundle-context.xml";

    private ServletContext servletContext;
    private ServletConfig servletConfig;
    private String namespace;
    private String[] configLocations;

    public XmlConfigOsgiWebApplicationContext() {
        super(null, null);
    }

    @Override
    protected ConfigurableEnvironment createEnvironment() {
        return new StandardServletEnvironment();
    }

    @Override
    protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        super.postProcessBeanFactory(beanFactory);
        beanFactory.addBeanPostProcessor(new ServletContextAwareProcessor(servletContext, servletConfig));
        WebApplicationContextUtils.registerWebApplicationScopes(beanFactory, servletContext);
        WebApplicationContextUtils.registerEnvironmentBeans(beanFactory, servletContext, servletConfig);
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public void setServletConfig(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
        if (servletConfig != null && servletContext == null) {
            servletContext = servletConfig.getServletContext();
        }
    }

    @Override
    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void setConfigLocation(String configLocation) {
        setConfigLocations(StringUtils.tokenizeToStringArray(configLocation, CONFIG_LOCATION_DELIMITERS));
    }

    @Override
    public void setConfigLocations(String... configLocations) {
        this.configLocations = configLocations;
    }

    /**
     * @return the config locations, as paths of entries in the bundle
     */
    @Override
    public String[] getConfigLocations() {
        return (configLocations != null ? configLocations : new String[]{DEFAULT_CONFIG_LOCATION});
    }
}
