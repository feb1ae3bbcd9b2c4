package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * One database's work in a run, kept in the jobs table that a later run of the same command
 * resumes from.
 */
public class Job implements Serializable {
    private static final long serialVersionUID = 1L;
}
