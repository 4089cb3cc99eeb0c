// Stand-in for the support library's DefaultItemAnimator (see README).
package android.support.v7.widget;

/**
 * Stand-in for the support library's DefaultItemAnimator; the stand-in RecyclerView does not
 * animate.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
