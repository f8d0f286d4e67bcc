/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    /** The interfaces to export under; none means all the class's interfaces. */
    Class<?>[] value() default {};
}
