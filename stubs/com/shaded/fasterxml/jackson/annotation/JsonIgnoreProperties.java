// Stands in for the Jackson annotation that the legacy Firebase client ships under a shaded package.
// The local database's mapper ignores unknown fields for every class, so this only marks the intent.
package com.shaded.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonIgnoreProperties {
    boolean ignoreUnknown() default false;
}
