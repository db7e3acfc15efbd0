package com.rensatec.arch.qe.vbank.stub;

import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class RequestComparisionUtils {
    /**
     * Only these fields are compared for each request type. Any type not listed never compares
     * equal.
     */
    private static final Map<String, String[]> KEY_FIELDS = ImmutableMap.of(//
            "http", new String[]{"query", "body"}, //
            "ldap", new String[]{"filter", "scope", "baseObject"} //
    );
    private RequestComparisionUtils(){
        //Not instance this class
    }

    /**
     * A null or JSON null counts as equal to another null or to an empty array or object. Example:
     * null vs [] is true, {} vs null is true, null vs 5 is false.
     */
    private static boolean compareDeepObjects(Any o1, Any o2){
        if(isNull(o1) || isNull(o2)){
            return isNull(o1) ? isNull(o2) || isEmpty(o2) : isEmpty(o1);
        } else if (o1.valueType() == ValueType.ARRAY && o2.valueType() == ValueType.ARRAY) {
            return listEquals(o1.asList(),o2.asList());
        } else if (o1.valueType() == ValueType.OBJECT && o2.valueType() == ValueType.OBJECT) {
            return mapEquals(o1.asMap(), o2.asMap());
        } else {
            // Scalars and mixed kinds are compared by equals on the unwrapped objects.
            return o1.object().equals(o2.object());
        }
    }

    private static boolean isNull(Any o) {
        return Objects.isNull(o) || o.valueType() == ValueType.NULL;
    }

    private static boolean isEmpty(Any o){
        return o.valueType() == ValueType.ARRAY ?
                o.asList().isEmpty() : o.valueType() == ValueType.OBJECT ?
                o.asMap().isEmpty() : false;
    }

    /**
     * Lists are compared in order and must have the same size.
     */
    private static boolean listEquals(List<Any> l1, List<Any> l2) {
        if (l1.size() != l2.size()) {
            return false;
        } else {
            for (int i = 0; i < l1.size(); i++) {
                if (!compareDeepObjects(l1.get(i), l2.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean mapEquals(Map<String, Any> m1, Map<String, Any> m2) {
        // The key union means a key missing on one side matches only when the other side's value
        // is null or empty.
        final Set<String> keys = new HashSet<>();
        keys.addAll(m1.keySet());
        keys.addAll(m2.keySet());
        return keys.stream().allMatch(key -> compareDeepObjects(m1.get(key),m2.get(key)));
    }

    /**
     * True only when all key fields match and at least one of them is present on either side. The
     * requests are read as maps only for the listed types (an agent request's data is an array).
     */
    protected static boolean compareDeepRequests(String type, Any request, Any candidate) {
        boolean weHaveSomethingToCompare = false;

        if (KEY_FIELDS.containsKey(type)) {
            Map<String, Any> requestBody = request.asMap(), candidateBody = candidate.asMap();
            for (String key : KEY_FIELDS.get(type)) {
                Any item1 = requestBody.get(key);
                Any item2 = candidateBody.get(key);
                //We need to have something to return true.
                //If both items are null for every key, it is false
                weHaveSomethingToCompare = weHaveSomethingToCompare || item1 != null || item2 != null;
                if (!compareDeepObjects(item1, item2))
                    return false;
            }
            return weHaveSomethingToCompare;
        }
        return false;
    }


}
