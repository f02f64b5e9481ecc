package tasks;

/**
 * Called with the exception of a PendingTask that failed.
 */
public interface FailureListener {

    void onFailure(Exception e);
}
