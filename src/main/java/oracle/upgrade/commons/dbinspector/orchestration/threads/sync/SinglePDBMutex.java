package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

/**
 * One lock for the single PDB a non-CDB became: its fixups run one at a time.
 */
public class SinglePDBMutex extends NonCDBMutex {
}
