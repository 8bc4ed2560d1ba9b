/*
 * Exercises the actor base classes through small probe subclasses. ProbeStage keeps actor work
 * suspended until lift is called, ProbeActor exposes makePromise, and ProbeActorProxy dispatches
 * runnables to its actor. drain queues a defer block and waits for it, marking earlier queued work
 * as done. The tests check that queued work waits for the lift and then runs in order on the
 * actor's thread, and that a promise delivers at most one result there.
 */
package io.repro.android.actorkit.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The queue and promise rules every actor rests on. */
public class ActorKitTest {
    static class ProbeStage extends AbstractStage {
        void lift() {
            liftActorExecutorSuspension();
        }
    }

    static class ProbeActor extends AbstractActor {
        <T> Promise<T> promise(PromiseHandler<T> handler) {
            return makePromise(handler);
        }
    }

    static class ProbeActorProxy extends AbstractProxy {
        ProbeActorProxy(AbstractStage stage, ProbeActor actor) {
            super(stage);
            actor._internalPassProxy(this);
        }

        void run(final Runnable r) {
            // task() runs on the actor's executor, so r sees the actor's thread, not the caller's.
            dispatchAsync(new FlavouredRunnable(this) {
                @Override
                public void task() {
                    r.run();
                }
            });
        }
    }

    private static void drain(AbstractActor actor) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The defer block queues behind earlier work, so its countdown marks everything before it
        // done; the 5-second limit keeps a stuck queue from hanging the test.
        actor.appendDeferBlock(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void workWaitsForTheLiftThenRunsInOrderOnTheActorsOwnThread() throws Exception {
        ProbeStage stage = new ProbeStage();
        ProbeActor actor = new ProbeActor();
        ProbeActorProxy proxy = new ProbeActorProxy(stage, actor);
        final List<String> ran = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 20; i++) {
            final int n = i;
            proxy.run(() -> ran.add(n + "@" + Thread.currentThread().getName()));
        }
        // The sleep gives an unsuspended executor time to run, so an empty list shows the
        // suspension held.
        Thread.sleep(200);
        assertTrue("ran before the lift: " + ran, ran.isEmpty());

        // Lifting releases all 20 queued tasks.
        stage.lift();
        drain(actor);
        assertEquals(20, ran.size());
        for (int i = 0; i < 20; i++) {
            // Entry i must be task i on the thread named io.repro.ProbeActor, proving FIFO order
            // on the actor's own thread.
            assertEquals(i + "@io.repro.ProbeActor", ran.get(i));
        }
    }

    @Test
    public void aPromiseSettlesOnceOnItsActorAndAnAbortedOneNever() throws Exception {
        ProbeStage stage = new ProbeStage();
        ProbeActor actor = new ProbeActor();
        new ProbeActorProxy(stage, actor);
        final List<String> seen = new CopyOnWriteArrayList<>();
        AbstractActor.PromiseHandler<String> handler = new AbstractActor.PromiseHandler<String>() {
            @Override
            public void onSuccess(AbstractActor.CallbackIdentifier id, String result) {
                seen.add(result + "@" + Thread.currentThread().getName() + "/" + id.getPassthroughObject());
            }

            @Override
            public void onFailure(AbstractActor.CallbackIdentifier id, Throwable error) {
                seen.add("failed:" + error.getMessage());
            }
        };

        AbstractActor.Promise<String> first = actor.promise(handler);
        first.setPassthroughObject("file-1");
        // Rejected first and fulfilled after: only the first settlement counts, so "late" never
        // reaches the handler.
        first.rejectWithError(new Exception("watchdog"));
        first.fulfill("late");
        AbstractActor.Promise<String> aborted = actor.promise(handler);
        // The fulfilment is still queued when abort is called, and abort must drop it.
        aborted.fulfill("aborted");
        aborted.abort();
        // Lifted only now, so both results are still queued, as when an actor aborts a promise on its own thread.
        stage.lift();
        drain(actor);

        // Only the rejection got through; neither "late" nor "aborted" was delivered.
        assertEquals(1, seen.size());
        assertEquals("failed:watchdog", seen.get(0));

        AbstractActor.Promise<String> second = actor.promise(handler);
        second.setPassthroughObject("file-2");
        // Fulfilled from another thread, the handler still runs on the actor's thread and sees the
        // passthrough object set beforehand.
        new Thread(() -> second.fulfill("ok")).start();
        Thread.sleep(200);
        drain(actor);
        assertEquals("ok@io.repro.ProbeActor/file-2", seen.get(1));
    }
}
