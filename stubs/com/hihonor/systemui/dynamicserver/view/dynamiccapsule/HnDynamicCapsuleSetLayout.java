/*
 * Stand-in for the phone's SystemUI capsule container, which is not here: the three methods the
 * hooks reach, each remembering in state which of them last ran and with what.
 */
package com.hihonor.systemui.dynamicserver.view.dynamiccapsule;

public class HnDynamicCapsuleSetLayout {

    public String state = "";

    void setDisplayState(int state, boolean animate) {
        this.state = "setDisplayState(" + state + ", " + animate + ")";
    }

    void setToCollapseState(HnDynamicCapsuleLayout capsule, boolean animate, int reason) {
        this.state = "setToCollapseState(" + animate + ", " + reason + ")";
    }

    void setToExpandState(HnDynamicCapsuleLayout capsule, boolean animate) {
        this.state = "setToExpandState(" + animate + ")";
    }
}
