/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.spring.container;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import standin.Host;

import java.beans.PropertyDescriptor;

public final class ContainerManager {
    private ContainerManager() {
    }

    /** The host component of that bean name. */
    public static Object getComponent(String key) {
        Object component = Host.current().service(key);
        if (component == null) {
            throw new ComponentNotFoundException("No host component " + key);
        }
        return component;
    }

    /** Sets the object's writable properties named like host components. */
    public static void autowireComponent(Object object) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        for (PropertyDescriptor property : wrapper.getPropertyDescriptors()) {
            Object component = Host.current().service(property.getName());
            if (component != null && wrapper.isWritableProperty(property.getName()) && property.getPropertyType().isInstance(component)) {
                wrapper.setPropertyValue(property.getName(), component);
            }
        }
    }
}
