/*
 * Callback taking one boolean, named isChecked, that reports a changed state.
 */
package pro.alnono.usuraknob.listener;

public interface ChangeListener {
	void onChanged(boolean isChecked);
}
