/*
 * A read-only dropdown built as a TextInputLayout that wraps an AutoCompleteTextView, mapping the
 * displayed text to an integer value. Entries come from XML attributes or setEntries(): a list of
 * texts plus an optional parallel list of values. With values, getValue() and setValue() translate
 * through them; without values, the position in the text list is the value. Each text change,
 * including changes made by setValue(), reports getValue() to the listener.
 */
package co.melvetro.views.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import co.melvetro.ot.utilities.IntegerList;
import co.melvetro.views.R;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialComboBox extends TextInputLayout {
    private AppCompatAutoCompleteTextView autoCompleteTextView;
    private MaterialSpinnerAdapter<String> adapter;
    /**
     * When empty, the combo works in index mode; when filled, it must have the same length as
     * entriesText.
     */
    private final IntegerList entriesValues = new IntegerList();
    private final List<String> entriesText = new ArrayList<>();
    private OnValueSelectedListener listener = null;

    public MaterialComboBox(Context context) {
        // All three constructors theme the context and run init(), so the inner field and adapter
        // exist before any public method is called.
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl_ComboBox));
        this.init(null);
    }

    public MaterialComboBox(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl_ComboBox), attrs);
        this.init(attrs);
    }

    public MaterialComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl_ComboBox), attrs, defStyleAttr);
        this.init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        Context context = super.getContext();
        autoCompleteTextView = new AppCompatAutoCompleteTextView(context);
        autoCompleteTextView.setInputType(InputType.TYPE_NULL); // Disable user data entry
        // Inserted at index 0 with full width so the layout treats it as its edit field, and
        // getEditText() can then return it.
        super.addView(autoCompleteTextView,0, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setHapticFeedbackEnabled(false);
        this.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

        if (attributeSet != null) {
            // Reads optional integer-array and string-array resources; an unset attribute yields 0
            // and is skipped. The two arrays are not checked against each other here, unlike in
            // setEntries().
            TypedArray t = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.MaterialComboBox, 0, 0);
            try {
                int entriesValuesRes = t.getResourceId(R.styleable.MaterialComboBox_entriesValue, 0);
                if (entriesValuesRes != 0) {
                    for (int id : context.getResources().getIntArray(entriesValuesRes)) {
                        entriesValues.add(id);
                    }
                }
                int entriesTextsRes = t.getResourceId(R.styleable.MaterialComboBox_entriesText, 0);
                if (entriesTextsRes != 0) {
                    this.entriesText.addAll(Arrays.asList(context.getResources().getStringArray(entriesTextsRes)));
                }
            } finally {
                t.recycle();
            }
        }
        // The adapter must exist before the watcher is added, because the watcher calls
        // getValue(), which reads the adapter.
        this.updateAdapter();

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires for any text change, programmatic or from a dropdown pick, so setValue()
                // and setEntries() also notify the listener.
                if (listener != null) {
                    listener.onValueSelected(getValue());
                }

            }
        });
    }

    /**
     * A new adapter is built over an array copy of the texts, so later changes to entriesText show
     * only after this runs again.
     */
    private void updateAdapter() {
        String[] array = this.entriesText.toArray(new String[0]);
        adapter = new MaterialSpinnerAdapter<>(this.getContext(), R.layout.view_material_combobox_item, array);
        autoCompleteTextView.setAdapter(adapter);
    }

    public interface OnValueSelectedListener {
        void onValueSelected(int value);
    }

    /**
     * A null or empty values list puts the combo in index mode. The texts are copied, so later
     * changes to the caller's list have no effect.
     */
    public void setEntries(List<String> entriesText, IntegerList entriesValues) {
        this.entriesText.clear();
        this.entriesValues.clear();
        this.entriesText.addAll(entriesText);
        if (entriesValues != null) {
            this.entriesValues.addAll(entriesValues);
        }
        if (!this.entriesValues.isEmpty()) {
            // A size mismatch throws only after both lists have been replaced, so the fields
            // already hold the inconsistent entries.
            if (this.entriesText.size() != this.entriesValues.size()) {
                throw new AssertionError("Inconsistent array sizes.");
            }
        }
        this.updateAdapter();

        // If the current text is not among the new entries, the first entry is selected. Example:
        // values [10, 20] selects 10; index mode selects position 0; an empty text list leaves the
        // field blank.
        if (this.getValue() < 0) {
            this.setValue(this.entriesValues.isEmpty() ? 0 : this.entriesValues.get(0));
        }
    }

    public void setListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Example: texts ["Low", "High"] and values [10, 20]; setValue(20) finds index 1 and shows
     * "High". A value not in the list maps to -1 and clears the text. In index mode, val is used
     * directly as the position.
     */
    public void setValue(int val) {
        if (!this.entriesValues.isEmpty()) {
            val = entriesValues.indexOf(val);
        }
        autoCompleteTextView.setText(val >= 0 && val < this.entriesText.size() ? this.entriesText.get(val) : "");
    }

    /**
     * Maps the shown text back through the adapter. With the example above, "High" gives index 1,
     * which returns 20. Text that matches no entry returns -1 in both modes.
     */
    public int getValue() {
        int i = adapter.getValueIndex(autoCompleteTextView.getText().toString());
        return (i >= 0 && !this.entriesValues.isEmpty()) ?
            (i < this.entriesValues.size() ? this.entriesValues.get(i) : -1) :
            i;
    }

    /**
     * Returns the raw displayed text, or an empty string when the layout holds no edit field.
     */
    public String getText() {
        if (this.getEditText() == null) {
            return "";
        }
        return this.getEditText().getText().toString();
    }

    /**
     * The result comes from MaterialTextInput.validateString() applied to this layout.
     */
    public boolean validateNotEmpty() {
        return MaterialTextInput.validateString(super.getContext(), this);
    }
}
