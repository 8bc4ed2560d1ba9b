package io.repro.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** A plain screen; the SDK follows it by itself. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello");
        setContentView(text);
    }
}
