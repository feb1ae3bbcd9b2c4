package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parameter of the user config file. Its scope says where it may stand: global ones as
 * global.name, local ones as prefix.name, overridable ones in either place (the prefix wins), and
 * non-inherited ones in either place, each applying only where it stands.
 */
public final class ConfigParameter {
    public enum Scope {
        GLOBAL, LOCAL, OVERRIDABLE, NON_INHERITED
    }

    private static final List<ConfigParameter> ALL = new ArrayList<>();

    private final String name;
    private final Scope scope;
    private final boolean required;
    private final String defaultValue;
    private final boolean derivable;

    private ConfigParameter(String name, Scope scope, boolean required, String defaultValue, boolean derivable) {
        this.name = name;
        this.scope = scope;
        this.required = required;
        this.defaultValue = defaultValue;
        this.derivable = derivable;
        ALL.add(this);
    }

    public static ConfigParameter newRequiredGlobalParameter(String name) {
        return new ConfigParameter(name, Scope.GLOBAL, true, null, false);
    }

    public static ConfigParameter newOptionalGlobalParameter(String name) {
        return new ConfigParameter(name, Scope.GLOBAL, false, null, false);
    }

    public static ConfigParameter newRequiredLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.LOCAL, true, defaultValue, false);
    }

    public static ConfigParameter newOptionalLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.LOCAL, false, defaultValue, false);
    }

    public static ConfigParameter newRequiredOverridableParameter(String name) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, true, null, false);
    }

    /**
     * @param derivable true when the value, if not given, is derived from the target home
     */
    public static ConfigParameter newRequiredOverridableParameter(String name, boolean derivable) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, true, null, derivable);
    }

    public static ConfigParameter newOptionalOverridableParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, false, defaultValue, false);
    }

    public static ConfigParameter newOptionalNonInheritedParameter(String name) {
        return new ConfigParameter(name, Scope.NON_INHERITED, false, null, false);
    }

    /**
     * @return every parameter, in the order ConfigParameters declares them
     */
    public static List<ConfigParameter> all() {
        return Collections.unmodifiableList(ALL);
    }

    public String getName() {
        return name;
    }

    public Scope getScope() {
        return scope;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isDerivable() {
        return derivable;
    }

    @Override
    public String toString() {
        return name;
    }
}
