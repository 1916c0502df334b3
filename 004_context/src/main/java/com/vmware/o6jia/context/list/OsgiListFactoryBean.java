package com.vmware.o6jia.context.list;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;

/**
 * A bean that stands for the list of all OSGi services of an interface (property interfaceName),
 * optionally narrowed to the services exported for one bean (serviceBeanName) or by an OSGi filter
 * (filter), with a cardinality of "0..1" (the list may be empty) or "1..1" (using an empty list
 * fails). OsgiServiceObtainerBeanFactoryPostProcessor reads these properties from the bean
 * definition and hands in the List proxy, backed by OsgiListInvocationHandler, as "instance".
 */
public class OsgiListFactoryBean implements FactoryBean<List<?>> {

    private String interfaceName;
    private String cardinality;
    private String serviceBeanName;
    private String filter;
    private List<?> instance;

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setCardinality(String cardinality) {
        this.cardinality = cardinality;
    }

    public void setServiceBeanName(String serviceBeanName) {
        this.serviceBeanName = serviceBeanName;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setInstance(List<?> instance) {
        this.instance = instance;
    }

    @Override
    public List<?> getObject() {
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return List.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
