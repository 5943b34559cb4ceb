/*
 * A selector shown as a button that displays one entry from parallel icon, text, abbreviation and
 * integer value arrays read from layout attributes, and opens a PopupMenu of the choices when
 * tapped. Each constructor sets defaults and calls init, which inflates the layout, loads and
 * scales the arrays, applies styling and selects entry 0. setSelectedIndex redraws the collapsed
 * button and notifies the listener, and setSelectedValue, popup clicks and disallowValue all go
 * through it. Prohibited values are hidden from the popup and the selection is moved off them.
 * updateDropDownArrow owns the right-hand drawable and the text colour, while setSelectedIndex
 * owns the left one.
 */
package co.melvetro.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Looks like a nice select (combo-box) view 
public class FancyComboBox extends FrameLayout {

    // Listener for required action 
    public interface OnValueSelectedListener {
        void onValueSelected(int value);
    }


    /**
     * Values for setBackgroundLuminance; LIGHT picks dark text and arrow colours, and any other
     * value picks the white-on-dark colours.
     */
    public static final int BACKGROUND_LUMINANCE_DARK = 0;
    public static final int BACKGROUND_LUMINANCE_LIGHT = 1;

    /**
     * Codes for what the collapsed button shows; they are compared with integers read from the
     * collapsedStyle attribute, so they must match the values the layout uses.
     */
    private final int COLLAPSED_STYLE_ICON=0;
    private final int COLLAPSED_STYLE_ABBREVIATION=1;
    private final int COLLAPSED_STYLE_TEXT=2;
    private final int COLLAPSED_STYLE_ICON_ABBREVIATION=3;
    private final int COLLAPSED_STYLE_ICON_TEXT=4;

    private final int COLLAPSED_TEXT_ALIGNMENT_LEFT=0;
    private final int COLLAPSED_TEXT_ALIGNMENT_CENTER=1;
    private final int COLLAPSED_TEXT_ALIGNMENT_RIGHT=2;

    private final int COLLAPSED_WIDTH_SQUARE=0;
    private final int COLLAPSED_WIDTH_WRAPCONTENT=1;

    /**
     * Popup formats; AUTO shows icons when popup icons were loaded and otherwise prefixes
     * abbreviations.
     */
    private final int POPUP_STYLE_AUTO=0;
    private final int POPUP_STYLE_TEXT=1;
    private final int POPUP_STYLE_ABBEVIATION_TEXT=2;
    private final int POPUP_STYLE_ICON_TEXT=3;

    /**
     * Stays -1 until the first setSelectedIndex, so that first call always differs and takes
     * effect.
     */
    private int selectedIndex;

    /**
     * Parallel lists indexed by entry position; entriesText decides how many popup items exist,
     * and the other lists are read with the same index, so they need an element for every index
     * that gets used.
     */
    private final List<Drawable> entriesIcon;
    private final List<Drawable> entriesIconPopup;
    private final IntegerList entriesValue;
    private List<String> entriesText;
    private List<String> entriesAbbreviation;
    /**
     * setSelectedValue moves the selection off any value held here.
     */
    private final IntegerList prohibitedValues; // Values that can not be proposed ATM

    private int collapsedStyle;
    private int collapsedTextAlignment;
    private int collapsedWidth;
    private int popupStyle;
    private int backgroundLuminance; // Indicates in which kind of background color the combo is shown to adjust text color accordingly

    private OnValueSelectedListener onValueSelectedListener=null;

    private Context context;
    private View rootView;
    private Button btn;

    /**
     * Every constructor seeds the same defaults before init, so attributes missing from the layout
     * fall back to them.
     */
    public FancyComboBox(Context context) {
        super(context);
        selectedIndex=-1;
        entriesIcon=new ArrayList<>();
        entriesIconPopup=new ArrayList<>();
        entriesValue=new IntegerList();
        entriesText=new ArrayList<>();
        entriesAbbreviation =new ArrayList<>();
        prohibitedValues=new IntegerList();

        collapsedStyle=COLLAPSED_STYLE_TEXT;
        collapsedTextAlignment=COLLAPSED_TEXT_ALIGNMENT_CENTER;
        collapsedWidth=COLLAPSED_WIDTH_WRAPCONTENT;
        popupStyle=POPUP_STYLE_AUTO;
        backgroundLuminance=BACKGROUND_LUMINANCE_DARK;

        init(context,null);
    }

    public FancyComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedIndex=-1;
        entriesIcon=new ArrayList<>();
        entriesIconPopup=new ArrayList<>();
        entriesValue=new IntegerList();
        entriesText=new ArrayList<>();
        entriesAbbreviation =new ArrayList<>();
        prohibitedValues=new IntegerList();

        collapsedStyle=COLLAPSED_STYLE_TEXT;
        collapsedTextAlignment=COLLAPSED_TEXT_ALIGNMENT_CENTER;
        collapsedWidth=COLLAPSED_WIDTH_WRAPCONTENT;
        popupStyle=POPUP_STYLE_AUTO;
        backgroundLuminance=BACKGROUND_LUMINANCE_DARK;

        init(context,attrs);
    }

    public FancyComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedIndex=-1;
        entriesIcon=new ArrayList<>();
        entriesIconPopup=new ArrayList<>();
        entriesValue=new IntegerList();
        entriesText=new ArrayList<>();
        entriesAbbreviation =new ArrayList<>();
        prohibitedValues=new IntegerList();

        collapsedStyle=COLLAPSED_STYLE_TEXT;
        collapsedTextAlignment=COLLAPSED_TEXT_ALIGNMENT_CENTER;
        collapsedWidth=COLLAPSED_WIDTH_WRAPCONTENT;
        popupStyle=POPUP_STYLE_AUTO;
        backgroundLuminance=BACKGROUND_LUMINANCE_DARK;

        init(context,attrs);
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener){
        onValueSelectedListener=listener;
    }

    /**
     * Recolours text and arrow at once; the value also picks the expanded background of the next
     * popup.
     */
    public void setBackgroundLuminance(int bgLum) {
        backgroundLuminance = bgLum;
        updateDropDownArrow();
    }

    /**
     * Mirrors the state onto the inner button and removes or restores the arrow, so a disabled
     * combo shows no dropdown hint.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btn.setEnabled(enabled);
        updateDropDownArrow();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Maps the current index to its value, so entriesValue needs an element at selectedIndex.
     */
    public int getSelectedValue(){
        return entriesValue.get(selectedIndex);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context=context;

        // With a root given and attached, the inflater returns that root, so rootView is this view
        // and background changes on it recolour the whole combo.
        rootView = inflate(context, R.layout.fancycombo, this);
        btn = rootView.findViewById(R.id.fancycombo_imgButton);

        // Apply styleable attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FancyComboBox, 0, 0);
        // In the layout editor only one placeholder text is used while entriesIcon and
        // entriesValue stay empty, which is why the style is forced to text; no listener exists
        // yet, so no value is read.
        if(isInEditMode()) {
            // Must not show error for visual editor, when attributes are not well set yet
            entriesText.add("FCB Entry");
            entriesAbbreviation.add("X");
            collapsedStyle=COLLAPSED_STYLE_TEXT;
            setSelectedIndex(0);
            updateDropDownArrow();
            return;
        }
        try {
            boolean isNeedingTheme=false;

            // Color.WHITE packs to the int -1, so when the attribute is absent or white the checks
            // below skip tinting and icons keep their own colours.
            int iconColor= a.getColor(R.styleable.FancyComboBox_iconTint, Color.WHITE);

            // ---------Icons---------------------------------------
            // Get icons on which drawable must be applied
            int entriesIconID = a.getResourceId(R.styleable.FancyComboBox_entriesIcon, 0);
            if (entriesIconID != 0) {
                // Collapsed icons get a fixed 24dp height and a width that keeps the bitmap's
                // aspect ratio.
                int ICONSIZEDP=24;
                TypedArray ta = context.getResources().obtainTypedArray(entriesIconID);

                // Change icon dimensions as required
                int themeID= a.getResourceId(R.styleable.FancyComboBox_iconTheme,-1);
                // -1 means no iconTheme attribute, so drawables resolve against the context theme.
                Resources.Theme iconTheme= themeID==-1 ? context.getTheme() : oT.getTheme(context,themeID);

                for (int idx = 0; idx < ta.length(); idx++) {
                    Bitmap bmp= oT.Graphics.getDrawableAsBitmap(context,ta.getResourceId(idx, 0), iconTheme);
                    // For example, a 96x48 bitmap gives round(24*2)=48dp wide by 24dp high, both
                    // converted to pixels.
                    int W = oT.Graphics.cDP2PX(context, Math.round(ICONSIZEDP * ((float) bmp.getWidth() / (float) bmp.getHeight())));
                    int H = oT.Graphics.cDP2PX(context, ICONSIZEDP);
                    bmp=oT.Graphics.scaleBitmap(context,bmp ,W,H);
                    Drawable drawable= new BitmapDrawable(context.getResources(), bmp);
                    drawable.setBounds(0, 0, W, H);
                    if (iconColor != -1) {
                        drawable.setTint(iconColor);
                    }
                    entriesIcon.add(drawable);
                    // One non-square icon is enough to stop the popup below from reusing these
                    // icons.
                    if(W!=H) {isNeedingTheme=true;} // W==H assures already perfect square
                }
                ta.recycle();
            }
            int entriesIconPopupID = a.getResourceId(R.styleable.FancyComboBox_entriesIconPopup, 0);
            // Square icons can be reused in popup when no dedicated popup icons are given
            if(entriesIconPopupID==0 && !isNeedingTheme){ entriesIconPopupID=entriesIconID; }
            // Popup icons are scaled square at 24dp and get pixel bounds of that size whatever
            // their source proportions.
            if(entriesIconPopupID!=0){
                int popupIconSizeDp=24;
                TypedArray ta = context.getResources().obtainTypedArray(entriesIconPopupID);
                // Change icon dimensions as required
                int popupthemeID= a.getResourceId(R.styleable.FancyComboBox_iconPopupTheme,-1);
                Resources.Theme iconPopupTheme= popupthemeID==-1 ? context.getTheme() : oT.getTheme(context,popupthemeID);

                for (int idx = 0; idx < ta.length(); idx++) {
                    Bitmap bmp= oT.Graphics.scaleBitmap(context,ta.getResourceId(idx, 0) ,popupIconSizeDp ,popupIconSizeDp, iconPopupTheme);
                    Drawable drawable= new BitmapDrawable(context.getResources(), bmp);
                    drawable.setBounds(0, 0, oT.Graphics.cDP2PX(context, popupIconSizeDp),oT.Graphics.cDP2PX(context,popupIconSizeDp) );
                    // Tint is applied only when the collapsed icon array is reused, so dedicated
                    // popup icons keep their colours.
                    if (iconColor != -1 && entriesIconPopupID==entriesIconID) {
                        drawable.setTint(iconColor);
                    }
                    entriesIconPopup.add(drawable);
                }
                ta.recycle();
            }

            // -----------Values---------------------------------------
            int entriesValueID = a.getResourceId(R.styleable.FancyComboBox_entriesValue, 0);
            if (entriesValueID != 0) {
                // Values are added in array order; element i pairs with text i and icon i.
                for(int entryValue : context.getResources().getIntArray(entriesValueID)){
                    entriesValue.add(entryValue);
                }
            }

            // -----------Texts---------------------------------------

            int entriesTextID = a.getResourceId(R.styleable.FancyComboBox_entriesText, 0);
            // The text array is mandatory; the exception leaves init after the finally block
            // recycles the attributes.
            if(entriesTextID==0){ throw new UnsupportedOperationException("Fancy Combobox requires text to be displayed in popup.");}
            // Arrays.asList gives a fixed-size list backed by the resource array, replacing the
            // empty list from the constructor.
            entriesText = Arrays.asList(context.getResources().getStringArray(entriesTextID));

            // -----------Abbreviations---------------------------------------
            int entriesAbbreviationID = a.getResourceId(R.styleable.FancyComboBox_entriesAbbreviation, 0);
            // Without this attribute the list stays empty, which the popup checks before adding
            // abbreviation prefixes.
            if (entriesAbbreviationID != 0) { entriesAbbreviation = Arrays.asList(context.getResources().getStringArray(entriesAbbreviationID)); }

            // ------------Styles---------------------------------

            // Style
            collapsedStyle=a.getInteger(R.styleable.FancyComboBox_collapsedStyle, collapsedStyle);
            collapsedTextAlignment=a.getInteger(R.styleable.FancyComboBox_collapsedTextAlignment,collapsedTextAlignment);
            // Read after collapsedStyle because its default depends on it: icon-only buttons
            // default to square, every other style to wrap content.
            collapsedWidth=a.getInteger(R.styleable.FancyComboBox_collapsedWidth, collapsedStyle==COLLAPSED_STYLE_ICON? COLLAPSED_WIDTH_SQUARE: COLLAPSED_WIDTH_WRAPCONTENT);
            if (collapsedWidth == COLLAPSED_WIDTH_SQUARE) {
                ViewGroup.LayoutParams lp=btn.getLayoutParams();
                // Copies the layout height into the width, so a fixed height makes the button
                // square.
                lp.width=lp.height;
                btn.setLayoutParams(lp);
            }

            // Apply text alignment in collapsed mode
            if(collapsedStyle!=COLLAPSED_STYLE_ICON) { // This parameter is useless if no text is present in collapsed mode
                // LEFT and RIGHT map directly; any other value, CENTER included, falls back to
                // horizontal centring.
                int alignment = collapsedTextAlignment == COLLAPSED_TEXT_ALIGNMENT_LEFT ? Gravity.LEFT : collapsedTextAlignment == COLLAPSED_TEXT_ALIGNMENT_RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
                btn.setGravity(alignment | Gravity.CENTER_VERTICAL);
            }

            int textAppearanceStyleID = a.getResourceId(R.styleable.FancyComboBox_collapsedTextAppearance, 0); // Style resource affecting the text appearance
            // 0 means the attribute was not given.
            if(textAppearanceStyleID>0) {
                btn.setTextAppearance(textAppearanceStyleID);
            }
            // getDimension already returns pixels, hence the PX unit despite the variable name;
            // the -1 default keeps the layout's text size.
            float collapsedTextSizeDp = a.getDimension(R.styleable.FancyComboBox_collapsedTextSize, -1);
            if(collapsedTextSizeDp>0){ btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, collapsedTextSizeDp); }
            boolean allCaps=a.getBoolean(R.styleable.FancyComboBox_collapsedAllCaps,true); btn.setAllCaps(allCaps);

            // Popup: Will be formatted at popup creation time
            popupStyle=a.getInteger(R.styleable.FancyComboBox_popupStyle, popupStyle);

            backgroundLuminance=a.getInteger(R.styleable.FancyComboBox_backgroundLuminance, backgroundLuminance);

            // Called once every colour-related attribute is known, so arrow and text colour match
            // the final luminance and enabled state.
            updateDropDownArrow();

        } finally {
            //recycle attributes
            a.recycle();
        }

        // Runs after the lists are filled; as selectedIndex is still -1 this always renders entry
        // 0, and no listener is set during construction, so no callback fires.
        setSelectedIndex(0);

        // Clicking the button shows the popup
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { showPopup();  }
        });

        // Start with a transparent background
        rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));
    }

    /**
     * Redraws the collapsed button for entry idx and then notifies the listener with its value;
     * passing the current index again does nothing at all.
     */
    public void setSelectedIndex(int idx){
        if(selectedIndex!=idx) {
            // Replace the icon
            boolean hasIcon=false;
            if(collapsedStyle==COLLAPSED_STYLE_ICON || collapsedStyle==COLLAPSED_STYLE_ICON_ABBREVIATION || collapsedStyle==COLLAPSED_STYLE_ICON_TEXT) {
                // Slot 2 holds the dropdown arrow from updateDropDownArrow, so it is passed back
                // unchanged while only the left icon is swapped.
                btn.setCompoundDrawables(entriesIcon.get(idx), null, btn.getCompoundDrawables()[2], null);
                hasIcon=true;
            }else{ btn.setCompoundDrawables(null, null, btn.getCompoundDrawables()[2], null); }

            // Replace the Text
            String collapsedText="";
            switch ( collapsedStyle){
                case COLLAPSED_STYLE_ICON: collapsedText=""; break;
                case COLLAPSED_STYLE_ABBREVIATION: collapsedText = entriesAbbreviation.get(idx); break;
                case COLLAPSED_STYLE_TEXT: collapsedText = entriesText.get(idx); break;
                case COLLAPSED_STYLE_ICON_ABBREVIATION: collapsedText = entriesAbbreviation.get(idx); break;
                case COLLAPSED_STYLE_ICON_TEXT: collapsedText = entriesText.get(idx); break;
            }
            // Icon plus text gets two spaces on each side to keep clear of the drawables, e.g.
            // "AB" becomes "  AB  "; icon-only keeps the empty string.
            collapsedText=hasIcon && !collapsedText.isEmpty() ? "  " + collapsedText + "  " : collapsedText;
            btn.setText(collapsedText);
            btn.invalidate(); // Text size may have changed, and it will not resize dynamically

            // The index is stored before the callback, so a listener calling getSelectedValue sees
            // the new value.
            selectedIndex=idx;
            if(onValueSelectedListener !=null){
                onValueSelectedListener.onValueSelected(entriesValue.get(idx));
            }
        }
    }

    public void setSelectedValue(int val){
        // An allowed val selects the first entry holding it, and an unknown val changes nothing. A
        // prohibited val selects the first allowed entry instead, or index 0 when all are
        // prohibited. Example: values [10,20,30] with 10 prohibited, setSelectedValue(10) selects
        // index 1, value 20.
        boolean hadProhibitedValueSet=prohibitedValues.contains(val);

        // A prohibited val passes even when already selected, which is how disallowValue moves the
        // selection off a value it just hid.
        if(getSelectedValue()!=val || hadProhibitedValueSet){
            if(!hadProhibitedValueSet){
                for(int i=0; i<entriesValue.size() ; i++) {
                    if(entriesValue.get(i)==val) {
                        if(getSelectedIndex()!=i) {
                            setSelectedIndex(i);
                        }
                        break;
                    }
                }
            }else{
                // Anyway a value is expected, put 1st allowed one
                for(int i=0; i<entriesValue.size() ; i++) {
                    if(prohibitedValues.contains(entriesValue.get(i))) {continue;}
                    setSelectedIndex(i);
                    return;
                }
                setSelectedIndex(0);
            }
        }
    }

    // Will mask a value from the list
    public void disallowValue(int val){
        // Duplicates are not added; re-applying the current value then moves the selection if that
        // value just became prohibited.
        if(!prohibitedValues.contains(val)){ prohibitedValues.add(val); }
        setSelectedValue(getSelectedValue()); // Regenerate as required
        // Counts the allowed entries; with one or none left the combo is disabled, as there is
        // nothing to choose between.
        if(entriesValue.stream().filter(integer -> !prohibitedValues.contains(integer)).count()>1){ }
        else{ setEnabled(false); }
    }

    // Will show a formerly masked value from the list
    public void allowValue(int val){
       prohibitedValues.removeValue(val);
        // Re-enables only once at least two values are allowed; the current selection is left as
        // it is.
        if(entriesValue.stream().filter(integer -> !prohibitedValues.contains(integer)).count()>1){ setEnabled(true); }
    }

    /**
     * Sets the text colour from luminance, then puts a tinted arrow in the right slot when enabled
     * or clears it when disabled, keeping the left icon slot in both cases.
     */
    private void updateDropDownArrow(){

        // Set the text color
        btn.setTextColor(oT.getColor(context, backgroundLuminance==BACKGROUND_LUMINANCE_LIGHT? co.melvetro.ot.R.color.TextColorBlack: co.melvetro.ot.R.color.TextColorWhiteOnDark));

        if(isEnabled()){
            // Set the enabled dropdown arrow
            Drawable drawableDropDown = oT.getDrawable(context, R.drawable.ic_arrow_drop_down_18dp);
            drawableDropDown.setTint(oT.getColor(context, backgroundLuminance==BACKGROUND_LUMINANCE_LIGHT? co.melvetro.ot.R.color.TextColorDarkGray: co.melvetro.ot.R.color.TextColorWhiteOnDark));
            btn.setCompoundDrawables(btn.getCompoundDrawables()[0], null, drawableDropDown, null);
        }
        else{
            // Keep and show only the 1st drawable
            btn.setCompoundDrawables(btn.getCompoundDrawables()[0], null, null, null);
        }

    }

    // Popup display Method
    private void showPopup()
    {
        // Change background color, for better popup visibility
        rootView.setBackgroundColor(oT.getColor(context, backgroundLuminance==BACKGROUND_LUMINANCE_LIGHT? R.color.combobox_expanded_light_background: R.color.combobox_expanded_dark_background));

        // Wrap PopupMenu in a ContextThemeWrapper defining the popup menu style
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, co.melvetro.ot.R.style.ToolBar_PopupTheme);

        boolean showIcon=false;

        PopupMenu popup = new PopupMenu(wrapper, btn);
        // Icons appear only when popup icons were loaded and the style is ICON_TEXT or AUTO.
        if(!entriesIconPopup.isEmpty() && (popupStyle==POPUP_STYLE_ICON_TEXT || popupStyle==POPUP_STYLE_AUTO)){showIcon=true;}
        for(int idx=0; idx<entriesText.size();idx++) {
            // Ignore unavailable values
            if(prohibitedValues.contains(entriesValue.get(idx))){continue;}

            // Set text to display
            String txt=entriesText.get(idx);

            // Show abb with space as required: entries abbreviation must not be empty for the feature to work
            if(!entriesAbbreviation.isEmpty() && (popupStyle==POPUP_STYLE_ABBEVIATION_TEXT || (popupStyle==POPUP_STYLE_AUTO && entriesIconPopup.isEmpty())) ) {
                // Abbreviations prefix the text when the style asks for them, or in AUTO mode
                // without popup icons, e.g. "X" and "Entry" give "X\t\t\tEntry".
                txt= entriesAbbreviation.get(idx) + "\t\t\t" + txt;
            }

            // Id and order are the entry's index in the full lists, so skipped prohibited entries
            // leave gaps but ids still point at the right entry for the click handler.
            MenuItem item=popup.getMenu().add(Menu.NONE, idx, idx, txt);

            // Set item icon if need be
            if(showIcon) { item.setIcon(entriesIconPopup.get(idx)); }
        }

        // Hack to enforce icons display in popup
        if(showIcon) {
            // From API 29 setForceShowIcon is public; older releases reach the private mPopup
            // helper by reflection, and any failure is swallowed so the popup shows without icons.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
            else {
                try {
                    final Field popup2 = PopupMenu.class.getDeclaredField("mPopup");
                    popup2.setAccessible(true);
                    Object menuPopupHelper = popup2.get(popup);
                    if (menuPopupHelper != null) {
                        Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                    }
                } catch (Exception ignored) {}
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The item id is the entry index set when the menu was built.
                setSelectedIndex(item.getItemId());

                // Restore the background color
                rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));

                return true;
            }
        });
        // Also runs when the popup closes without a choice, so the expanded colour does not stay
        // after an outside tap.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Restore the background color
                rootView.setBackgroundColor(oT.getColor(context, android.R.color.transparent));
            }
        });

        // Showing may fail, ignore it
        try { popup.show(); } catch (Exception e) {   }
    }
}
