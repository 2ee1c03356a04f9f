package androidx.recyclerview;

/**
 * Holds the attribute id constant for the default RecyclerView style.
 */
public abstract class R$attr
{
    public static int recyclerViewStyle = 2130903995;
}
