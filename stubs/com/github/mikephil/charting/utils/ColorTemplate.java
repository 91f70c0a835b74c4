// Stand-in for the charting library's colour palettes (com.github.mikephil.charting.utils.ColorTemplate).
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The palette values differ from the library's, so charts do not get its exact colours.
 */
public class ColorTemplate {

    /** Strong, saturated colours. */
    public static final int[] MATERIAL_COLORS = {
            0xFF009688, 0xFFFFC107, 0xFFFF5722, 0xFF3F51B5
    };

    /** Soft blue-green colours. */
    public static final int[] LIBERTY_COLORS = {
            0xFF3E6A7A, 0xFF5C7C8A, 0xFF7FA7B5, 0xFFA3C9C7, 0xFFC9E4D6
    };

    private ColorTemplate() {
    }

    public static List<Integer> createColors(int[] colors) {
        List<Integer> list = new ArrayList<>();
        for (int color : colors) {
            list.add(color);
        }
        return list;
    }
}
