/*
 * A multi-select drop-down view: a button, or in material style a read-only auto-complete field
 * inside a TextInputLayout, shows a summary of the chosen entries and opens a checkable PopupMenu
 * on click. Entries are parallel lists of texts, optional abbreviations and integer values, filled
 * from XML attributes or setEntries, and the selection is held as values rather than indices.
 * Every selection change ends in onSelectedValuesChanged, which puts the selection into entry
 * order and rewrites the summary. A none-selected mode decides whether an empty selection stays
 * empty or falls back to all entries or the first entry, both at construction and when the popup
 * is dismissed.
 */
package co.melvetro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SelectableComboBox extends FrameLayout
{
    /**
     * Thrown from init when the XML attributes form an invalid combination.
     */
    public static class SelectableComboBoxException extends Exception
    {
        SelectableComboBoxException(String error_message)
        {
            super(error_message);
        }
    }

    /**
     * Modes for an empty selection: keep it empty, treat it as every entry, or fall back to the
     * first entry.
     */
    private final int NONE_SELECTED_SELECT_NONE = 0, NONE_SELECTED_SELECT_ALL = 1, NONE_SELECTED_SELECT_FIRST = 2;
    private int noneSelectedBehaviour = NONE_SELECTED_SELECT_NONE;
    /**
     * Separators between shown entries: " + ", ", ", or commas with a localized "and" before the
     * last one, so three entries read "A, B and C".
     */
    private final int CONCATENATION_PLUS = 0, CONCATENATION_COMMA = 1, CONCATENATION_WORDS = 2;
    private int selectedValuesConcatenation = CONCATENATION_PLUS;
    /**
     * Summary shown when every entry is selected; when null, the full joined list is shown
     * instead.
     */
    @Nullable              private String                      allSelectedText;
    /**
     * The clickable view holding the summary: a Button from the inflated layout, or the
     * auto-complete field in material style; getText and onSelectedValuesChanged cast it according
     * to useMaterialStyle.
     */
    @NonNull               private View                        btn;
    @NonNull               private String                      noneSelectedText;
    /**
     * Text put before the summary; in material style it becomes the layout hint and is cleared, so
     * summaries there carry no prefix.
     */
    @NonNull               private String                      selectionPrefixText;
    @NonNull private       Context     context;
    @NonNull private       View        rootView;
    private                String      selectAllBtnText, selectNoneBtnText, selectDefaultBtnText;
    private                boolean     useMaterialStyle;
    /**
     * Negative ids for the optional action rows, so they cannot clash with entry rows, whose ids
     * are entry indices starting at 0.
     */
    private final          int         SELECT_ALL_BTN_ID      = -1, SELECT_NONE_BTN_ID = -2, SELECT_DEFAULT_BTN_ID = -3;
    private                boolean     bShowSelectAllBtn      = false, bShowSelectNoneBtn = false;
    /**
     * Current selection as entry values; onSelectedValuesChanged keeps it sorted in entry order.
     */
    @NonNull private final IntegerList selectedValues         = new IntegerList();
    /**
     * Non-null only when a default selection attribute was given; it then also adds the
     * select-default row to the popup.
     */
    private                IntegerList defaultSelection      = null;
    /**
     * Index-aligned with entriesText; when no values are supplied, the values are the indices 0 to
     * n-1.
     */
    private final          IntegerList entriesValue          = new IntegerList(); // All entries values
    private final          List<String>  entriesText         = new ArrayList<>(); // All entries texts
    private final          List<String>  entriesAbbreviation = new ArrayList<>(); // Optional, either empty or one per entry
    @Nullable private OnValueChangedListener  onValueChangedListener  = null;
    @Nullable private OnComboBoxClosedListener onComboBoxClosedListener = null;

    /**
     * Every constructor delegates to init, which can throw SelectableComboBoxException for invalid
     * attribute combinations.
     */
    public SelectableComboBox(final Context context) throws Exception
    {
        super(context);
        this.init(context, null);
    }

    public SelectableComboBox(final Context context, final AttributeSet attrs) throws Exception
    {
        super(context, attrs);
        this.init(context, attrs);
    }

    public SelectableComboBox(Context context, final AttributeSet attrs, final int defStyleAttr) throws Exception
    {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    /**
     * Builds the chosen style of child views, loads entries and texts from the styled attributes,
     * validates them, then applies the initial selection and summary.
     */
    private void init(@NonNull final Context context, final AttributeSet attrs) throws Exception
    {
        this.context = context;
        // Read inside try so the TypedArray is recycled in finally even when validation throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SelectableComboBox, 0, 0);
        try
        {
            selectionPrefixText = a.getString(R.styleable.SelectableComboBox_selectionPrefix);
            if (selectionPrefixText == null)
                selectionPrefixText = "";
            useMaterialStyle = a.getBoolean(R.styleable.SelectableComboBox_useMaterialStyle, false);
            if (useMaterialStyle)
            {
                final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.ThemeMaterialControl_ComboBox);
                rootView = new TextInputLayout(contextWrapper, attrs);
                rootView.setId(0);
                final AppCompatAutoCompleteTextView actv = new AppCompatAutoCompleteTextView(rootView.getContext());
                // Swallowing every key and using TYPE_NULL keep the field read-only, so it only
                // serves to open the popup.
                actv.setOnKeyListener((v, keyCode, event) -> true);
                actv.setInputType(InputType.TYPE_NULL);
                btn = actv;
                ((TextInputLayout) rootView).addView(actv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                addView(rootView);
                if (!selectionPrefixText.isEmpty())
                {
                    ((TextInputLayout) rootView).setHint(selectionPrefixText);
                    selectionPrefixText = "";
                }
                btn.setOnClickListener(v -> showPopup());
                ((TextInputLayout) rootView).setEndIconOnClickListener(view -> showPopup());
            }
            else //Normal version
            {
                // inflate with this as root attaches the layout to this view and returns this, so
                // in the normal style rootView is the combo box itself.
                rootView = inflate(context, R.layout.selectablecombo, this);
                rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));
                btn = rootView.findViewById(R.id.checkycombo_imgButton);
                btn.setOnClickListener(v -> showPopup());
            }
            int resId = a.getResourceId(R.styleable.SelectableComboBox_entriesText, 0);
            // Missing texts give an empty list; missing values give null, which makes setEntries
            // use the entry indices as values.
            final List<String> textList = (resId == 0) ? Collections.emptyList() : Arrays.asList(context.getResources().getStringArray(resId));
            resId = a.getResourceId(R.styleable.SelectableComboBox_entriesAbbreviation, 0);
            final List<String> abbreviationList = (resId == 0) ? null : Arrays.asList(context.getResources().getStringArray(resId));
            resId = a.getResourceId(R.styleable.SelectableComboBox_entriesValue, 0);
            IntegerList valuesList = (resId == 0) ? null : new IntegerList(context.getResources().getIntArray(resId));
            setEntries(textList, abbreviationList, valuesList);
            resId = a.getResourceId(R.styleable.SelectableComboBox_entriesDefaultSelection, 0);
            // The default selection both seeds the current selection and is kept for the
            // select-default row.
            if (resId != 0)
            {
                defaultSelection = new IntegerList();
                selectDefaultBtnText = context.getString(R.string.selectableCombo_selectDefaultBtnText);
                for (final int v : context.getResources().getIntArray(resId))
                {
                    selectedValues.add(v);
                    defaultSelection.add(v);
                }
            }

            selectedValuesConcatenation = a.getInteger(R.styleable.SelectableComboBox_selectedValuesConcatenation, 0);
            if (selectedValuesConcatenation < 0 && selectedValuesConcatenation > 2)
                throw new SelectableComboBoxException("Invalid value for selected values concatenation attribute.");

            allSelectedText = a.getString(R.styleable.SelectableComboBox_allSelectedText);
            noneSelectedText = a.getString(R.styleable.SelectableComboBox_noneSelectedText);
            if (noneSelectedText == null)
                noneSelectedText = context.getString(R.string.selectableCombo_noneSelected);
            selectAllBtnText = a.getString(R.styleable.SelectableComboBox_selectAllBtnText);
            // The select-all row is shown by default whenever a custom text was given; the
            // explicit boolean attribute overrides that.
            bShowSelectAllBtn = a.getBoolean(R.styleable.SelectableComboBox_showSelectAllBtn, selectAllBtnText != null);
            if (selectAllBtnText == null)
                selectAllBtnText = context.getString(R.string.selectableCombo_selectAllBtnText);
            selectNoneBtnText = a.getString(R.styleable.SelectableComboBox_selectNoneBtnText);
            bShowSelectNoneBtn = a.getBoolean(R.styleable.SelectableComboBox_showSelectNoneBtn, selectNoneBtnText != null);
            if (selectNoneBtnText == null)
                selectNoneBtnText = context.getString(R.string.selectableCombo_selectNoneBtnText);
            noneSelectedBehaviour = a.getInteger(R.styleable.SelectableComboBox_noneSelectedBehaviour, 0);
            // A select-none row is only allowed with the keep-empty mode, because the other modes
            // refill an empty selection in setSelectedValues.
            if (noneSelectedBehaviour != NONE_SELECTED_SELECT_NONE && bShowSelectNoneBtn)
                throw new SelectableComboBoxException("Select none button shown but select none behaviour unequal select none.");
        }
        finally
        {
            a.recycle();
        }
        // A default selection is only rendered; otherwise the empty-selection mode decides, and
        // for the first-entry mode the toggle adds entry 0 because the selection is empty.
        if (!selectedValues.isEmpty())
            onSelectedValuesChanged();
        else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_ALL)
            setSelectedValues(entriesValue);
        else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_FIRST)
            toggleSelectedByIndex(0);
        else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_NONE)
            onSelectedValuesChanged();
    }
    /**
     * Replaces all entries and then filters the current selection against the new values, so with
     * a selection of {5, 7} and new values {1, 5} the selection becomes {5}.
     */
    public void setEntries(List<String> texts, List<String> abbreviations, IntegerList values)
    {
        entriesText.clear();
        entriesAbbreviation.clear();
        entriesValue.clear();

        entriesText.addAll(texts);
        if (abbreviations != null)
            entriesAbbreviation.addAll(abbreviations);
        if (values != null)
            entriesValue.addAll(values);
        else for (int i = 0; i < entriesText.size(); ++i)
            entriesValue.add(i);
        // Abbreviations must be empty or one per entry; the lists have already been replaced when
        // this error is thrown.
        if (entriesValue.size() != entriesText.size() || (entriesValue.size() != entriesAbbreviation.size() && !entriesAbbreviation.isEmpty()))
            throw new AssertionError("Inconsistent array sizes.");

        if (!selectedValues.isEmpty())
        {
            // A copy is needed because setSelectedValues clears selectedValues before reading its
            // argument.
            IntegerList list = new IntegerList(selectedValues);
            setSelectedValues(list);
        }
    }
    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        // In the normal style rootView is this, and calling it would re-enter this override
        // endlessly.
        if (rootView != this)
            rootView.setEnabled(enabled);
    }

    public void setOnValueChangedListener(@Nullable final OnValueChangedListener onValueChangedListener)
    {
        this.onValueChangedListener = onValueChangedListener;
    }

    public void setOnComboBoxClosedListener(@Nullable final OnComboBoxClosedListener onComboBoxClosedListener)
    {
        this.onComboBoxClosedListener = onComboBoxClosedListener;
    }

    /**
     * A null or empty list applies the empty-selection mode, where the first-entry mode needs at
     * least one entry; otherwise only values present among the entries are kept.
     */
    public void setSelectedValues(@Nullable final IntegerList list)
    {
        selectedValues.clear();
        if (list == null || list.isEmpty())
        {
            if (noneSelectedBehaviour == NONE_SELECTED_SELECT_ALL)
                selectedValues.addAll(entriesValue);
            else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_FIRST)
                selectedValues.add(entriesValue.get(0));
        }
        else
            selectedValues.addAll(list.stream().filter(item -> entriesValue.contains(item)).collect(Collectors.toList()));
        onSelectedValuesChanged();
    }

    @NonNull
    public String getText()
    {
        // Returns the summary currently displayed, not the entry texts.
        if (useMaterialStyle)
            return ((AutoCompleteTextView) btn).getText().toString();
        else
            return ((Button) btn).getText().toString();
    }

    @NonNull
    public IntegerList getSelectedValues()
    {
        // Returns the internal list itself; changing it does not refresh the summary.
        return selectedValues;
    }

    /**
     * Adds the value only when absent and removes it only when present, then refreshes the
     * summary; neither listener is notified.
     */
    public void setValueSelectedState(final int value, final boolean newState)
    {
        final int index = selectedValues.indexOf(value);
        if (newState && index < 0)
            selectedValues.add(value);
        else if (!newState && index >= 0)
            selectedValues.removeIndex(index);
        onSelectedValuesChanged();
    }

    public boolean getValueSelectedState(final int value)
    {
        return selectedValues.contains(value);
    }

    /**
     * itemIndex must be a valid entry index; the entry's value is removed when selected and added
     * otherwise.
     */
    private void toggleSelectedByIndex(final int itemIndex)
    {
        final int value = entriesValue.get(itemIndex);
        final int index = selectedValues.indexOf(value);
        if (index >= 0)
            selectedValues.removeIndex(index);
        else
            selectedValues.add(value);
        onSelectedValuesChanged();
    }

    /**
     * Normalizes the selection order and derives the summary text from the selection count, the
     * empty-selection mode and the concatenation style.
     */
    private void onSelectedValuesChanged()
    {
        // Sorts by position in the entry list, so with values {10, 20, 30} clicking 30 then 10
        // yields {10, 30} and the summary follows entry order.
        selectedValues.sort((a, b) -> Integer.compare(entriesValue.indexOf(a), entriesValue.indexOf(b)));
        StringBuilder s = new StringBuilder();
        String str;
        // In the select-all mode an empty selection is displayed as if every entry were chosen.
        final IntegerList shownValues = (selectedValues.isEmpty() && noneSelectedBehaviour == NONE_SELECTED_SELECT_ALL) ? entriesValue : selectedValues;
        // The count picks the summary form: 0 shows noneSelectedText, 1 a single entry, and -1
        // marks the first-entry fallback.
        int savedValuesCounter = selectedValues.size();
        if (selectedValues.isEmpty())
        {
            if (noneSelectedBehaviour == NONE_SELECTED_SELECT_ALL)
                savedValuesCounter = entriesValue.size();
            else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_FIRST)
                savedValuesCounter = -1;
            else
                savedValuesCounter = 0;
        }

        // For a single selection the text comes from the entry whose value it is, e.g. prefix
        // "Days" and entry "Monday" give "Days Monday".
        if (savedValuesCounter == 1)
            str = selectionPrefixText + " " + entriesText.get(entriesValue.indexOf(shownValues.get(0)));
        else if (savedValuesCounter == 0)
            str = noneSelectedText;
        else if (savedValuesCounter == -1)
            str = selectionPrefixText + " " + entriesText.get(0);
        else if (savedValuesCounter != entriesValue.size() || (str = allSelectedText) == null)
        {
            for (int i = 0; i < shownValues.size(); ++i)
            {
                if (s.length() > 0)
                    switch (selectedValuesConcatenation)
                    {
                        case CONCATENATION_PLUS:
                            s.append(" + ");
                            break;
                        case CONCATENATION_COMMA:
                            s.append(", ");
                            break;
                        case CONCATENATION_WORDS:
                            // Only the separator before the last entry becomes "and", so A, B, C
                            // produce "A, B and C".
                            if (i < shownValues.size() - 1)
                                s.append(", ");
                            else
                                s.append(" ").append(getContext().getString(co.melvetro.ot.R.string.and)).append(" ");
                            break;
                    }

                // Abbreviations, when present, replace full texts in the joined summary.
                if (!entriesAbbreviation.isEmpty())
                    s.append(entriesAbbreviation.get(entriesValue.indexOf(shownValues.get(i))));
                else
                    s.append(entriesText.get(entriesValue.indexOf(shownValues.get(i))));
            }
            // With an empty prefix this starts with a space, which the trim below removes.
            str = selectionPrefixText + " " + s;
        }
        if (useMaterialStyle)
            ((AutoCompleteTextView) btn).setText(str.trim());
        else
            ((Button) btn).setText(str.trim());
        btn.invalidate();
    }

    /**
     * Builds a fresh menu on every open from the current entries and selection, with the action
     * rows first and the entry rows after them.
     */
    private void showPopup()
    {
        // Darkens the background while the popup is open; it is reset when an action row closes
        // the menu and on dismiss.
        if (!useMaterialStyle)
            rootView.setBackgroundColor(oT.getColor(context, R.color.combobox_expanded_dark_background));

        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, co.melvetro.ot.R.style.ToolBar_PopupTheme);
        PopupMenu popup = new PopupMenu(contextWrapper, btn);

        int iBtnCnt = 0;
        int iGroup;
        // Action rows use group 0; entry rows move to group 1 whenever any action row exists, so
        // the click handler can tell them apart.
        if (bShowSelectAllBtn)
        {
            popup.getMenu().add(0, SELECT_ALL_BTN_ID, iBtnCnt++, selectAllBtnText);
            iGroup = 1;
        }
        else
            iGroup = 0;
        if (bShowSelectNoneBtn)
        {
            popup.getMenu().add(0, SELECT_NONE_BTN_ID, iBtnCnt++, selectNoneBtnText);
            iGroup = 1;
        }
        if (defaultSelection != null)
        {
            popup.getMenu().add(0, SELECT_DEFAULT_BTN_ID, iBtnCnt++, selectDefaultBtnText);
            iGroup = 1;
        }

        // Entry row i gets id i and order iBtnCnt + i, so getItem(iBtnCnt + i) always finds entry
        // i.
        for (int iEntryCnt = 0; iEntryCnt < entriesText.size(); ++iEntryCnt)
        {
            popup.getMenu().add(iGroup, iEntryCnt, iBtnCnt + iEntryCnt, entriesText.get(iEntryCnt));
            popup.getMenu().getItem(iBtnCnt + iEntryCnt).setCheckable(true);
            popup.getMenu().getItem(iBtnCnt + iEntryCnt).setChecked(selectedValues.contains(entriesValue.get(iEntryCnt)));
        }
        // Makes the entry group checkable but non-exclusive, so several rows can be ticked.
        popup.getMenu().setGroupCheckable(iGroup, true, false);

        @NonNull PopupMenu finalPopup = popup;
        // Final copies are needed for use inside the anonymous listener.
        final int iBtnCntFinal = iBtnCnt;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                boolean bCloseMenu = false;
                // Action rows are matched by group 0 and a negative id; every other row is an
                // entry whose id is its index and is toggled.
                if (item.getGroupId() == 0 && item.getItemId() == SELECT_ALL_BTN_ID)
                {
                    bCloseMenu = true;
                    setSelectedValues(entriesValue);
                }
                else if (item.getGroupId() == 0 && item.getItemId() == SELECT_NONE_BTN_ID)
                {
                    bCloseMenu = true;
                    setSelectedValues(null);
                }
                else if (item.getGroupId() == 0 && item.getItemId() == SELECT_DEFAULT_BTN_ID)
                {
                    bCloseMenu = true;
                    setSelectedValues(defaultSelection);
                }
                else
                    toggleSelectedByIndex(item.getItemId());

                //Set checked state of all boxes according to array saved values
                for (int iEntryCnt = 0; iEntryCnt < entriesValue.size(); ++iEntryCnt)
                    finalPopup.getMenu().getItem(iBtnCntFinal + iEntryCnt).setChecked(selectedValues.contains(entriesValue.get(iEntryCnt)));

                // Action rows return true so the menu closes, and report a closing without a
                // missing value.
                if (bCloseMenu)
                {
                    if (! useMaterialStyle)
                        rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));
                    if (onComboBoxClosedListener != null)
                        onComboBoxClosedListener.onComboBoxClosed(true);
                    return true;
                }

                // Only entry clicks reach this point; the listener gets the toggled entry's value
                // and the whole current selection.
                if (onValueChangedListener != null)
                    onValueChangedListener.onValueChanged(entriesValue.get((int) item.getItemId()), getSelectedValues());
                // Attach a dummy action view so the popup stays open after toggling an entry
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                item.setActionView(new View(context));
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
                {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item)
                    {
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item)
                    {
                        return false;
                    }
                });
                return false;
            }
        });
        // On any dismissal the empty-selection mode is applied, and the closed listener learns
        // whether a fallback had to fill an empty selection.
        popup.setOnDismissListener(menu ->
        {
            if (! useMaterialStyle)
                rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));
            boolean bMissingValue = false;
            if (selectedValues.isEmpty())
            {
                if (noneSelectedBehaviour == NONE_SELECTED_SELECT_ALL)
                {
                    setSelectedValues(entriesValue);
                    bMissingValue = true;
                }
                else if (noneSelectedBehaviour == NONE_SELECTED_SELECT_FIRST)
                {
                    toggleSelectedByIndex(0);
                    bMissingValue = true;
                }
            }

            if (onComboBoxClosedListener != null)
                onComboBoxClosedListener.onComboBoxClosed(bMissingValue);
        });
        // Shows the popup anchored to btn.
        popup.show();
    }
    /**
     * Called after each entry toggle in the popup with the toggled value and the full selection.
     */
    public interface OnValueChangedListener
    {
        void onValueChanged(final int changedValue, @NonNull final IntegerList newValues);
    }
    /**
     * Called when the popup closes; the flag is true when a fallback selection was applied or an
     * action row closed it.
     */
    public interface OnComboBoxClosedListener
    {
        void onComboBoxClosed(final boolean bMissingValue);
    }
}
