package oracle.upgrade.commons.pojos;

/**
 * A component of a container, as its component registry lists it.
 */
public final class Component {
    private final String id;
    private final String name;
    private final String version;
    private final String status;

    public Component(String id, String name, String version, String status) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.status = status;
    }

    @Override
    public String toString() {
        return String.join("#", id, name, version, status);
    }
}
