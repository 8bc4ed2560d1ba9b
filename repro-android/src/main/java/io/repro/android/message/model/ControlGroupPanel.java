/*
 * Panel with only the base text and button fields; every colour getter returns the inherited zero.
 */
package io.repro.android.message.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlGroupPanel extends Panel {

    public ControlGroupPanel(JSONObject description, boolean isLargeDisplay) throws JSONException {
        super(description, isLargeDisplay);
    }
}
