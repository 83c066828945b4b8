package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int fastScrollEnabled = 2130771969;

    public static int fastScrollHorizontalThumbDrawable = 2130771970;

    public static int fastScrollHorizontalTrackDrawable = 2130771971;

    public static int fastScrollVerticalThumbDrawable = 2130771972;

    public static int fastScrollVerticalTrackDrawable = 2130771973;

    public static int layoutManager = 2130771986;

    public static int recyclerViewStyle = 2130771989;

    public static int reverseLayout = 2130771990;

    public static int spanCount = 2130771992;

    public static int stackFromEnd = 2130771993;
  }

  public static final class dimen {
    private dimen() {}

    public static int fastscroll_default_thickness = 2130903047;

    public static int fastscroll_margin = 2130903048;

    public static int fastscroll_minimum_range = 2130903049;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2130903050;

    public static int item_touch_helper_swipe_escape_max_velocity = 2130903051;

    public static int item_touch_helper_swipe_escape_velocity = 2130903052;
  }

  public static final class id {
    private id() {}

    public static int item_touch_helper_previous_elevation = 2131034196;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] RecyclerView = new int[] {
      16842948, 16842987, 16842993, 2130771969, 2130771970, 2130771971, 
      2130771972, 2130771973, 2130771986, 2130771990, 2130771992, 2130771993
    };

    public static int RecyclerView_android_orientation;

    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;
  }
}
