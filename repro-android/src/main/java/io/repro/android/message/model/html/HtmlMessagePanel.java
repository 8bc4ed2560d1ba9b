/*
 * Builds a panel from a JSON description and turns it into the request URL for fetching its HTML
 * message. The constructor keeps an id and two optional values taken from "spec_id" and
 * "item_num". buildMessageApiURL starts from the HTML message endpoint and adds the API token and
 * the id. Depending on which message kind the inherited checks report, it then adds a service_name
 * parameter, plus the device ID for one kind.
 */
package io.repro.android.message.model.html;

import android.net.Uri;

import androidx.annotation.NonNull;

import io.repro.android.Repro;
import io.repro.android.Static;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.message.model.Panel;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlMessagePanel extends Panel implements MessageApiURL {

    private final String mId;

    private static final String URI_PARAMETER_TOKEN_KEY = "token";
    private static final String URI_PARAMETER_ENCODED_ID_KEY = "encoded_id";
    private static final String URI_PARAMETER_SERVICE_NAME_KEY = "service_name";
    private static final String URI_PARAMETER_IDFV_KEY = "idfv";

    private final String mSilverEggSpecId;
    private final String mSilverEggItemNum;

    public HtmlMessagePanel(JSONObject description, boolean isLargeDisplay, String id) throws JSONException {
        super(description, isLargeDisplay);
        mId = id;
        // optString does not throw when "spec_id" is absent, unlike the getString calls used
        // elsewhere for required fields.
        mSilverEggSpecId = description.optString("spec_id");
        // A missing "item_num" defaults to -1. Only positive counts are kept, as decimal text: 5
        // becomes "5", while 0, -1 or a missing key become null, so callers of getSilverEggItemNum
        // must handle null.
        int item_num = description.optInt("item_num", -1);
        if (item_num > 0) {
            mSilverEggItemNum = String.valueOf(item_num);
        } else {
            mSilverEggItemNum = null;
        }
    }

    public String getSilverEggSpecId() {
        return mSilverEggSpecId;
    }

    public String getSilverEggItemNum() {
        return mSilverEggItemNum;
    }

    @NonNull @Override
    public String buildMessageApiURL() {
        Uri.Builder builder = Static.endpoint_htmlMessageRequest().buildUpon()
                .appendQueryParameter(URI_PARAMETER_TOKEN_KEY, VolatileStorage.getReproApiToken())
                .appendQueryParameter(URI_PARAMETER_ENCODED_ID_KEY, mId);
        // The first check wins: if it holds, the second is never consulted. If neither holds, the
        // URL carries only token and encoded_id.
        if (isSilverEggMessage()) {
            builder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, "silver_egg_v2");
        } else if (isLoynMessage()) {
            builder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, "loyn");
            builder.appendQueryParameter(URI_PARAMETER_IDFV_KEY, Repro.getDeviceID());
        }
        // Uri.Builder encodes each appended value, so ids or tokens containing reserved characters
        // stay valid in the query string.
        return builder.build().toString();
    }

}
