package androidx.lifecycle.runtime;

/**
 * Holds a single view id constant, read where a view is tagged with its lifecycle owner.
 */
public abstract class R$id
{
    public static int view_tree_lifecycle_owner = 2131296870;
}
