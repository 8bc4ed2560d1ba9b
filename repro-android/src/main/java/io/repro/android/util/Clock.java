package io.repro.android.util;

import java.util.Date;

/**
 * This class exists for the client to be able to inject 'now' dates without
 * the hassle of setting up another instance.<br/><br/>
 *
 * For example, if you have a huge system of classes dependant on a clock, and
 * you wish to mock how it behaves in 6845, all you need to do here is:
 *
 * <code>
 *    public void setUp() {
 *       Clock.setProvider(new Clock.ClockProtocol() {
 *           public Date now() {
 *               return MAR_6845;
 *           }
 *       });
 *    }
 * </code>
 */
public class Clock {

    /**
     * Null means the system clock. The field is static, so a provider set here affects every
     * caller in the process.
     */
    private static ClockProtocol provider = null;

    public static Date now() {
        return provider == null ? new Date() : provider.now();
    }

    public static void setProvider(final ClockProtocol newProvider) {
        provider = newProvider;
    }

    /**
     * Tests that install a provider should call this afterwards, or later code keeps seeing the
     * injected date.
     */
    public static void resetProvider() {
        provider = null;
    }

    public interface ClockProtocol {
        Date now();
    }

}
