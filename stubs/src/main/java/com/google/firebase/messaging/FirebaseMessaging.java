/*
 * Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging, which
 * the SDK reaches by reflection (getInstance(), then getToken()) to learn the push registration
 * token. It issues one registration token per app instance (per process here), made of a random
 * instance ID and a random secret, and hands it back as a completed Task of the real
 * play-services-tasks. Delivering pushes is left to the host (tests hand the extras to the
 * receiver themselves).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging(String token) {
        this.token = token;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(newRegistrationToken());
        }
        return instance;
    }

    /** The app instance's registration token, already available. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    private static String newRegistrationToken() {
        SecureRandom random = new SecureRandom();
        byte[] instanceId = new byte[16];
        byte[] secret = new byte[96];
        random.nextBytes(instanceId);
        random.nextBytes(secret);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString(instanceId) + ":APA91b" + enc.encodeToString(secret);
    }
}
