/*
 * A single-line text field, built from a FieldDef rule, that shows whether its content passes that
 * rule. The constructor sets the hint to the rule's name, gives the field a white background,
 * keeps the emoji filter plus a length limit, and shows a check or error icon. A text watcher
 * re-evaluates the text after every edit and updates the valid flag and the right-hand icon.
 * setError is overridden to show only the icon, never a message. Fields that have list items
 * report that they are not text editors.
 */
package com.aldezo.main.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import com.aldezo.main.alert.FieldDef;
import com.aldezo.main.alert.ListItem;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ValidatedEditText extends TypefaceEditText {
    private int order;
    /**
     * When set, marks the field as a picker rather than typed text; see hasListItems and
     * onCheckIsTextEditor.
     */
    private ArrayList<ListItem> listItems;
    private FieldDef rule;

    private Drawable checkIcon;
    private Drawable errorIcon;

    /**
     * Read through isValid; for the checked types, the watcher updates it together with the icon.
     */
    private boolean valid;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ValidatedEditText(Context context, final FieldDef rule) {
        // Goes through the two-argument constructor, which installs the emoji filter that is kept
        // below.
        super(context, null);

        this.rule = rule;
        // A required field starts invalid, as its error icon shows, until the text watcher passes it.
        this.valid = rule.getRequired() != 1;

        int dimension = getResources().getDimensionPixelSize(R.dimen.re_input_margin);
        setPadding(
                dimension, dimension, dimension, dimension);

        setHint(rule.getName());
        setSingleLine(true);

        // The rule is also stored as the view's tag, so code that holds only the View can get it
        // back.
        setTag(rule);

        // Eight zero radii give square corners; the shape only serves to paint a white background.
        float[] radius = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
        RoundRectShape shape = new RoundRectShape(radius, null, null);

        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(Color.WHITE);
        // setBackground exists from API 16 onward, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }

        // Caps the text at the rule's validation length; with a length of 10, an 11th typed char
        // is dropped.
        InputFilter fieldLengthFilter =
                new InputFilter.LengthFilter(rule.getValidationLength());

        // Keeps the emoji filter from TypefaceEditText, the only filter set so far, and adds the
        // length limit.
        setFilters(new InputFilter[] { getFilters()[0], fieldLengthFilter });

        errorIcon = getResources().getDrawable(R.drawable.ic_error_18dp);
        checkIcon = getResources().getDrawable(R.drawable.ic_check_18dp);

        // setCompoundDrawables draws only with bounds already set, so each icon is given its
        // intrinsic size here.
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
        checkIcon.setBounds(new Rect(0, 0, checkIcon.getIntrinsicWidth(), checkIcon.getIntrinsicHeight()));

        errorIcon.setColorFilter(getResources().getColor(R.color.re_color_profile_field_error_icon_color), PorterDuff.Mode.SRC_ATOP);

        // The value is in pixels.
        setCompoundDrawablePadding(20);

        if(rule.getRequired() == 1) {
            setError("", errorIcon);
        }

        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Required field should not be empty
                if (rule.getRequired() == 1) {
                    if(editable.toString().length() > 0) {
                        // STRING, INTEGER and DATE pass as soon as any text is present, without
                        // checking the content; types not listed leave the flag and icon
                        // unchanged.
                        switch(rule.getType()) {
                            case STRING:
                                setError("", checkIcon);
                                valid = true;
                                break;
                            case INTEGER:
                                valid = true;
                                setError("", checkIcon);
                                break;
                            case DATE:
                                setError("", checkIcon);
                                valid = true;
                                break;
                            case DATE_OF_BIRTH:
                                // Expects year, month and day joined by '-'. Text that is not
                                // such a date yet, like the first typed characters, is invalid.
                                int year, month, day;
                                try {
                                    String[] dateComponents = DateFormatter.toIsoDate(getText().toString()).split("-");

                                    year  = Integer.parseInt( dateComponents[0]) ;
                                    month = Integer.parseInt( dateComponents[1]) ;
                                    day   = Integer.parseInt( dateComponents[2]) ;
                                } catch (RuntimeException e) {
                                    valid = false;
                                    setError("", errorIcon);
                                    break;
                                }

                                Calendar now = Calendar.getInstance();

                                // dob starts as the current moment, and only day, month and year
                                // are replaced; MONTH is zero-based, hence month - 1, and a
                                // lenient Calendar rolls month 13 into the next year.
                                Calendar dob = Calendar.getInstance();
                                dob.set(Calendar.DAY_OF_MONTH, day);
                                dob.set(Calendar.MONTH,        month - 1);
                                dob.set(Calendar.YEAR,         year);

                                // dob is created after now and keeps its time of day, so today's
                                // date is not before now and fails, while yesterday passes.
                                if(dob.before(now)) {
                                    valid = true;
                                    setError("", checkIcon);
                                } else {
                                    valid = false;
                                    setError("", errorIcon);
                                }

                                break;
                            case EMAIL:
                                // Validity comes entirely from EmailValidator.isValidEmail.
                                if(EmailValidator.isValidEmail(editable.toString())) {
                                    valid = true;
                                    setError("", checkIcon);
                                } else {
                                    valid = false;
                                    setError("", errorIcon);
                                }

                                break;
                            default:
                                break;
                        }
                    } else if(rule.getRequired() == 1) {
                        valid = false;
                        setError("", errorIcon);
                    }
                } else {
                    // An optional field is always valid; the icon only reflects whether anything
                    // was typed, with no icon for empty text.
                    valid = true;
                    if (editable.toString().length() == 0) {
                        setError("", null);
                    }
                    else {
                        setError("", checkIcon);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    public ArrayList<ListItem> getListItems() {
        return listItems;
    }

    public int getOrder() {
        return order;
    }

    public FieldDef.FieldType getValidationType() {
        return rule.getType();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // A field with list items reports that it is not a text editor.
        return !hasListItems();
    }

    @Override
    public void setError(CharSequence txt, Drawable dr) {
        // The message is ignored; the drawable, or null to clear it, goes on the right and uses
        // the bounds set in the constructor.
        setCompoundDrawables(null, null, dr, null);
    }

    public void setListItems(ArrayList<ListItem> listItems) {
        this.listItems = listItems;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean hasListItems() {
        // An empty but non-null list still counts as having list items.
        return getListItems() != null;
    }
}
