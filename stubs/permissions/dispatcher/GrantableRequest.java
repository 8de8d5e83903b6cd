/*
 * Replacement for PermissionsDispatcher 2.x's GrantableRequest (the 2.x API is not served): a
 * call that waits for a permission, to be asked again, cancelled or carried out once granted.
 */
package permissions.dispatcher;

public interface GrantableRequest {
    void proceed();

    void cancel();

    void grant();
}
