/*
 * Sets a user ID and drives every user profile setter family, including calls that must be
 * refused. It then ends the session and checks the last uploaded chunk's context and the backend's
 * merged profile for that user. Md5DeviceIdApp selects the MD5 device-ID mode, so the expected ID
 * can be recomputed with md5. value checks each profile entry's declared type before returning its
 * value.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.stubs.BackendStandIn;

/** User ID, device ID (meta-data mode ANDROID_ID_MD5) and every profile setter family reach the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Md5DeviceIdApp.class)
public class UserTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void userIdDeviceIdAndProfilesReachTheChunk() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        // Before setUserID the user ID reads as the empty string, not null.
        assertEquals("", Repro.getUserID());
        String deviceId = Repro.getDeviceID();
        // MD5 of the salt (MD5 of "repro:" + package name) followed by ANDROID_ID.
        assertEquals(md5(md5("repro:io.repro.android") + Md5DeviceIdApp.ANDROID_ID), deviceId);

        Repro.setUserID("user-1");
        assertEquals("user-1", Repro.getUserID());

        Repro.setStringUserProfile("name", "Alice");
        // set_if_absent keeps the existing value, so name stays the one set first.
        Repro.onlySetIfAbsentStringUserProfile("name", "Bob");
        Repro.onlySetIfAbsentIntUserProfile("level", 7);
        Repro.setIntUserProfile("visits", 3);
        // 3 + 2 - 1 = 4 is the visits value expected below.
        Repro.incrementIntUserProfileBy("visits", 2);
        Repro.decrementIntUserProfileBy("visits", 1);
        Repro.setDoubleUserProfile("score", 1.5);
        // 1.5 + 1.0 - 0.25 = 2.25 is the score expected below.
        Repro.incrementDoubleUserProfileBy("score", 1.0);
        Repro.decrementDoubleUserProfileBy("score", 0.25);
        // Date(0) is the epoch, expected back as datetime 1970-01-01 00:00:00.000.
        Repro.setDateUserProfile("joined", new Date(0));
        Repro.setStringUserProfile("gone", "x");
        // Set then delete: the key must be absent, and "delete" must appear among the uploaded
        // update commands.
        Repro.deleteUserProfile("gone");
        Repro.setUserGender(UserProfileGender.FEMALE);
        Repro.setUserEmailAddress("alice@example.com");
        Repro.setUserResidencePrefecture(UserProfilePrefecture.TOKYO);
        Repro.setUserDateOfBirth(new Date(86400000L));
        // Deleting the date of birth right after setting it must leave no ___repro___date_of_birth
        // key.
        Repro.deleteUserDateOfBirth();
        Repro.setUserAge(30);
        // Age is already 30, so set-if-absent keeps it and the increment by 2 gives the 32 checked
        // below.
        Repro.onlySetIfAbsentUserAge(50);
        Repro.incrementUserAgeBy(2);
        // Rejected: too long a value, a reserved key, an invalid e-mail address.
        Repro.setStringUserProfile("long", new String(new char[256]).replace('\0', 'x'));
        Repro.setStringUserProfile("___repro___mine", "x");
        // Both the malformed address and the set-if-absent call must leave the stored e-mail as
        // the one set earlier.
        Repro.onlySetIfAbsentUserEmailAddress("not-an-address");

        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        List<JSONObject> chunks = backend.getEventChunks();
        // The last chunk, uploaded at session end, must carry the user ID as user_annotation and
        // the device ID as idfv.
        JSONObject context = chunks.get(chunks.size() - 1).getJSONObject("context");
        assertEquals("user-1", context.getString("user_annotation"));
        assertEquals(deviceId, context.getString("idfv"));

        // Once a user ID is set, the profile is keyed by that ID rather than by device.
        JSONObject profile = backend.getUserProfile("user-1");
        assertEquals("Alice", value(profile, "name", "string"));
        assertEquals(7, value(profile, "level", "int"));
        assertEquals(4, value(profile, "visits", "int"));
        assertEquals(2.25, (Double) value(profile, "score", "decimal"), 0);
        assertEquals("1970-01-01 00:00:00.000", value(profile, "joined", "datetime"));
        assertEquals("female", value(profile, "___repro___gender", "string"));
        assertEquals("alice@example.com", value(profile, "___repro___email_address", "string"));
        // The prefecture enum is stored as the prefecture's name in Japanese.
        assertEquals("東京都", value(profile, "___repro___residence_prefecture", "string"));
        assertEquals(32, value(profile, "___repro___age", "int"));
        assertFalse(profile.has("gone"));
        assertFalse(profile.has("___repro___date_of_birth"));
        assertFalse(profile.has("long"));
        assertFalse(profile.has("___repro___mine"));

        // Only the set of command kinds is compared, so the number of update events each call
        // produced does not matter.
        Set<String> commands = new HashSet<>();
        for (JSONObject e : backend.getEventsNamed("___repro___update_user_profile")) {
            commands.add(e.getJSONObject("properties").getString("update_command"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("set", "set_if_absent", "increment", "decrement", "delete")), commands);
    }

    private static String md5(String s) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads leading zeros so
        // the hex is always 32 characters.
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new java.math.BigInteger(1, d));
    }

    private static Object value(JSONObject profile, String key, String type) throws Exception {
        JSONObject entry = profile.getJSONObject(key);
        assertEquals(key, type, entry.getString("type"));
        Object v = entry.get("value");
        // A whole decimal such as 2.0 can parse as an integer, so for decimal entries a non-Double
        // Number is widened to double before the caller casts it.
        return v instanceof Number && !(v instanceof Double) && "decimal".equals(type) ? ((Number) v).doubleValue() : v;
    }
}
