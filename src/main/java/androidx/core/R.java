package androidx.core;

/** Ids that androidx.core reads at run time; the build's own, unique in 0x7f05. */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 2131034272;

    public static int accessibility_custom_action_0 = 2131034273;

    public static int accessibility_custom_action_1 = 2131034274;

    public static int accessibility_custom_action_2 = 2131034275;

    public static int accessibility_custom_action_3 = 2131034276;

    public static int accessibility_custom_action_4 = 2131034277;

    public static int accessibility_custom_action_5 = 2131034278;

    public static int accessibility_custom_action_6 = 2131034279;

    public static int accessibility_custom_action_7 = 2131034280;

    public static int accessibility_custom_action_8 = 2131034281;

    public static int accessibility_custom_action_9 = 2131034282;

    public static int accessibility_custom_action_10 = 2131034283;

    public static int accessibility_custom_action_11 = 2131034284;

    public static int accessibility_custom_action_12 = 2131034285;

    public static int accessibility_custom_action_13 = 2131034286;

    public static int accessibility_custom_action_14 = 2131034287;

    public static int accessibility_custom_action_15 = 2131034288;

    public static int accessibility_custom_action_16 = 2131034289;

    public static int accessibility_custom_action_17 = 2131034290;

    public static int accessibility_custom_action_18 = 2131034291;

    public static int accessibility_custom_action_19 = 2131034292;

    public static int accessibility_custom_action_20 = 2131034293;

    public static int accessibility_custom_action_21 = 2131034294;

    public static int accessibility_custom_action_22 = 2131034295;

    public static int accessibility_custom_action_23 = 2131034296;

    public static int accessibility_custom_action_24 = 2131034297;

    public static int accessibility_custom_action_25 = 2131034298;

    public static int accessibility_custom_action_26 = 2131034299;

    public static int accessibility_custom_action_27 = 2131034300;

    public static int accessibility_custom_action_28 = 2131034301;

    public static int accessibility_custom_action_29 = 2131034302;

    public static int accessibility_custom_action_30 = 2131034303;

    public static int accessibility_custom_action_31 = 2131034304;

    public static int tag_accessibility_actions = 2131034305;

    public static int tag_transition_group = 2131034306;

    public static int tag_unhandled_key_event_manager = 2131034307;

    public static int tag_unhandled_key_listeners = 2131034308;
  }
}
