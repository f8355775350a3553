package app.nativeapi;

/**
 * receives the answer of a permission check: "result;requestCode".
 */
public interface PermissionCallback {
    /**
     * For example "0;3": granted, request code 3.
     */
    void onResult(String result);
}
