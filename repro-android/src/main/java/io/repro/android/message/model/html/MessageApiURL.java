package io.repro.android.message.model.html;

import androidx.annotation.NonNull;

/**
 * A panel whose message content is fetched from the URL it builds.
 */
public interface MessageApiURL {
    @NonNull
    String buildMessageApiURL();
}
