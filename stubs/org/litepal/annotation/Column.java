// Stand-in for LitePal's org.litepal.annotation.Column (library not served): marks an entity field
// that the stand-in ORM leaves out of its table.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * LitePal's Column also has nullable, unique, defaultValue and index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** true: the field is not stored. */
    boolean ignore() default false;
}
