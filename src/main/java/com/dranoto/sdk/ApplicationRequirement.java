/*
 * Builds, once at class load, an error message naming App and PangApplication from their runtime
 * class names.
 */
package com.dranoto.sdk;

public class ApplicationRequirement {
    static final String requirementMessage
            = "Require define dranoto sdk application class."
                + " extends " +  App.class.getName() + " or ues "
                + PangApplication.class.getName() + ".setApplication()";
}
