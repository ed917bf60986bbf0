/*
 * Holds one process-wide flag, true by default, behind static accessors; volatile makes a write
 * from one thread visible to reads on others.
 */
package com.welrelix.immersiveaircraftscompat;

public final class TakeoffControl {
    private static volatile boolean recruitsPlaneTakeoffEnabled = true;

    private TakeoffControl() {
    }

    public static boolean isRecruitsPlaneTakeoffEnabled() {
        return recruitsPlaneTakeoffEnabled;
    }

    public static void setRecruitsPlaneTakeoffEnabled(boolean enabled) {
        recruitsPlaneTakeoffEnabled = enabled;
    }
}
