// Stand-in for the obfuscated support-library default item animator (see README).
package android.support.v7.widget;

/**
 * Stand-in for the obfuscated support-library default item animator; the stand-in RecyclerView
 * does not animate.
 */
public class v extends RecyclerView.ItemAnimator {
}
