/*
 * Declares View with the click and long-click listener interfaces that swazzling tests instrument.
 */
package android.view;

/** Test fixture standing in for the Android class. */
public class View {
    public interface OnClickListener {
        void onClick(View view);
    }

    public interface OnLongClickListener {
        boolean onLongClick(View view);
    }
}
