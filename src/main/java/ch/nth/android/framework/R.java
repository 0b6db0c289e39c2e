package ch.nth.android.framework;

public final class R {
    public static final class attr {
        public static final int dragndrop_background = 0x7f010064;
        public static final int expanded_height = 0x7f010062;
        public static final int grabber = 0x7f010063;
        public static final int normal_height = 0x7f010061;
        public static final int remove_mode = 0x7f010065;
    }
    public static final class id {
        public static final int fling = 0x7f060011;
        public static final int none = 0x7f060010;
        public static final int slide = 0x7f060012;
        public static final int slideLeft = 0x7f060014;
        public static final int slideRight = 0x7f060013;
    }
    public static final class styleable {
        public static final int[] TouchListView = { 0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065 };
        public static final int TouchListView_dragndrop_background = 3;
        public static final int TouchListView_expanded_height = 1;
        public static final int TouchListView_grabber = 2;
        public static final int TouchListView_normal_height = 0;
        public static final int TouchListView_remove_mode = 4;
    }
}
