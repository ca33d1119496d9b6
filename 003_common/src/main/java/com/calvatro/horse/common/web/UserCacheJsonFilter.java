/*
 * Fastjson property filter that omits properties named functionCodes or functionPahts, compared
 * case-insensitively, and keeps all others.
 */
package com.calvatro.horse.common.web;

import com.alibaba.fastjson.serializer.PropertyFilter;

class UserCacheJsonFilter implements PropertyFilter {
    @Override
    public boolean apply(Object object, String name, Object value) {
        return !name.equalsIgnoreCase("functionCodes") && !name.equalsIgnoreCase("functionPahts");
    }
}
