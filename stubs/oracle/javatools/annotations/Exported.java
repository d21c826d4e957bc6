/*
 * Stand-in for JDeveloper's oracle.javatools.annotations.Exported, which no
 * registry serves: the marker that the package-info files put on the
 * packages of the public API.
 */
package oracle.javatools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a package as part of the exported (public) API.
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.CLASS)
public @interface Exported
{
}
