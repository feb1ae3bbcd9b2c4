package oracle.upgrade.autoupgrade.config;

/**
 * A link of the chain that CLIProcessor runs: each does its part on the gear and hands it on.
 */
public abstract class CLILink {
    private CLILink next = null;

    public abstract void process(SettingsGear gear);

    public void setNextLink(CLILink next) {
        this.next = next;
    }

    protected void nextLink(SettingsGear gear) {
        if (next != null) {
            next.process(gear);
        }
    }
}
