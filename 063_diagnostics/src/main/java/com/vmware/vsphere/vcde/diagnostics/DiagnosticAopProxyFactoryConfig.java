/*
 * Describes how objects of one class are proxied and how that proxying spreads to the values their
 * methods return. getChildAdvices yields the advices for an object of targetClass: a
 * ComponentMethodDiagnosticInterceptor when method monitoring is on, then one interceptor per
 * child config. Each child interceptor lets the call run and wraps a returned value of the child's
 * class in a new proxy with the child's own advices. Nested configs therefore proxy whole chains
 * of returned objects.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.diagnostics.interceptor.ComponentMethodDiagnosticInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Configuration for a single method diagnostic implementation
 *
 */
public class DiagnosticAopProxyFactoryConfig {

   private final Class<?> targetClass;
   /**
    * Defaults to empty, so a config built from a class alone produces no child interceptors.
    */
   private List<DiagnosticAopProxyFactoryConfig> configList = Collections.emptyList();
   private ComponentType component;
   private boolean methodMonitor;


   public DiagnosticAopProxyFactoryConfig(Class<?> targetClass, List<DiagnosticAopProxyFactoryConfig> configList){
      this.targetClass = targetClass;
      this.configList = configList;
   }

   public DiagnosticAopProxyFactoryConfig(Class<?> targetClass){
      this.targetClass = targetClass;
   }

   /**
    * Build the advices of this config: an optional method monitor plus one advice per child config.
    * @return The list of advices created from the config list
    */
   public List<Advice> getChildAdvices(){
      // Sized for every child plus the optional monitor interceptor.
      List<Advice> advices = new ArrayList<Advice>(configList.size() + 1);

      if (this.methodMonitor) {
         // Added first, so the monitor sits ahead of the child interceptors in the chain.
         advices.add(new ComponentMethodDiagnosticInterceptor(component, this.targetClass.getName()));
      }

      for (DiagnosticAopProxyFactoryConfig config : this.configList) {
         advices.add(config.getAdvice());
      }

      return advices;
   }

   /**
    * @return The MethodInterceptor containing the child advices
    */
   public Advice getAdvice(){
      final DiagnosticAopProxyFactoryConfig diagnosticAopProxyFactoryConfig = this;
      Advice child = new MethodInterceptor() {
         @Override
         public Object invoke(MethodInvocation invocation) throws Throwable {
            // The real call always runs first; only its return value is considered for wrapping.
            Object proceed = invocation.proceed();

            // A null return, or one of another class, passes through untouched because isInstance
            // is false for it.
            if(diagnosticAopProxyFactoryConfig.targetClass.isInstance(proceed)){
               ProxyFactory pf = new ProxyFactory(proceed);
               // getChildAdvices is called on every invocation, so each returned object gets newly
               // created interceptors.
               for(Advice advice : diagnosticAopProxyFactoryConfig.getChildAdvices()){
                  pf.addAdvice(advice);
               }
               return pf.getProxy();
            } else {
               return proceed;
            }
         }
      };
      return child;
   }

   public void setMethodMonitor(boolean methodMonitor) {
      this.methodMonitor = methodMonitor;
   }

   public void setComponent(ComponentType component) {
      this.component = component;
   }

   public Class<?> getaClass() {
      return targetClass;
   }
}
