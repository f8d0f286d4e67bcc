package com.galdalin.confluence.snapshots.shared.infrastructure.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PluginContainerManager {

    /**
     * Set by the constructor, so the static methods throw NullPointerException until Spring has
     * created this bean. If the bean is created again, the newest instance replaces the old one.
     */
    private static PluginContainerManager instance;
    private final ApplicationContext applicationContext;

    public PluginContainerManager(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    /**
     * Fetches a bean from the plugin's application context by name and type.
     *
     * @param <T>          type of component
     * @param name         name of component to fetch
     * @param requiredType the required type of the component
     * @return return the Bean with the specified name
     */
    public static <T> T getComponent(String name, Class<T> requiredType) {
        return instance.applicationContext.getBean(name, requiredType);
    }

    /**
     * Fetches a bean from the plugin's application context by type.
     *
     * @param <T>          type of component
     * @param requiredType type of component fetch
     * @return the Bean of the specified type
     */
    public static <T> T getComponent(Class<T> requiredType) {
        return instance.applicationContext.getBean(requiredType);
    }

    /**
     * Autowires the object with the plugin's application context and with {@link ContainerManager#autowireComponent(Object)}
     *
     * @param object object to autowire
     */
    public static void autowireComponent(Object object) {
        // Matches by property name and does no dependency check, so properties with no bean of
        // that name stay unset instead of failing.
        instance.applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);

        // also autowire the object using the Confluence ContainerManager
        ContainerManager.autowireComponent(object);
    }
}
