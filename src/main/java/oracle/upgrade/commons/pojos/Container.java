/*
 * Holds one container's id, name and application-container flags, immutable and serializable.
 * newContainer takes every value as listed, while newNonCDBInstance sets the id and the root's id
 * to N/A and all flags to false. toString gives a colon-separated form for the logs.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A container of a CDB, as SYS.V$CONTAINERS lists it, or the PDB a non-CDB becomes.
 */
public final class Container implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String conId;
    private final String name;
    private final boolean applicationRoot;
    private final boolean applicationPdb;
    private final boolean applicationSeed;
    private final String applicationRootConId;
    private final boolean applicationRootClone;

    private Container(String conId, String name, boolean applicationRoot, boolean applicationPdb,
                      boolean applicationSeed, String applicationRootConId, boolean applicationRootClone) {
        this.conId = conId;
        this.name = name;
        this.applicationRoot = applicationRoot;
        this.applicationPdb = applicationPdb;
        this.applicationSeed = applicationSeed;
        this.applicationRootConId = applicationRootConId;
        this.applicationRootClone = applicationRootClone;
    }

    public static Container newContainer(String conId, String name, boolean applicationRoot, boolean applicationPdb,
                                         boolean applicationSeed, String applicationRootConId,
                                         boolean applicationRootClone) {
        return new Container(conId, name, applicationRoot, applicationPdb, applicationSeed, applicationRootConId,
                applicationRootClone);
    }

    public static Container newNonCDBInstance(String name) {
        // N/A as the root's id makes toString leave that id out.
        return new Container("N/A", name, false, false, false, "N/A", false);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Only flags that are set are appended, then the root's id when known. For example, id 3,
        // name PDB1, an application PDB under root 2 gives 3:PDB1:APP_PDB:2, and a non-CDB named
        // ORCL gives N/A:ORCL.
        return conId + ":" + name + (applicationRoot ? ":APP_ROOT" : "") + (applicationPdb ? ":APP_PDB" : "")
                + (applicationSeed ? ":APP_SEED" : "") + (applicationRootClone ? ":APP_ROOT_CLONE" : "")
                + ("N/A".equals(applicationRootConId) ? "" : ":" + applicationRootConId);
    }
}
