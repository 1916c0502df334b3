package com.vmware.o6jia.context;

import java.util.List;
import java.util.Map;

/**
 * Declares, in a bundle's Spring XML, that the bean named by targetBeanName is exported as an
 * OSGi service under the given interface names, with an optional service ranking and extra
 * service properties. XmlConfigOsgiApplicationContext reads these properties from the bean
 * definition and registers the service when the context is refreshed.
 */
public class ServiceBean {

    private List<String> interfaces;
    private String targetBeanName;
    private Integer ranking;
    private Map<Object, Object> serviceProps;

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public void setTargetBeanName(String targetBeanName) {
        this.targetBeanName = targetBeanName;
    }

    public void setRanking(Integer ranking) {
        this.ranking = ranking;
    }

    public void setServiceProps(Map<Object, Object> serviceProps) {
        this.serviceProps = serviceProps;
    }
}
