/*
 * Hooks that swazzled listeners call before their own code. Each appends a line to the shared
 * static CALLS list, such as preOnClick with the listener's class name and the view, so a test can
 * check which hooks ran and in what order. Nothing here clears CALLS, so tests clear it first.
 */
package io.embrace.android.embracesdk;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** Test fixture standing in for the SDK's hooks; every hook of the fixtures records its call here. */
public class ViewSwazzledHooks {
    public static final List<String> CALLS = new ArrayList<>();

    public static class OnClickListener {
        public static void _preOnClick(View.OnClickListener listener, View view) {
            CALLS.add("preOnClick " + listener.getClass().getName() + " " + view);
        }
    }

    public static class OnLongClickListener {
        public static void _preOnLongClick(View.OnLongClickListener listener, View view) {
            CALLS.add("preOnLongClick " + listener.getClass().getName() + " " + view);
        }
    }
}
