/*
 * Replacement for the PermissionsDispatcher 2.x annotation RuntimePermissions (the 2.x API is not
 * served): marks a class whose permission checks a generated dispatcher makes.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RuntimePermissions {
}
