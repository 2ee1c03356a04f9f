package androidx.recyclerview;

/**
 * The int fields are indexes into the RecyclerView array below, not ids themselves.
 */
public abstract class R$styleable
{
    /**
     * Index 1 selects 16842987 in the RecyclerView array.
     */
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    /**
     * Index 8 selects 2130903694; the indexes must stay in step with the array order.
     */
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903089, 2130903680 };
    public static int[] FontFamily = { 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568,
            2130903569, 2130903570 };
    public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903561, 2130903571,
            2130903572, 2130903573, 2130904291 };
    public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051 };
    public static int[] GradientColorItem = { 16843173, 16844052 };
    /**
     * Element order here fixes the meaning of every RecyclerView_* index above, from 0 to 11.
     */
    public static int[] RecyclerView = { 16842948, 16842987, 16842993, 2130903521, 2130903522, 2130903523,
            2130903524, 2130903525, 2130903694, 2130904001, 2130904059, 2130904070 };
}
