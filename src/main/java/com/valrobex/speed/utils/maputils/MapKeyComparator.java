/*
 * Orders strings by String.compareTo, which compares UTF-16 code units case-sensitively.
 */
package com.valrobex.speed.utils.maputils;

import java.util.Comparator;

class MapKeyComparator implements Comparator<String>{
    @Override
    public int compare(String str1, String str2) {
        return str1.compareTo(str2);
    }
}
