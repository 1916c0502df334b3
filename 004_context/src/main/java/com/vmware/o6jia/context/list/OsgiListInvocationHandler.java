package com.vmware.o6jia.context.list;

import com.vmware.o6jia.context.Cardinality;
import com.vmware.o6jia.context.support.OsgiFilterUtils;
import com.vmware.o6jia.context.support.TrackingUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Backs the List proxy of an OsgiListFactoryBean: every call goes to a fresh, unmodifiable list of
 * the services that currently match, so the list follows services as they come and go.
 * The attributes are "interface", "cardinality", "serviceBeanName" and "filter", each optional.
 */
public class OsgiListInvocationHandler implements InvocationHandler {

    private final BundleContext bundleContext;
    private final String interfaceName;
    private final Cardinality cardinality;
    private final String filter;

    public OsgiListInvocationHandler(BundleContext bundleContext, Map<String, String> attributes) {
        this.bundleContext = bundleContext;
        this.interfaceName = attributes.get("interface");
        String cardinalityValue = attributes.get("cardinality");
        this.cardinality = (cardinalityValue != null
                ? Cardinality.getCardinalityByValue(cardinalityValue) : Cardinality.SingleReferenceLoose);
        String serviceBeanName = attributes.get("serviceBeanName");
        String userFilter = attributes.get("filter");
        // as for ExternalServiceTargetSource, a bean name narrows the services to the ones
        // exported for that bean
        this.filter = (serviceBeanName != null
                ? OsgiFilterUtils.unifyFilter("targetBeanName", new String[]{serviceBeanName}, userFilter)
                : userFilter);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        List<Object> services = TrackingUtil.getServiceList(interfaceName, filter, bundleContext);
        if (services.isEmpty() && Cardinality.SingleReferenceMandatory.equals(cardinality)) {
            throw new IllegalStateException("The cardinality " + cardinality.getValue()
                    + " requires at least one OSGi service implementing " + interfaceName
                    + " (filter " + filter + ") but none was found.");
        }
        try {
            return method.invoke(Collections.unmodifiableList(services), args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
