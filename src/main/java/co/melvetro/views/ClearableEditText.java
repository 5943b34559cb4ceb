package co.melvetro.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.melvetro.ot.oT;

public class ClearableEditText extends FrameLayout implements IMonitoringEditText{
	/**
	 * Interface that allows for the clear click event to be handled externally
	 */
	public interface OnClearButtonClickedListener{
		void onClearButtonClicked();
	}

	/**
	 * Interface for controlling the visibility of other components according to the state of the clear button
	 */
	public interface OnClearButtonVisibilityChangedListener{
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Listener for confirmed edit text
	 */
	public interface OnConfirmListener{
		void onConfirmed(String newText);
	}

	private final Context context; 
	private AttributeSet attributeSet;
	private MonitoringEditText editText;
	private ImageButton clearButton;
	private TextView.OnEditorActionListener onEditorActionListener = null;
	private OnClearButtonClickedListener onClearButtonClickedListener = null;
	private OnClearButtonVisibilityChangedListener onClearButtonVisibilityChangedListener = null;
	private OnConfirmListener onConfirmListener = null;

	/**
	 * Internal handlers for some key events on the edit text. These fire the corresponding hooks of the custom handlers set from outside
	 */
	private final OnClearButtonClickedListener internalOnClearButtonListener = () -> {
		if ( onClearButtonClickedListener != null ) onClearButtonClickedListener.onClearButtonClicked();
		if ( onConfirmListener != null ) onConfirmListener.onConfirmed( getTextString() );
	};
	/**
	 * When no outside listener is set the action counts as handled (true); the confirm listener
	 * fires on every editor action, whatever the outside listener returned.
	 */
	private final TextView.OnEditorActionListener internalOnEditorActionListener = (view, actionId, event) -> {
		boolean newEvent;
		if ( onEditorActionListener != null ) newEvent = onEditorActionListener.onEditorAction( view, actionId, event );
		else newEvent = true;
		if ( onConfirmListener != null ) onConfirmListener.onConfirmed( getTextString() );
		return newEvent;
	};

	public ClearableEditText(final Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ClearableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attributeSet = attrs;
		init();
	}

	public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.attributeSet = attrs;
		init();
	}

	/**
	 * Helper to initialise main components and sets up handlers
	 */
	private void init(){
		final View baseLayout=inflate(context, R.layout.clearable_edittext, this);
		editText = baseLayout.findViewById(R.id.clearable_edittext_txt);
		clearButton = baseLayout.findViewById(R.id.clearable_edittext_clear);

		// Runs before any text is set, so the button starts out hidden; the visibility listener is
		// still null here and is not notified of this first state.
		showOrHideClearButton();
		if (attributeSet != null) {
			// The attribute is checked for presence first so that IME_NULL is never applied to a
			// field whose layout did not set imeOptions at all.
			if (attributeSet.getAttributeValue(Data.Namespaces.Android, "imeOptions") != null) editText.setImeOptions(attributeSet.getAttributeIntValue(Data.Namespaces.Android, "imeOptions", EditorInfo.IME_NULL));
			if (attributeSet.getAttributeValue(Data.Namespaces.Android, "hint") != null) {
				final int hintId = attributeSet.getAttributeResourceValue(Data.Namespaces.Android, "hint", 0);
				if (hintId != 0) editText.setHint(hintId);
				else editText.setHint(attributeSet.getAttributeValue(Data.Namespaces.Android, "hint"));
			}
		}

		//Initialize child view events
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The text is cleared before the listeners run so they observe the new empty
				// state; showOrHideClearButton is called again here even though the text watcher
				// usually has already hidden the button.
				editText.setText("");
				showOrHideClearButton();
				internalOnClearButtonListener.onClearButtonClicked();
				// The keyboard is reopened so the user can type again straight after clearing.
				oT.Device.showKeyboard( context, editText );
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showOrHideClearButton();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				
			}

			@Override
			public void afterTextChanged(final Editable s) {
				
			}
		});
		// The internal listener is installed once; setOnEditorActionListener only swaps the
		// outside listener it forwards to, so confirmation keeps working.
		editText.setOnEditorActionListener(internalOnEditorActionListener);
	}

	/**
	 * Attach a event handler to the "OnEditorAction" editorListener from the underlying edit text 
	 * @param editorListener The "OnEditorAction" editorListener
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener editorListener){
		onEditorActionListener = editorListener;
	}

	/**
	 * Attach a handler for the clear button click
	 * @param listener The handler
	 */
	public void setOnClearButtonClickedListener(final OnClearButtonClickedListener listener){
		onClearButtonClickedListener = listener;
	}

	/**
	 * Attach a handler which will be called when the clear button needs to change its visibility
	 * @param listener The handler
	 */
	public void setOnClearButtonVisibilityChangedListener(final OnClearButtonVisibilityChangedListener listener){
		onClearButtonVisibilityChangedListener = listener;
	}

	/**
	 * Attach a listener which is called when the text of the underlying edit text is confirmed
	 * @param listener The listener to be called with the confirmed text
	 */
	public void setOnConfirmListener(final OnConfirmListener listener){
		onConfirmListener = listener;
	}
	@Override
	public void setOnTextChangedListener(final OnTextChangedListener listener, final long delay) {
		editText.setOnTextChangedListener(listener, delay);
	}

	@Override
	public void setOnTextChangedListener(final OnTextChangedListener listener) {
		editText.setOnTextChangedListener(listener);
	}

	@Override
	public void setOnCopyPasteCutListener(final OnCopyPasteCutListener listener) {
		editText.setOnCopyPasteCutListener(listener);
	}

	@Override
	public OnTextChangedListener getOnTextChangedListener() {
		return editText.getOnTextChangedListener();
	}

	@Override
	public OnCopyPasteCutListener getOnCopyPasteCutListener() {
		return editText.getOnCopyPasteCutListener();
	}

	@Override
	public String getTextString() {
		return editText.getTextString();
	}
	
	public MonitoringEditText getEditText(){
		return editText;
	}
	
	public Editable getText(){
		return editText.getText();
	}

	public void setText(final CharSequence charSequence){ editText.setText(charSequence);}

	public void setHint(final int id){ editText.setHint(id);}
	
	/**
	 * Helper to determine if the clear button should be visible or not depending on the contents of the edit text
	 */
	private void showOrHideClearButton() {
		final int newVisibility;
		// Null or empty text hides the button with GONE, so it takes no space in the layout while
		// the field is empty.
		if (editText.getText() == null || editText.getText().toString().isEmpty()) newVisibility = View.GONE;
		else newVisibility = View.VISIBLE;
		// Returning early when nothing changed keeps the visibility listener from firing on every
		// keystroke; it only hears real transitions.
		if ( clearButton.getVisibility() == newVisibility ) return;
		clearButton.setVisibility(newVisibility);
		if (onClearButtonVisibilityChangedListener != null) onClearButtonVisibilityChangedListener.onVisibilityChanged( newVisibility == View.VISIBLE );
	}
}
