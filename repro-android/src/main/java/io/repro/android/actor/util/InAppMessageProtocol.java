/*
 * Contract for an in-app message that exposes an identifier and a metadata map.
 */
package io.repro.android.actor.util;

import java.util.Map;

public interface InAppMessageProtocol {
    String getId();

    Map<String, Object> getMetadata();

}
