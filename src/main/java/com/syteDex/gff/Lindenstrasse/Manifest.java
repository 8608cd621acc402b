/*
 * Holds the app's custom permission name as a constant.
 */
package com.syteDex.gff.Lindenstrasse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syteDex.gff.Lindenstrasse.permission.C2D_MESSAGE";
    }
}
