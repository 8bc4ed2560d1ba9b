/*
 * Holds the message API's reply as a success flag and a nested message carrying rendered HTML and
 * metadata, built from JSON by parse(), which turns missing fields into false or null instead of
 * throwing.
 */
package io.repro.android.message.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApiResponse implements Serializable {

    public static class Results implements Serializable {
        public static class Message implements Serializable {
            public String renderedHtml;
            public String metadata;

            /**
             * Markup made only of whitespace counts as blank.
             */
            public boolean isBlank() {
                return renderedHtml == null || renderedHtml.trim().length() == 0;
            }
        }
        /**
         * Created up front so parse() can assign the nested fields without null checks.
         */
        public Message message = new Message();
    }

    public boolean success;

    public Results results = new Results();

    public static MessageApiResponse parse(JSONObject json) {
        MessageApiResponse response = new MessageApiResponse();
        // A missing "success" key gives false.
        response.success = json.optBoolean("success", false);

        // Each field is read on its own, so a missing "metadata" does not discard "rendered_html".
        try {
            response.results.message.renderedHtml = json
                    .getJSONObject("results")
                    .getJSONObject("message")
                    .getString("rendered_html");
        } catch (JSONException ex) {
            // A missing "results", "message" or "rendered_html" key leaves null here, which
            // isBlank() then reports as blank.
            response.results.message.renderedHtml = null;
        }
        try {
            response.results.message.metadata = json
                    .getJSONObject("results")
                    .getJSONObject("message")
                    .getString("metadata");
        } catch (JSONException ex) {
            response.results.message.metadata = null;
        }
        return response;
    }
}
