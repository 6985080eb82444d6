/*
 * Base of the command lines the camera applications are started with: toCommandLine gives the
 * arguments, each option followed by its values as separate arguments.
 */
package com.taltalor.romexis.solanna.tools;

import java.util.List;

public abstract class CommandLine {

    public abstract List<String> toCommandLine();

    /** Adds the option and its values; nothing when there are no values. */
    protected void addList(List<String> result, String option, List<String> values) {
        if (values != null && !values.isEmpty()) {
            result.add(option);
            result.addAll(values);
        }
    }
}
