/*
 * Keeps one AUiValue per string key and creates an empty one the first time a key is looked up, so
 * the map also grows on reads and every forwarding method below always reaches a live value.
 */
package com.symeren.rel4dmt_ide;

import java.util.HashMap;

//按key保存AUiValue 取不到时自动创建
class AUiValueMap extends HashMap<String, AUiValue> {
    AUiValue FromKey(String Key) {
        AUiValue uiValue = get(Key);
        if (uiValue == null) {
            uiValue = new AUiValue();
            // Stored before returning, so later calls with the same key get this same instance.
            put(Key, uiValue);
        }
        return uiValue;
    }

    boolean IsValid(String Key, Object RealValue) {
        return FromKey(Key).IsValid(RealValue);
    }

    boolean Check(String Key, Object RealValue) {
        return FromKey(Key).Check(RealValue);
    }

    void Map(String Key, Object Value, String Text) {
        FromKey(Key).Map(Value, Text);
    }

    void Text(String Key, String Text, String TextForNull) {
        FromKey(Key).Text(Text, TextForNull);
    }

    void Text(String Key, String Text) {
        FromKey(Key).Text(Text);
    }

    String Text(String Key) {
        return FromKey(Key).Text();
    }
}
