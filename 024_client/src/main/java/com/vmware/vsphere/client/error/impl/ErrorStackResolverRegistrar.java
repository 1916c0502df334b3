/*
 * Keeps a map from type name to the ErrorStackResolver that handles it, kept current by a listener
 * that the constructor registers with the service registry. Each added resolver is entered under
 * every non-empty name it reports, and removal only drops names still pointing at that resolver.
 * Every method that touches the map or the flag is synchronized on the instance.
 */
package com.vmware.vsphere.client.error.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vsphere.client.common.error.ErrorStackResolver;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorStackResolverRegistrar {

	static private final Log _logger = LogFactory.getLog(ErrorStackResolverRegistrar.class);
	
	private HashMap<String, ErrorStackResolver> _resolverByResolveeClassName;
	private boolean _initialized = false;
	private ServiceRegistry _serviceRegistry;
	
	public ErrorStackResolverRegistrar(ServiceRegistry serviceRegistry) {
		_serviceRegistry = serviceRegistry;
		_resolverByResolveeClassName = new HashMap<String, ErrorStackResolver>();
		initialize();
	}
	
	public synchronized ErrorStackResolver getErrorStackResolver(String resolveeClassName) {
		// Yields null when no resolver is registered for the name.
		ErrorStackResolver resolver = _resolverByResolveeClassName.get(resolveeClassName);
		return resolver;		
	}

	private synchronized void initialize() {
		// Guards against registering a second listener if this is called again.
		if (_initialized) {
			return;
		}
		
		ServiceListener serviceListener = new ServiceListener() {
			public void serviceAdded(Object service) {
				addResolverToCache(service);
			}
			
			public void serviceRemoved(Object service) {
				removeResolverFromCache(service);
			}
		};
		
		_serviceRegistry.registerServiceListener(ErrorStackResolver.class.getName(), serviceListener);
		_initialized = true;		
	}
	
	private synchronized void addResolverToCache(Object service) {
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Registering ErrorStack resolver " + service);
			}
			// Services of other types are ignored.
			if (service instanceof ErrorStackResolver) {
				registerResolver((ErrorStackResolver)service);
			}				
		} catch (Throwable t) {
			// Any throwable while registering, such as one from getHandledTypeNames, is logged and
			// not passed back to the registry's callback.
			_logger.error (t.getLocalizedMessage());
		}
	}
	
	private synchronized void removeResolverFromCache(Object service) {
		if (service instanceof ErrorStackResolver) {
			unregisterResolver((ErrorStackResolver)service);
		}				
	}

	/**
	 * Removes every name this resolver reports that still maps to this resolver at that
	 * moment.
	 */
	private synchronized void unregisterResolver(ErrorStackResolver resolver) {
		String []handledClassNames = resolver.getHandledTypeNames();
		for (String resolveeClassName : handledClassNames) {
			if (!StringUtil.isNullOrEmpty(resolveeClassName)
					&& _resolverByResolveeClassName.get(resolveeClassName) == resolver) {
				_resolverByResolveeClassName.remove(resolveeClassName);
			}
		}
	}

	private synchronized void registerResolver(ErrorStackResolver resolver) {
		String []handledClassNames = resolver.getHandledTypeNames();
		for (String resolveeClassName : handledClassNames) {
			if (!StringUtil.isNullOrEmpty(resolveeClassName)) {
				// A later resolver reporting the same name replaces the earlier one here.
				_resolverByResolveeClassName.put(resolveeClassName, resolver);
			}
		}
	}
}
