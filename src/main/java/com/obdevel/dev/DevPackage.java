package com.obdevel.dev;

public final class DevPackage {

    private DevPackage() {
    }

    /**
     * Get the {@code Package} being used for the com.obdevel.dev libraries.
     *
     * @return the {@code Package}
     */
    public static Package get() {
        // Returns this class's runtime package, so it may be null if the class loader defines
        // none.
        return DevPackage.class.getPackage();
    }
}
