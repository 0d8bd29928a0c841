/*
 * A frame type paired with its remaining uses, worn down one use per call.
 */
package com.sysadex.hiveworks.hive;

public record FrameSlot(FrameType type, int usesLeft) {
    public FrameSlot wear() {
        // A frame with 5 uses left wears to 4; one with 1 left returns null, which callers must
        // treat as the frame being used up.
        int remaining = usesLeft - 1;
        return remaining <= 0 ? null : new FrameSlot(type, remaining);
    }
}
