/*
 * Edit text that reports its text changes to one listener, either at once or debounced, and
 * reports cut, copy and paste menu actions to a second listener. Each edit runs afterTextChanged.
 * When a delay is set and the view has a handler, that method posts a check which fires only if
 * the text is unchanged when the delay ends. The last text posted is kept in a field, so an edit
 * that leaves the text equal to it posts nothing. The file also offers helpers that replace the
 * text while clamping the old selection, and that swap a single length filter in or out.
 */
package co.melvetro.views;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.Arrays;

import androidx.appcompat.widget.AppCompatEditText;

public class MonitoringEditText extends AppCompatEditText implements IMonitoringEditText
{

    private OnCopyPasteCutListener onCopyPasteCutListener = null;
    private OnTextChangedListener onTextChangedListener = null;
    /**
     * Debounce delay in milliseconds; zero or a negative value makes afterTextChanged notify at
     * once.
     */
    private long onTextChangedDelay = 250;
    /**
     * Text of the most recently posted delayed check. An edit whose text equals it posts nothing
     * and, because of the early return, sends no notification either.
     */
    private String lastDelayedTextChanged = null;

    /**
     * Gives the anonymous classes a reference to the view itself, since "this" inside them refers
     * to the anonymous object.
     */
    private MonitoringEditText mThis;

    public MonitoringEditText(Context context)
    {
        super(context);
        init();
    }

    public MonitoringEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        mThis = this;

        this.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (onTextChangedListener != null)
                {
                    if (onTextChangedDelay > 0)
                    {
                        // The handler is null while the view is not attached to a window. In that
                        // case the code falls through to the immediate notification below.
                        Handler handler = mThis.getHandler();

                        if (handler != null)
                        {
                            final String sForDelay = editable.toString();

                            // Example with the default 250 ms delay: typing "a" and then "ab"
                            // posts two checks. The check for "a" sees "ab" and stays silent, and
                            // only the check for "ab" notifies.
                            if (!sForDelay.equals(lastDelayedTextChanged))
                            {
                                lastDelayedTextChanged = sForDelay;

                                // notify only if the text is still the same after the delay
                                handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        // The field is read again at run time, so a listener
                                        // replaced or cleared during the delay is honoured.
                                        if (mThis.getTextString().equals(sForDelay))
                                        {
                                            if (onTextChangedListener != null)
                                            {
                                                onTextChangedListener.onTextChanged(sForDelay);
                                            }
                                        }
                                    }
                                }, onTextChangedDelay);
                            }

                            return;
                        }
                    }

                    onTextChangedListener.onTextChanged(editable.toString());
                }
            }
        });
    }

    @Override
    public void setOnTextChangedListener(OnTextChangedListener listener, long delayMillis)
    {
        this.onTextChangedListener = listener;
        this.onTextChangedDelay = delayMillis;
    }

    /**
     * Keeps whatever delay is currently set.
     */
    @Override
    public void setOnTextChangedListener(OnTextChangedListener listener)
    {
        this.onTextChangedListener = listener;
    }

    @Override
    public OnTextChangedListener getOnTextChangedListener()
    {
        return this.onTextChangedListener;
    }

    @Override
    public OnCopyPasteCutListener getOnCopyPasteCutListener()
    {
        return this.onCopyPasteCutListener;
    }

    @Override
    public String getTextString()
    {
        return getText() == null ? "" : getText().toString();
    }

    @Override
    public void setOnCopyPasteCutListener(OnCopyPasteCutListener listener)
    {
        this.onCopyPasteCutListener = listener;   //PASTE, CUT AND COPY
    }

    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // Super runs first so the cut, copy or paste is already applied before the listener is
        // scheduled.
        boolean consumed = super.onTextContextMenuItem(id);

        if (this.onCopyPasteCutListener != null)
        {
            final MonitoringEditText monitoringEditText = this;

            // The callback is posted 100 ms later through a Handler on the calling thread's
            // looper. This lets the listener see the result of the action, such as the text after
            // a paste. Any menu id other than cut, copy or paste is ignored.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    switch (id)
                    {
                        case android.R.id.cut:
                            onCopyPasteCutListener.onCut(monitoringEditText);

                            break;
                        case android.R.id.copy:
                            onCopyPasteCutListener.onCopy(monitoringEditText);

                            break;
                        case android.R.id.paste:
                            onCopyPasteCutListener.onPaste(monitoringEditText);

                            break;
                    }
                }
            }, 100);
        }

        return consumed;
    }

    public void setTextKeepSelection(CharSequence text)
    {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        setText(text);

        // Old selection offsets are clamped to the new length. For example, a selection of 5 to 8
        // in new text of length 6 becomes 5 to 6, and in text of length 3 it becomes a cursor at
        // 3.
        selectionStart = Math.max(0, Math.min(selectionStart, length()));
        setSelection(selectionStart, Math.max(selectionStart, Math.min(selectionEnd, length())));
    }

    /**
     * The length filter this class last installed, tracked by identity so that setMaxLength
     * replaces it without touching filters set elsewhere.
     */
    private InputFilter lengthFilter = null;

    public void setMaxLength(int maxLength)
    {
        InputFilter[] filters = getFilters();

        // One slot is added for the new filter; the old length filter, if still present, is skipped
        // in the loop and the array is trimmed to the filters kept.
        InputFilter[] newFilters = new InputFilter[filters.length + 1];

        int index = 0;

        for (InputFilter filter:filters)
        {
            // Example: filters [A, oldLength] give a three-slot array. A is copied, oldLength is
            // skipped, the new filter goes to index 1, and the result is [A, newLength].
            if (filter == lengthFilter) continue;

            newFilters[index++] = filter;
        }

        lengthFilter = new InputFilter.LengthFilter(maxLength);
        newFilters[index] = lengthFilter;
        setFilters(Arrays.copyOf(newFilters, index + 1));
    }
}
