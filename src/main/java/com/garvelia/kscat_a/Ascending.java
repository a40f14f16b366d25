/*
 * Orders strings by String.compareTo, that is, natural lexicographic order.
 */
package com.garvelia.kscat_a;

import java.util.Comparator;

class Ascending implements Comparator<String> {
    @Override
    public int compare(String arg0, String arg1) {
        return arg0.compareTo(arg1);
    }
}
