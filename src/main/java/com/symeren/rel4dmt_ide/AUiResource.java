/*
 * Caches a resource built for a tracked value and tells callers whether it can be reused. Check
 * reports whether the cached state still matches a given value, and on a mismatch it only records
 * the new value, leaving the caller to build and set the resource.
 */
package com.symeren.rel4dmt_ide;

class AUiResource {
    // custom data
    Object UserResource;
    // value tracking
    Object HoldValue;

    // ===============================================================
    // change detection
    // ===============================================================
    boolean IsValid(Object RealValue) {
        // Equal non-null values match; a null value matches only when a resource exists, so with
        // nothing set Check(null) keeps reporting a change.
        return (HoldValue == null) ?
                ((RealValue == null) && (UserResource != null)) :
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
    void Map(Object Value, Object Resource) {
        HoldValue = Value;
        UserResource = Resource;
    }

    void Resource(Object Resource) {
        UserResource = Resource;
    }

    // ===============================================================
    // getters
    // ===============================================================
    Object Resource() {
        return UserResource;
    }
}
