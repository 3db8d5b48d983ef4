/*
 * Rebuilds the servlet adapter list from the web application's Spring beans. getRefreshedAdapters
 * finds the bean factory behind the context's WebApplicationContext. It destroys every singleton
 * registered as a SpringBindingList or SpringBinding, then looks both types up again so the
 * factory creates them anew. Each resulting binding then creates its adapters in a fresh
 * ServletAdapterList. A context that is not an AbstractApplicationContext, or a factory that is
 * not a DefaultSingletonBeanRegistry, fails with UnsupportedConfigurationException.
 */
package org.zeroturnaround.javarebel.integration.metro;

import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.SpringBinding;
import com.sun.xml.ws.transport.http.servlet.SpringBindingList;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SpringAdapterHelper {
  public static ServletAdapterList getRefreshedAdapters(ServletContext servletContext) {
    Set<SpringBinding> bindings = getRefreshedBindings(servletContext);

    ServletAdapterList adapters = new ServletAdapterList(servletContext);
    for (SpringBinding binding : bindings) {
      binding.create(adapters);
    }
    return adapters;
  }

  private static Set<SpringBinding> getRefreshedBindings(ServletContext ctx) {
    ConfigurableListableBeanFactory beanFactory = getBeanFactory(ctx);
    // Names are gathered before destruction, and destruction comes before lookup, so the later
    // getBeansOfType calls return newly created instances instead of the cached singletons.
    destroyOldBindings(beanFactory, getExistingBindingNames(beanFactory));
    return getNewBindings(beanFactory);
  }

  private static ConfigurableListableBeanFactory getBeanFactory(ServletContext ctx) {
    WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(ctx);
    // Only AbstractApplicationContext is used to reach the bean factory here, so any other context
    // type is rejected.
    if (!(wac instanceof AbstractApplicationContext)) {
      throw new UnsupportedConfigurationException("applicationContext is " + wac.getClass().getName());
    }
    return ((AbstractApplicationContext) wac).getBeanFactory();
  }

  private static Set<String> getExistingBindingNames(ListableBeanFactory beanFactory) {
    // A set, so a bean name matched by both type lookups is destroyed only once.
    Set<String> bindingNames = new HashSet<String>();
    bindingNames.addAll(beanFactory.getBeansOfType(SpringBindingList.class).keySet());
    bindingNames.addAll(beanFactory.getBeansOfType(SpringBinding.class).keySet());
    return bindingNames;
  }

  private static void destroyOldBindings(BeanFactory beanFactory, Set<String> existingBindingNames) {
    if (!(beanFactory instanceof DefaultSingletonBeanRegistry)) {
      throw new UnsupportedConfigurationException("beanFactory is " + beanFactory.getClass().getName());
    }
    DefaultSingletonBeanRegistry singletonRegistry = (DefaultSingletonBeanRegistry) beanFactory;
    for (String binding : existingBindingNames) {
      singletonRegistry.destroySingleton(binding);
    }
  }

  private static Set<SpringBinding> getNewBindings(ListableBeanFactory beanFactory) {
    // LinkedHashSet keeps bindings from lists first, in lookup order, followed by standalone
    // beans, and drops a binding that appears both inside a list and as its own bean.
    Set<SpringBinding> newBindings = new LinkedHashSet<SpringBinding>();
    for (SpringBindingList bindingList : beanFactory.getBeansOfType(SpringBindingList.class).values()) {
      newBindings.addAll(bindingList.getBindings());
    }
    newBindings.addAll(beanFactory.getBeansOfType(SpringBinding.class).values());
    return newBindings;
  }

  /**
   * Unchecked, so it propagates out of getRefreshedAdapters without a throws clause.
   */
  public static class UnsupportedConfigurationException extends RuntimeException {
    public UnsupportedConfigurationException(String message) {
      super(message);
    }
  }
}
