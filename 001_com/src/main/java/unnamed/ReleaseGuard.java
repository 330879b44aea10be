/*
 * Guards an object against use after release, where a flag set through setReleased makes later
 * checks throw.
 */
package unnamed;

import androidx.annotation.NonNull;

public abstract class ReleaseGuard {
    abstract void setReleased(boolean released);

    ReleaseGuard() {
    }

    @NonNull
    public static ReleaseGuard create() {
        // Always returns the volatile-flag subclass.
        return new ReleasedFlag();
    }

    public abstract void ensureNotReleased();

    private static final class ReleasedFlag extends ReleaseGuard {
        /**
         * Volatile, so a release set on one thread is seen by a check on another.
         */
        private volatile boolean released;

        @Override
        public final void setReleased(boolean released) {
            this.released = released;
        }

        @Override
        public final void ensureNotReleased() {
            // Once the flag is true, every call throws until setReleased(false) is called.
            if (this.released) {
                throw new IllegalStateException("Already released");
            }
        }

        ReleasedFlag() {
        }
    }
}
