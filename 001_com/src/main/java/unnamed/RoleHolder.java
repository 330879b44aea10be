package unnamed;

/**
 * The roles this device is registered to the cloud with, as a set of role bits.
 */
public final class RoleHolder {
    private int roles;

    public int getRole() {
        return roles;
    }

    public void setRole(int roles) {
        this.roles = roles;
    }

    public int getRoles() {
        return roles;
    }

    public boolean hasRole(int role) {
        return (roles & role) == role && role != 0;
    }

    /**
     * True when the role is the only one held.
     */
    public boolean isOnlyRole(int role) {
        return roles == role;
    }

    public void addRole(int role) {
        roles |= role;
    }

    public void removeRole(int role) {
        roles &= ~role;
    }
}
