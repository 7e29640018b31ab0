/*
 * Caches the text shown for a tracked value and tells callers whether the text can be reused.
 * Check reports whether the cached state still matches a given value, and on a mismatch it only
 * records the new value, leaving the caller to set new text with Text or Map.
 */
package com.symeren.rel4dmt_ide;

class AUiValue {
    // copied string
    String TextValue;
    // value tracking
    Object HoldValue;

    // default
    AUiValue() {
    }

    // initialized
    AUiValue(String InitialText) {
        TextValue = InitialText;
    }

    // ===============================================================
    // change detection
    // ===============================================================
    boolean IsValid(Object RealValue) {
        // Equal non-null values match; a null value matches only when some text exists, so until
        // text is set Check(null) keeps reporting a change.
        return (HoldValue == null) ?
                ((RealValue == null) && (TextValue != null)) :
                (RealValue != null && HoldValue.equals(RealValue));
    }

    boolean Check(Object RealValue) {
        if (IsValid(RealValue)) {
            return true;
        }
        // update state
        HoldValue = RealValue;
        // report changed
        return false;
    }

    // ===============================================================
    // changers
    // ===============================================================
    void Map(Object Value, String Text) {
        HoldValue = Value;
        TextValue = Text;
    }

    void Text(String Text, String TextForNull) {
        // Substitutes TextForNull for a null text through Utils.NonNullStr before storing.
        Text(Utils.NonNullStr(Text, TextForNull));
    }

    void Text(String Text) {
        TextValue = Text;
    }

    // ===============================================================
    // getters
    // ===============================================================
    String Text() {
        return TextValue;
    }
}
