// Stand-in for the ironSource mediation SDK, which no registry here serves; only what IronsourceLoader calls.
package com.ironsource.mediationsdk.model;

/**
 * Carries only the name here; the SDK's Placement also holds the reward name and amount.
 */
public class Placement {

    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
