/*
 * Sorts strings in reverse natural order, so "b" comes before "a".
 */
package com.garvelia.kscat_a;

import java.util.Comparator;

class Descending implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        return o2.compareTo(o1);
    }

}
