package com.vmware.o6jia.context;

import com.vmware.o6jia.context.support.OsgiBundleUtils;
import com.vmware.o6jia.context.support.OsgiFilterUtils;
import com.vmware.o6jia.context.support.TrackingUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;
import org.springframework.aop.TargetSource;

/**
 * Resolves an external target (OSGi service) from the OSGi service registry,
 * retrying until a matching service is found or the retry limit is reached.
 */
public class ExternalServiceTargetSource implements TargetSource {

    /**
     * The defaults of 120 attempts at 1000 ms give about two minutes of waiting for a missing
     * service.
     */
    private static int RETRY_COUNT_MAX = 120;
    private static final int RETRY_INTERVAL_MS = 1000;

    private String _externalTargetMetaData;
    private String _serviceBeanName;
    private Cardinality _cardinality;
    private String _filter;
    private boolean _securityOn;
    private BundleContext _bundleContext;
    /**
     * Shared by all instances. It stays null until the first instance installs the shutdown hook.
     */
    private static AtomicBoolean isShuttingDown = null;
	private volatile boolean bundleContextInvalidated = false;

    private Class<?> _targetClass = null;

    public ExternalServiceTargetSource() {
        _securityOn = System.getSecurityManager() != null;
        if (isShuttingDown == null) {
            registerShutdownHook();
        }

        // A missing property gives parseInt(null), which throws NumberFormatException, so the
        // current value stays. A value of 0 or less means no attempt is made and the result is
        // null.
        String retryCount=System.getProperty("osgi.service.lookup.retry.count");
        try{
            RETRY_COUNT_MAX = Integer.parseInt(retryCount);
        }catch (NumberFormatException nfe){
            // Either there is no system property for RETRY_COUNT_MAX or it was set wrongly
            // The default is fine in this case
        }
    }

    /**
     * Returns the class of the target.
     * If the external target metadata consist of multiple types,
     * the first in the list will be returned.
     */
    @Override
    public Class<?> getTargetClass() {
        // The class is resolved once and cached. It stays null while the bundle context or
        // metadata is unset.
        if (_bundleContext != null &&
                _externalTargetMetaData != null &&
                _targetClass == null) {

            ClassLoader bundleClassLoader = OsgiBundleUtils.getBundleClassLoader(_bundleContext.getBundle());
            // No trimming is done: "a.B,c.D" yields class a.B, and a space after a comma becomes
            // part of the next name.
            String[] interfaceNames = _externalTargetMetaData.split(",");

            Class<?>[] classes=getClassesByName(bundleClassLoader, interfaceNames);
            if (classes.length != 0) {
                _targetClass = classes[0];
            }
        }

        return _targetClass;
    }

    // The target is looked up anew on each call
    @Override
    public boolean isStatic() {
        return false;
    }

    /**
     * Retrieves the target representing an OSGi service according to the set of attributes 
     * specified in the externalTargetMetaData properties. 
     */
    @Override
    public Object getTarget() {
        Object target = retryGetTargetUntilResolved();
        // Only loose cardinality may yield null. Every other cardinality throws when the retries
        // found nothing.
        if (!Cardinality.SingleReferenceLoose.equals(_cardinality) && target == null) {
            throw new IllegalStateException(
                    "The specified cardinality of " +
                    Cardinality.SingleReferenceMandatory.getValue() +
                    " for osgi:reference implementing " +
                    _externalTargetMetaData +
                    " in bundle " +
                    _bundleContext.getBundle().getSymbolicName() +
                    " requires that exactly one OSGI service satisfies the " +
                    "filtering criteria but no such service was found."
            );
        } else {
            return target;
        }
    }

    @Override
    public void releaseTarget(Object o) {
        // Targets are looked up on every call, so nothing is held that would need releasing.
        return;
    }

    /**
     * Sets the bundle context of the OSGi bundle that uses this TargetSource.
     *
     * @param context
     */
    public void setBundleContext(BundleContext context) {
        this._bundleContext = context;
    }

    public String getExternalTargetMetaData() {
        return _externalTargetMetaData;
    }

    public void setExternalTargetMetaData(String externalTargetMetaData) {
        this._externalTargetMetaData = externalTargetMetaData;
    }

    public String getServiceBeanName() {
        return _serviceBeanName;
    }

    public void setServiceBeanName(String serviceBeanName) {
        this._serviceBeanName = serviceBeanName;
    }

    public String getCardinality() {
        return _cardinality.getValue();
    }

    public void setCardinality(String cardinality) {
        this._cardinality = Cardinality.getCardinalityByValue(cardinality);
    }

    public String getFilter() {
        return _filter;
    }

    public void setFilter(String filter) {
        this._filter = filter;
    }

    private static void registerShutdownHook() {
        isShuttingDown = new AtomicBoolean(false);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                isShuttingDown.set(true);
            }
        }));
    }

    private Object retryGetTargetUntilResolved() {
       Object result = null;
       for(int retryCount=0; retryCount < RETRY_COUNT_MAX; retryCount++) {
       	result = getTargetInternal();
            // The loop stops early on a hit, on loose cardinality, on a single allowed attempt (so
            // there is no pointless sleep), once the bundle context is invalidated, or once the JVM
            // is shutting down.
            if (result != null || Cardinality.SingleReferenceLoose.equals(_cardinality) || RETRY_COUNT_MAX == 1 || bundleContextInvalidated || isShuttingDown.get()) {
                return result;
            }
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Interruption aborts the whole lookup instead of continuing to retry.
                throw new IllegalStateException("Retrying to get OSGi service was interrupted");
            }
        }
        return result;
    }

	private Object getTargetInternal() {
		// Once the bundle context has thrown IllegalStateException, every later lookup returns
		// null without touching the registry.
		if (bundleContextInvalidated) {
			return null;
		}

        Object target = null;
		try {
			// With a security manager present, the registry lookup runs with this code's own
			// permissions rather than the caller's.
			if (_securityOn) {
				target = AccessController.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						return getServiceFromServiceRegistry();
					}
                });
            } else {
				target = getServiceFromServiceRegistry();
            }
		} catch (IllegalStateException ise) {
			// An IllegalStateException from the registry is taken to mean the bundle context is no
			// longer usable.
			bundleContextInvalidated = true;
        }
        return target;
    }

    private Object getServiceFromServiceRegistry() {
    	String commaSeparatedInterfaces=getExternalTargetMetaData();
        String[] filterClassNames = commaSeparatedInterfaces.split(",");
        
        String serviceBeanName=getServiceBeanName();
        String filter=getFilter();
        if(serviceBeanName!=null){
        	// A bean name adds a targetBeanName constraint that is merged with any user-supplied
        	// filter.
        	filter = OsgiFilterUtils.unifyFilter("targetBeanName", new String[]{serviceBeanName}, filter);
        }
        
        return TrackingUtil.getService(filterClassNames, filter, _bundleContext);
    }

    private Class<?>[] getClassesByName(ClassLoader classLoader,
                                        String ... classNames) {
        Class<?>[] result = new Class[classNames.length];
        try {
            for (int i = 0; i < classNames.length; i++) {
                // The class loader is the bundle's, so interface names are resolved as the bundle
                // sees them.
                result[i] = Class.forName(classNames[i], true, classLoader);
            }
        } catch (ClassNotFoundException e) {
            // A single unloadable name fails the whole resolution with an unchecked exception.
            throw new RuntimeException(e.getMessage(), e);
        }

        return result;
    }
}
