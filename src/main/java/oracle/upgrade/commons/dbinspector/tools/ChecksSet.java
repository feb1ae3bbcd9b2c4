/*
 * Keeps the fixed list of check classes the program knows and turns a class into a check object.
 * Callers walk getChecks, look a check up by its checklist name with find, and build it for one
 * ChecksEngine with newCheck. Every listed class must therefore have a public constructor taking
 * only a ChecksEngine.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.commons.dbinspector.checks.depend_usr_tables;
import oracle.upgrade.commons.dbinspector.checks.desupport_rac_on_se;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.disk_space_for_recovery_area;
import oracle.upgrade.commons.dbinspector.checks.duplicate_db_hashes;
import oracle.upgrade.commons.dbinspector.checks.dv_no_ols;
import oracle.upgrade.commons.dbinspector.checks.em_present;
import oracle.upgrade.commons.dbinspector.checks.javavm_jit_memory;
import oracle.upgrade.commons.dbinspector.checks.javavm_status;
import oracle.upgrade.commons.dbinspector.checks.job_table_integrity;
import oracle.upgrade.commons.dbinspector.checks.jvm_mitigation_patch;
import oracle.upgrade.commons.dbinspector.checks.min_archive_dest_size;
import oracle.upgrade.commons.dbinspector.checks.min_recovery_area_size;
import oracle.upgrade.commons.dbinspector.checks.target_cdb_compatibility;
import oracle.upgrade.commons.dbinspector.checks.tde_in_use;
import oracle.upgrade.commons.dbinspector.checks.trgowner_no_admndbtrg;
import oracle.upgrade.commons.dbinspector.checks.ts_forupg_status;
import oracle.upgrade.commons.dbinspector.checks.ultrasearch_data;
import oracle.upgrade.commons.dbinspector.checks.uniaud_records_in_file;
import oracle.upgrade.commons.dbinspector.checks.upg_by_std_upgrd;

/**
 * The checks the program knows, in the order they run (and their fixups weigh).
 */
public final class ChecksSet {
    /**
     * The list is static, shared by every instance, and unmodifiable, so no caller can reorder it
     * or add to it. Adding a check means adding its class here.
     */
    private static final List<Class<? extends Check>> CHECKS = Collections.unmodifiableList(Arrays.asList(
            depend_usr_tables.class, desupport_rac_on_se.class, dictionary_stats.class,
            disk_space_for_recovery_area.class, duplicate_db_hashes.class, dv_no_ols.class, em_present.class,
            javavm_jit_memory.class, javavm_status.class, job_table_integrity.class, jvm_mitigation_patch.class,
            min_archive_dest_size.class, min_recovery_area_size.class, target_cdb_compatibility.class, tde_in_use.class,
            trgowner_no_admndbtrg.class, ts_forupg_status.class, ultrasearch_data.class,
            uniaud_records_in_file.class, upg_by_std_upgrd.class));

    public List<Class<? extends Check>> getChecks() {
        // This returns the shared list itself, not a copy, so any write through it throws
        // UnsupportedOperationException.
        return CHECKS;
    }

    /**
     * @return the check of that name (as the checklist writes it), or null
     */
    public Class<? extends Check> find(String checkName) {
        for (Class<? extends Check> c : CHECKS) {
            // Case is ignored, so the upper-case name from getName, such as DV_NO_OLS, matches the
            // class dv_no_ols.
            if (c.getSimpleName().equalsIgnoreCase(checkName)) {
                return c;
            }
        }
        // Reached for an unknown, empty or null name, so callers must handle null.
        return null;
    }

    /**
     * @return the check, made for an engine
     */
    public Check newCheck(Class<? extends Check> check, ChecksEngine engine) {
        try {
            // getConstructor finds only a public constructor whose single parameter is a
            // ChecksEngine. Any other constructor shape throws NoSuchMethodException.
            return check.getConstructor(ChecksEngine.class).newInstance(engine);
        } catch (ReflectiveOperationException e) {
            // Wraps every reflective failure as an unchecked exception carrying the class name and
            // the cause. This covers a missing constructor, an abstract class, or a constructor
            // that throws, which arrives here as an InvocationTargetException.
            throw new IllegalStateException(check.getName(), e);
        }
    }
}
