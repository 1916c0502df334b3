package com.vmware.o6jia.context.support;

import org.osgi.framework.Constants;

/**
 * Builds the OSGi (LDAP) filters of the service lookups: all the given constraints together with
 * the given filter, which may be null or empty.
 */
public class OsgiFilterUtils {

    /**
     * @return a filter that matches the services registered under all the given classes and that
     *         match the given filter
     */
    public static String unifyFilter(Class<?>[] classes, String filter) {
        String[] classNames = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            classNames[i] = classes[i].getName();
        }
        return unifyFilter(classNames, filter);
    }

    /**
     * @return a filter that matches the services registered under all the given class names and
     *         that match the given filter
     */
    public static String unifyFilter(String[] classNames, String filter) {
        return unifyFilter(Constants.OBJECTCLASS, classNames, filter);
    }

    /**
     * @return a filter that matches the services whose property key holds every one of the given
     *         values and that match the given filter; for example ("targetBeanName", {"a"},
     *         "(x=1)") gives "(&(targetBeanName=a)(x=1))"
     */
    public static String unifyFilter(String key, String[] values, String filter) {
        StringBuilder result = new StringBuilder("(&");
        for (String value : values) {
            result.append('(').append(key).append('=').append(value).append(')');
        }
        if (filter != null) {
            result.append(filter.trim());
        }
        return result.append(')').toString();
    }
}
