package com.dalrivio.combineRGB;

/**
 * The composite formula set chosen last in the combine-RGB window (a name of
 * CompositeFormulaDialog.filterNames, and its index), which ComboSelectionListener hands to every
 * channel row.
 */
class CombineRGBState {

    static String selectedFormula;

    static int selectedFilterIndex;

    private CombineRGBState() {
    }
}
