package io.repro.android.tracking;

import java.util.Map;

/**
 * A common interface of properties for standard events.
 */
public interface StandardEventProperties {

    /**
     * Returns extra properties.
     * If this property is not set, the return value will be null.
     * @return extra properties
     */
    Map<String, Object> getExtras();

    /**
     * Returns standard keys.
     * The constant strings are defined in sub-classes.
     * @return standard keys
     */
    String[] getStandardKeys();
}
