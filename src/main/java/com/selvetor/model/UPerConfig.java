/*
 * Mutable settings holder with mode strings, per-package mode entries and a running flag.
 */
package com.selvetor.model;

import java.util.ArrayList;
import java.util.List;

public class UPerConfig {
    public String globalDefault = "";
    public String lockMode = "";
    /**
     * Starts as an empty list rather than null.
     */
    public List<AppRue> apps = new ArrayList<>();
    public boolean running;

    public static class AppRue {
        public String packageName;
        public String mode;
    }
}
