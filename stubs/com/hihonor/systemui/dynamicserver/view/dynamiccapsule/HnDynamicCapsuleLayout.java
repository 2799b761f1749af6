/*
 * Stand-in for the phone's SystemUI capsule view, which is not here: only the type that the hooks
 * look up.
 */
package com.hihonor.systemui.dynamicserver.view.dynamiccapsule;

public class HnDynamicCapsuleLayout {
}
