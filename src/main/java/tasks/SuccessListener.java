package tasks;

/**
 * Called with the result of a PendingTask that succeeded.
 */
public interface SuccessListener<T> {

    void onSuccess(T result);
}
