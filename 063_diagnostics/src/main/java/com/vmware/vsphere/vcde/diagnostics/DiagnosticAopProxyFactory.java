/*
 * Wraps objects in Spring AOP proxies for diagnostics. getAopProxy walks the configs in list
 * order. For the first config whose target class the object is an instance of, it builds a proxy
 * that carries that config's child advices. Otherwise, or when the factory is disabled, the object
 * itself is returned.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collections;
import java.util.List;

import org.aopalliance.aop.Advice;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Factory used to configure a list of proxies
 *
 */
public class DiagnosticAopProxyFactory {

   private final static Logger logger = LoggerHelper.getLogger(DiagnosticAopProxyFactory.class);

   private final List<DiagnosticAopProxyFactoryConfig> configs;
   private boolean enabled;

   public DiagnosticAopProxyFactory(List<DiagnosticAopProxyFactoryConfig> configs, boolean enabled) {
      this.configs = configs;
      this.enabled = enabled;
      logger.info("DiagnosticAopProxy enabled: {0}", enabled);
   }

   public DiagnosticAopProxyFactory(DiagnosticAopProxyFactoryConfig config, boolean enabled) {
      this(Collections.singletonList(config), enabled);
   }

   @SuppressWarnings("unchecked")
   public <T> T getAopProxy(T obj) {
      // When disabled, no proxy is ever created, so the caller gets back the same reference it
      // passed in.
      if (this.enabled) {
         for (DiagnosticAopProxyFactoryConfig config : this.configs) {
            Class<?> targetClass = config.getaClass();

            // Only the first matching config is applied, so a narrower class must come before a
            // broader one in the list.
            if (targetClass.isInstance(obj)) {
               /**
                * Create Spring AOP ProxyFactory and add an advice for each child and,
                * if method monitoring is on, a diagnostics interceptor
                */
               ProxyFactory pf = new ProxyFactory(obj);
               // The advices are added in the order getChildAdvices returns them, which sets the
               // order of the interceptor chain.
               for(Advice advice : config.getChildAdvices()){
                  pf.addAdvice(advice);
               }
               return (T) pf.getProxy();
            }
         }
      }
      return obj;
   }
}
