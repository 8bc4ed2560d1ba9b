package io.repro.android.actorkit.foundation;

/**
 * Extended by every actor interface, so both the actor and its proxy offer these calls.
 */
public interface CommonActorInterfaceAdditions {
    /**
     * Appends block to the actor's queue and returns at once. The block runs on the actor's
     * thread after everything queued before it.
     */
    void appendDeferBlock(Runnable block);
}
