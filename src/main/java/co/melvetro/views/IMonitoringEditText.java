/*
 * Contract for an edit text that reports text changes to a listener, with an overload taking a
 * maximum delay in milliseconds and two declared delay constants, that reports copy, paste and
 * cut, and returns its text as a String.
 */
package co.melvetro.views;

import android.view.View;

public interface IMonitoringEditText {

    long NO_DELAY=-1;
    long DELAYED_LISTENER_DEFAULT_INTERVAL=250;

    interface OnTextChangedListener{
        void onTextChanged(String txt);
    }

    interface OnCopyPasteCutListener {
        void onPaste(View view);
        void onCut(View view);
        void onCopy(View view);
    }

    void setOnTextChangedListener(OnTextChangedListener listener);
    void setOnTextChangedListener(OnTextChangedListener listener,long maxDelayMs);
    OnTextChangedListener getOnTextChangedListener();

    void setOnCopyPasteCutListener(OnCopyPasteCutListener listener);
    OnCopyPasteCutListener getOnCopyPasteCutListener();

    String getTextString();
}
