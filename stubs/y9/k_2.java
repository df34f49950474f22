package y9;

/**
 * Stand-in for the Play-services task completion source: completes the one task it hands out.
 */
public class k_2<T> {
    private final j_2<T> task = new j_2<>();

    public j_2<T> getTask() {
        return task;
    }

    /** Sets the task's result. */
    public void c(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
