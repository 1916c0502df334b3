// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The binding types of the loaded packages. A managed-object type (an interface extending
 * {@link ManagedObject}) is known by its wire name: the value of its {@code @wsdlName} annotation, else
 * its package path below {@code com.vmware.vim.binding.<ns>} (the {@code vim} namespace left out, other
 * namespaces kept) capitalized and joined with its simple name, e.g. {@code vim.host.NetworkSystem} is
 * {@code HostNetworkSystem}, {@code pbm.profile.ProfileManager} is {@code PbmProfileProfileManager}. The
 * plain simple name is accepted as well when no other type claims it.
 */
public final class VmodlTypeMap {

   private static final String BINDING = "com.vmware.vim.binding.";

   private final Set<String> packages = new LinkedHashSet<>();
   private Map<String, VmodlType> byName = Collections.emptyMap();
   private final Map<Class<?>, VmodlType> byClass = new HashMap<>();
   private Map<String, ManagedMethod> methods = Collections.emptyMap();
   private final Map<Method, ManagedMethod> methodsByMethod = new HashMap<>();

   VmodlTypeMap() {
   }

   /** Gives the type map of the process' context. */
   public static final class Factory {

      private Factory() {
      }

      public static VmodlTypeMap getTypeMap() {
         return VmodlContext.getContext().getVmodlTypeMap();
      }
   }

   /** The managed-object type of that wire name, or null. */
   public synchronized VmodlType getVmodlType(String name) {
      return byName.get(name);
   }

   /** The type of that binding class, or null when its package is not loaded. */
   public synchronized VmodlType getVmodlType(Class<?> clazz) {
      if (clazz == null || !isLoaded(clazz.getName())) {
         return null;
      }
      return byClass.computeIfAbsent(clazz, c -> new VmodlType(c, wsdlNameOf(c)));
   }

   /** The method of a loaded managed-object type by its wire name (the capitalized method name). */
   public synchronized ManagedMethod getManagedMethod(String name) {
      return methods.get(name);
   }

   /** The one {@link ManagedMethod} of a binding method. */
   public synchronized ManagedMethod getManagedMethod(Method method) {
      return methodsByMethod.computeIfAbsent(method, ManagedMethod::new);
   }

   synchronized boolean addPackages(String[] names) {
      boolean added = false;
      for (String name : names) {
         added |= packages.add(name);
      }
      if (added) {
         index();
      }
      return added;
   }

   private boolean isLoaded(String className) {
      for (String p : packages) {
         if (className.startsWith(p + ".")) {
            return true;
         }
      }
      return false;
   }

   private void index() {
      Map<String, VmodlType> names = new HashMap<>();
      Map<String, VmodlType> simpleNames = new HashMap<>();
      Map<String, ManagedMethod> methodNames = new HashMap<>();
      for (Class<?> c : managedTypes()) {
         VmodlType type = getVmodlType(c);
         names.putIfAbsent(type.getWsdlName(), type);
         simpleNames.putIfAbsent(c.getSimpleName(), type);
         for (Method m : c.getDeclaredMethods()) {
            String n = m.getName();
            methodNames.putIfAbsent(Character.toUpperCase(n.charAt(0)) + n.substring(1), getManagedMethod(m));
         }
      }
      simpleNames.forEach(names::putIfAbsent);
      byName = names;
      methods = methodNames;
   }

   static String wsdlNameOf(Class<?> c) {
      wsdlName annotation = c.getAnnotation(wsdlName.class);
      if (annotation != null) {
         return annotation.value();
      }
      String name = c.getName();
      if (!name.startsWith(BINDING) || c.getEnclosingClass() != null) {
         return c.getSimpleName();
      }
      String[] segments = name.substring(BINDING.length()).split("\\.");
      StringBuilder sb = new StringBuilder();
      for (int i = "vim".equals(segments[0]) ? 1 : 0; i < segments.length - 1; i++) {
         sb.append(Character.toUpperCase(segments[i].charAt(0))).append(segments[i].substring(1));
      }
      return sb.append(c.getSimpleName()).toString();
   }

   /** The managed-object interfaces found on the class path below the loaded packages. */
   private List<Class<?>> managedTypes() {
      ClassLoader loader = VmodlTypeMap.class.getClassLoader();
      List<Class<?>> types = new ArrayList<>();
      for (String className : classNames(loader)) {
         try {
            Class<?> c = Class.forName(className, false, loader);
            if (c.isInterface() && ManagedObject.class.isAssignableFrom(c) && c != ManagedObject.class) {
               types.add(c);
            }
         } catch (ClassNotFoundException | LinkageError e) {
            // not a loadable binding class
         }
      }
      return types;
   }

   private Set<String> classNames(ClassLoader loader) {
      Set<String> names = new LinkedHashSet<>();
      for (String p : packages) {
         String path = p.replace('.', '/');
         try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
               URL url = urls.nextElement();
               if ("file".equals(url.getProtocol())) {
                  collect(new File(url.toURI()), p, names);
               } else if ("jar".equals(url.getProtocol())) {
                  JarURLConnection connection = (JarURLConnection) url.openConnection();
                  connection.setUseCaches(false);
                  try (JarFile jar = connection.getJarFile()) {
                     for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String entry = e.nextElement().getName();
                        if (entry.startsWith(path + "/") && entry.endsWith(".class") && !entry.contains("$")) {
                           names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                     }
                  }
               }
            }
         } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the binding package " + p, e);
         }
      }
      return names;
   }

   private static void collect(File dir, String pkg, Set<String> names) {
      File[] files = dir.listFiles();
      if (files == null) {
         return;
      }
      for (File f : files) {
         String n = f.getName();
         if (f.isDirectory()) {
            collect(f, pkg + "." + n, names);
         } else if (n.endsWith(".class") && !n.contains("$")) {
            names.add(pkg + "." + n.substring(0, n.length() - 6));
         }
      }
   }
}
