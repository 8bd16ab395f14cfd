// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games: a loaded value.
 */
public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
