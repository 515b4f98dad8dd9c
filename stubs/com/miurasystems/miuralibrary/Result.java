// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary;

/** Either a value (success) or an error. */
public abstract class Result<T, E> {

    public static <T, E> Result<T, E> success(T value) {
        return new Success<>(value);
    }

    public static <T, E> Result<T, E> error(E error) {
        return new Error<>(error);
    }

    public abstract boolean isSuccess();

    public boolean isError() {
        return !isSuccess();
    }

    public Success<T, E> asSuccess() {
        if (this instanceof Success) {
            return (Success<T, E>) this;
        }
        throw new IllegalStateException("Result is an error: " + this);
    }

    public Error<T, E> asError() {
        if (this instanceof Error) {
            return (Error<T, E>) this;
        }
        throw new IllegalStateException("Result is a success: " + this);
    }

    public static final class Success<T, E> extends Result<T, E> {
        private final T mValue;

        Success(T value) {
            mValue = value;
        }

        public T getValue() {
            return mValue;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String toString() {
            return "Success(" + mValue + ")";
        }
    }

    public static final class Error<T, E> extends Result<T, E> {
        private final E mError;

        Error(E error) {
            mError = error;
        }

        public E getError() {
            return mError;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public String toString() {
            return "Error(" + mError + ")";
        }
    }
}
