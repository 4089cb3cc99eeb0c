// Stand-in for the support library's DefaultItemAnimator (see README).
package android.support.v7.widget;

/**
 * Stand-in for the support library's DefaultItemAnimator, the same as v.
 */
public class DefaultItemAnimator extends v {
}
