/*
 * Reads an optional bundled asset, repro.config.json, and overwrites static defaults with its
 * values: the API base URI, an HTTP proxy and several debug flags. setup must run before other
 * code reads these fields, because until then they hold the defaults declared here. A missing
 * asset leaves every field untouched. A present but malformed or incomplete one makes setup throw
 * ReproRuntimeException.
 */
package io.repro.android;

import android.app.Application;
import android.net.Uri;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Environment {

    /**
     * Replaced only when the config has an "env" entry that names a section containing a "server"
     * value.
     */
    public static Uri reproServer = Uri.parse("https://api.example");
    /**
     * null means no proxy. It is set only when network.proxy_host is present and not JSON null.
     */
    public static Proxy proxy = null;

    /* Flags for debug */
    public static boolean inAppArchivable = true;
    public static boolean resetShownMessages = false;
    public static boolean shouldCrashOnSoftAssertionFailed = false;
    public static boolean showTraceLog = false;
    /**
     * Parsed from the JSON string in flags.localConfig. It stays null when that flag is absent or
     * an empty string.
     */
    public static JSONObject localConfig = null;

    public static void setup(Application app) {
        InputStream repro_config = null;
        try {
            // Failing to open the asset counts as having no config, so setup returns with every
            // field at its default.
            repro_config = app.getAssets().open("repro.config.json");
        } catch (Throwable t) {
            // not found, normal case.
            return;
        }

        try {
            JSONObject config = loadJSON(repro_config);
            if (config.has("env")) {
                String env = config.getString("env");
                // The lookup is indirect: the env value names another top-level object. For
                // example, {"env":"staging","staging":{"server":"..."}} takes the server from the
                // staging object. A missing section or server key throws and surfaces as
                // ReproRuntimeException.
                JSONObject envConfig = config.getJSONObject(env);
                reproServer = Uri.parse(envConfig.getString("server"));
            }

            if (config.has("network")) {
                JSONObject networkConfig = config.getJSONObject("network");
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // one skips proxy setup. Once a host is given, proxy_port becomes mandatory.
                if (!networkConfig.isNull("proxy_host")) {
                    String proxyHost = networkConfig.getString("proxy_host");
                    int proxyPort = networkConfig.getInt("proxy_port");
                    // getByName resolves the host name at this point, so a name that cannot be
                    // resolved fails setup.
                    InetAddress addr = InetAddress.getByName(proxyHost);
                    SocketAddress sockaddr = new InetSocketAddress(addr, proxyPort);
                    proxy = new Proxy(Proxy.Type.HTTP, sockaddr);
                }
            }

            if (config.has("flags")) {
                JSONObject flags = config.getJSONObject("flags");
                if (flags.has("localConfig")) {
                    localConfig = prepareLocalConfig(flags.getString("localConfig"));
                }
                if (flags.has("inAppArchivable")) {
                    inAppArchivable = flags.getBoolean("inAppArchivable");
                }
                if (flags.has("resetShownMessages")) {
                    resetShownMessages = flags.getBoolean("resetShownMessages");
                }
                if (flags.has("shouldCrashOnSoftAssertionFailed")) {
                    shouldCrashOnSoftAssertionFailed = flags.getBoolean("shouldCrashOnSoftAssertionFailed");
                }
                if (flags.has("showTraceLog")) {
                    showTraceLog = flags.getBoolean("showTraceLog");
                }
            }
        } catch (Throwable t) {
            // Every failure after the asset opens is rethrown unchecked, including JSON syntax
            // errors, wrong value types and host resolution. A broken config therefore stops setup
            // instead of being silently ignored.
            ReproRuntimeException e = new ReproRuntimeException("Failed to parse local SDK config 'repro.config.json'", t);
            throw e;
        }
    }

    private static JSONObject loadJSON(InputStream is) throws ReproException {
        try {
            // The \A delimiter makes the scanner return the whole remaining stream as one token.
            // An empty stream yields no token, and parsing "" then throws.
            Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            StringBuffer temp = new StringBuffer();
            while (s.hasNext()) {
                temp.append(s.next());
            }
            // Closing the Scanner also closes the asset stream it wraps.
            s.close();
            return new JSONObject(temp.toString());
        } catch (Exception e) {
            throw new ReproException(e);
        }
    }

    private static JSONObject prepareLocalConfig(String jsonString) throws JSONException {
        // An empty string is treated as "no local config" instead of a JSON parse error.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        return new JSONObject(jsonString);
    }
}
