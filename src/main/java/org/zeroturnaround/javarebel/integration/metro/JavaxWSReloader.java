/*
 * Implements WSReloader's servlet-registration hooks on the javax.servlet API, casting the context
 * to ServletContext and registrations to ServletRegistration or ServletRegistration.Dynamic.
 */
package org.zeroturnaround.javarebel.integration.metro;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.zeroturnaround.javarebel.RebelServletContext;

public class JavaxWSReloader extends WSReloader {
    @Override
    protected Map<String, ?> getServletRegistrations(RebelServletContext context) {
        return ((ServletContext)context).getServletRegistrations();
    }

    @Override
    protected Collection<String> getMappings(Object servletRegistration) {
        return ((ServletRegistration) servletRegistration).getMappings();
    }

    @Override
    protected Object getServletRegistration(RebelServletContext context, String servletName) {
        return ((ServletContext) context).getServletRegistration(servletName);
    }

    @Override
    protected Object addServlet(RebelServletContext context, String servletName, Class<?> servlet) {
        // The raw Class cast lets a Class<?> pass addServlet's Servlet-subclass bound; nothing is
        // checked here.
        return ((ServletContext) context).addServlet(servletName, (Class) servlet);
    }

    @Override
    protected Set<String> addMapping(Object registration, String... urlPatterns) {
        // Requires a ServletRegistration.Dynamic; other objects fail the cast with
        // ClassCastException.
        return ((ServletRegistration.Dynamic) registration).addMapping(urlPatterns);
    }

    @Override
    protected void setAsyncSupported(Object registration, boolean isAsyncSupported) {
        ((ServletRegistration.Dynamic) registration).setAsyncSupported(isAsyncSupported);
    }
}
