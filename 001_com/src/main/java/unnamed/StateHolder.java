/*
 * Holds an int state starting at 3; isActive is true only when the state is exactly 1.
 */
package unnamed;

public final class StateHolder {
    private int state = 3;

    public final void setState(int state) {
        this.state = state;
    }

    public final boolean isActive() {
        return this.state == 1;
    }
}
