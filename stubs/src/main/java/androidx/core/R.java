/*
 * Stands in for the R class that an app's Android build generates for androidx.core (from the
 * AAR's R.txt, with the ids the app's resource table gives them): androidx.core's classes
 * (ViewCompat, WindowCompat, NotificationCompat...) read it at run time, and the AAR's
 * classes.jar does not carry it. Only the ids are given: the library uses them as view tag keys,
 * which must be distinct application-range resource ids (0x7fxxxxxx); these use a type byte
 * (0xff) that no resource of the app takes.
 */
package androidx.core;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int accessibility_action_clickable_span = 0x7fff0000;
        public static final int accessibility_custom_action_0 = 0x7fff0001;
        public static final int accessibility_custom_action_1 = 0x7fff0002;
        public static final int accessibility_custom_action_10 = 0x7fff0003;
        public static final int accessibility_custom_action_11 = 0x7fff0004;
        public static final int accessibility_custom_action_12 = 0x7fff0005;
        public static final int accessibility_custom_action_13 = 0x7fff0006;
        public static final int accessibility_custom_action_14 = 0x7fff0007;
        public static final int accessibility_custom_action_15 = 0x7fff0008;
        public static final int accessibility_custom_action_16 = 0x7fff0009;
        public static final int accessibility_custom_action_17 = 0x7fff000a;
        public static final int accessibility_custom_action_18 = 0x7fff000b;
        public static final int accessibility_custom_action_19 = 0x7fff000c;
        public static final int accessibility_custom_action_2 = 0x7fff000d;
        public static final int accessibility_custom_action_20 = 0x7fff000e;
        public static final int accessibility_custom_action_21 = 0x7fff000f;
        public static final int accessibility_custom_action_22 = 0x7fff0010;
        public static final int accessibility_custom_action_23 = 0x7fff0011;
        public static final int accessibility_custom_action_24 = 0x7fff0012;
        public static final int accessibility_custom_action_25 = 0x7fff0013;
        public static final int accessibility_custom_action_26 = 0x7fff0014;
        public static final int accessibility_custom_action_27 = 0x7fff0015;
        public static final int accessibility_custom_action_28 = 0x7fff0016;
        public static final int accessibility_custom_action_29 = 0x7fff0017;
        public static final int accessibility_custom_action_3 = 0x7fff0018;
        public static final int accessibility_custom_action_30 = 0x7fff0019;
        public static final int accessibility_custom_action_31 = 0x7fff001a;
        public static final int accessibility_custom_action_4 = 0x7fff001b;
        public static final int accessibility_custom_action_5 = 0x7fff001c;
        public static final int accessibility_custom_action_6 = 0x7fff001d;
        public static final int accessibility_custom_action_7 = 0x7fff001e;
        public static final int accessibility_custom_action_8 = 0x7fff001f;
        public static final int accessibility_custom_action_9 = 0x7fff0020;
        public static final int action_container = 0x7fff0021;
        public static final int action_divider = 0x7fff0022;
        public static final int action_image = 0x7fff0023;
        public static final int action_text = 0x7fff0024;
        public static final int actions = 0x7fff0025;
        public static final int async = 0x7fff0026;
        public static final int blocking = 0x7fff0027;
        public static final int chronometer = 0x7fff0028;
        public static final int dialog_button = 0x7fff0029;
        public static final int edit_text_id = 0x7fff002a;
        public static final int forever = 0x7fff002b;
        public static final int hide_ime_id = 0x7fff002c;
        public static final int icon = 0x7fff002d;
        public static final int icon_group = 0x7fff002e;
        public static final int info = 0x7fff002f;
        public static final int italic = 0x7fff0030;
        public static final int line1 = 0x7fff0031;
        public static final int line3 = 0x7fff0032;
        public static final int normal = 0x7fff0033;
        public static final int notification_background = 0x7fff0034;
        public static final int notification_main_column = 0x7fff0035;
        public static final int notification_main_column_container = 0x7fff0036;
        public static final int right_icon = 0x7fff0037;
        public static final int right_side = 0x7fff0038;
        public static final int tag_accessibility_actions = 0x7fff0039;
        public static final int tag_accessibility_clickable_spans = 0x7fff003a;
        public static final int tag_accessibility_heading = 0x7fff003b;
        public static final int tag_accessibility_pane_title = 0x7fff003c;
        public static final int tag_on_apply_window_listener = 0x7fff003d;
        public static final int tag_on_receive_content_listener = 0x7fff003e;
        public static final int tag_on_receive_content_mime_types = 0x7fff003f;
        public static final int tag_screen_reader_focusable = 0x7fff0040;
        public static final int tag_state_description = 0x7fff0041;
        public static final int tag_transition_group = 0x7fff0042;
        public static final int tag_unhandled_key_event_manager = 0x7fff0043;
        public static final int tag_unhandled_key_listeners = 0x7fff0044;
        public static final int tag_window_insets_animation_callback = 0x7fff0045;
        public static final int text = 0x7fff0046;
        public static final int text2 = 0x7fff0047;
        public static final int time = 0x7fff0048;
        public static final int title = 0x7fff0049;
    }
}
