/*
 * Intercepts method calls on a component and times each one with a rate-sample timer from the
 * DiagnosticsLogger for the configured component type and name, keyed by the type's MBean name and
 * the method's simple name; the call's result or exception passes through unchanged.
 */
package com.vmware.vsphere.vcde.diagnostics.interceptor;

import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ComponentMethodDiagnosticInterceptor implements MethodInterceptor {

  private final ComponentType componentType;
  private final String componentName;


  public ComponentMethodDiagnosticInterceptor(ComponentType componentType, String componentName) {
    this.componentType = componentType;
    this.componentName = componentName;
  }

  @Override
  public Object invoke(final MethodInvocation mi) throws Throwable {
    String componentMethod = mi.getMethod().getName();
    DiagnosticsLogger diagnostics =
        DiagnosticsLoggerFactory.getInstance().getLogger(componentType, componentName);
    Throwable error = null;
    Object result = null;

    // try-with-resources closes the timer whether proceed returns or throws, so failed calls are
    // timed too.
    try (DiagnosticTimer timer = diagnostics.rateSampleTimer(componentType.getMBeanName(),
        componentMethod, Unit.MILLISECONDS)) {
      result = mi.proceed();
      return result;
    } catch (Throwable th) {
      error = th;
      throw error;
    }

  }

}
