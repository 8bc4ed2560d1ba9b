package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.message.trigger.EventProtocol;

import org.json.JSONObject;

/**
 * Implemented by ActorLogger and by ActorLoggerProxy. The proxy forwards each call to run later on
 * the stage, so no method here returns a result.
 */
public interface ActorLoggerInterface extends CommonActorInterfaceAdditions {
    /**
     * Activates the Logger. After activating, the Logger prepares for storing new logs,
     * and uses the given delegate methods when generating log files.
     */
    void debut(ActorLogger.ActorLoggerDelegateInterface delegate);

    /**
     * Without this call generateLogFile logs an error and writes no file, though the session data
     * is still reset.
     */
    void injectApplication(Application application);

    /**
     * Resets the logger actor and prohibits any future storing of logs.
     * Following calls to startActiveLoggingFromCleanState() will reactivate logging.
     * Use for OptOut.
     */
    void resetAndStopActiveLogging();

    /**
     * Permits normal Logger operation in contrast to resetAndStopActiveLogging.
     * This does not cause a log capture, but resets any current data. Use only from a clean state.
     */
    void startActiveLoggingFromCleanState();

    /**
     * Call at the start of the default session actor's cycle.
     * If need be, writes the log of the last session before starting the new one.
     */
    void sessionDidCycle(SessionToken sessionToken);

    /**
     * Call at the end of the default session actor's configure. At this point, we have the
     * configuration.
     */
    void sessionDidConfigure(SessionToken sessionToken, Configuration.LoggerActorConfiguration configuration);

    /**
     * Cal on exit. When the default session actor's end has finished, finish off logging.
     * Side effects: Possibly generate a log file. Store said file. Clean up the store.
     */
    void sessionEndGenerateLogFileAndResetCycleFor(SessionToken sessionToken);

    /**
     * Call at the default session actor's cycle when the last cycle is incomplete
     * (abnormaly exited the last cycle, such as due to crash). Force a log write during this time.
     */
    void forceLogWriteDueToAbnormalSessionEnd();

    /**
     * Configures log globally.
     */
    void setLogLevel(int level);

    /**
     * Stores the most recent user profile, so that when the current log gets written, the user
     * profile will have the right value.
     */
    void addMostRecentUserProfile(JSONObject userProfile);

    /**
     * Stores the generated chunk context as a context for the next session log.
     */
    void addGeneratedChunkContext(JSONObject context);

    /**
     * Call when the app gives us an event. Stores our copy of the event.
     */
    void addOccurredEvent(EventProtocol event);

    /**
     * asserts and stores a permanent record.
     */
    void logAssert(String format, String function, int line, @Nullable Throwable t);

    /**
     * TRACE logs and stores a permanent record.
     */
    void logTrace(String format, String function, int line, @Nullable Throwable t);

    /**
     * DEBUG logs and stores a permanent record.
     */
    void logDebug(String format, String function, int line, @Nullable Throwable t);

    /**
     * INFO logs and stores a permanent record.
     */
    void logInfo(String format, String function, int line, @Nullable Throwable t);

    /**
     * WARN logs and stores a permanent record.
     */
    void logWarn(String format, String function, int line, @Nullable Throwable t);

    /**
     * ERROR logs and stores a permanent record.
     */
    void logError(String format, String function, int line, @Nullable Throwable t);
}
