package tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Holds a Play services Task and hands its success or failure to the listeners added here.
 */
public class PendingTask<T> {

    private final Task<T> task;

    public PendingTask(Task<T> task) {
        this.task = task;
    }

    public void addOnSuccess(final SuccessListener<T> listener) {
        task.addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onSuccess(result);
            }
        });
    }

    public void addOnFailure(final FailureListener listener) {
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
