/*
 * Replacement for the PermissionsDispatcher 2.x annotation OnPermissionDenied (the 2.x API is not served):
 * marks the method that MainActivityPermissionsDispatcher calls for these permissions.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface OnPermissionDenied {
    String[] value();
}
