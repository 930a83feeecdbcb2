// Stand-in for Google's Task: a finished task that hands itself to its listeners at once.
package com.google.android.gms.tasks;

public class Task<T> {

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
