/*
 * Handles a new choice in the filter combo. It records the formula and index in CombineRGBState
 * and writes the formula into every row, asking the controller to update each one. It then nudges
 * every existing channel slider so its change listeners run again, and finally clicks the process
 * button. Rows and the four slider arrays share the index j, so each slider array must be at least
 * as long as rows.
 */
package com.dalrivio.combineRGB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class ComboSelectionListener implements ActionListener {

    final ChannelController owner;

    ComboSelectionListener(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {

        // Both values are static state, read from the static filterCombo rather than from this
        // listener's owner.
        CombineRGBState.selectedFormula = (String) ChannelController.filterCombo.getItemAt(ChannelController.filterCombo.getSelectedIndex());
        CombineRGBState.selectedFilterIndex = ChannelController.filterCombo.getSelectedIndex();

        for (int j = 0; j < owner.rows.size(); j++) {

            final Object[] anObjectArray = (Object[]) owner.rows.get(j);

            // Element 3 is read before element 4 is overwritten, so updateRow receives the row's
            // formula alongside the new selection.
            final String formula = (String) anObjectArray[3];
            anObjectArray[4] = CombineRGBState.selectedFormula;
            owner.rows.set(j, anObjectArray);
            owner.updateRow(j, formula, CombineRGBState.selectedFormula);
        }

        // jog each slider by one step and back so its listeners fire again
        for (int j = 0; j < owner.rows.size(); j++) {

            if (owner.channelSliders1[j] != null) {

                // Values above 50 step down and then up, and the rest step up and then down. Each
                // slider ends on its starting value after two real changes: 80 goes to 79 and back
                // to 80, and 10 goes to 11 and back to 10.
                if (owner.channelSliders1[j].getValue() > 50) {

                    owner.channelSliders1[j].setValue(owner.channelSliders1[j].getValue() - 1);
                    owner.channelSliders1[j].setValue(owner.channelSliders1[j].getValue() + 1);
                } else {
                    owner.channelSliders1[j].setValue(owner.channelSliders1[j].getValue() + 1);
                    owner.channelSliders1[j].setValue(owner.channelSliders1[j].getValue() - 1);
                }
            }

            if (owner.channelSliders2[j] != null) {

                if (owner.channelSliders2[j].getValue() > 50) {

                    owner.channelSliders2[j].setValue(owner.channelSliders2[j].getValue() - 1);
                    owner.channelSliders2[j].setValue(owner.channelSliders2[j].getValue() + 1);
                } else {
                    owner.channelSliders2[j].setValue(owner.channelSliders2[j].getValue() + 1);
                    owner.channelSliders2[j].setValue(owner.channelSliders2[j].getValue() - 1);
                }
            }

            if (owner.channelSliders3[j] != null) {

                if (owner.channelSliders3[j].getValue() > 50) {

                    owner.channelSliders3[j].setValue(owner.channelSliders3[j].getValue() - 1);
                    owner.channelSliders3[j].setValue(owner.channelSliders3[j].getValue() + 1);
                } else {
                    owner.channelSliders3[j].setValue(owner.channelSliders3[j].getValue() + 1);
                    owner.channelSliders3[j].setValue(owner.channelSliders3[j].getValue() - 1);
                }
            }

            if (owner.channelSliders4[j] != null) {

                if (owner.channelSliders4[j].getValue() > 50) {

                    owner.channelSliders4[j].setValue(owner.channelSliders4[j].getValue() - 1);
                    owner.channelSliders4[j].setValue(owner.channelSliders4[j].getValue() + 1);
                } else {
                    owner.channelSliders4[j].setValue(owner.channelSliders4[j].getValue() + 1);
                    owner.channelSliders4[j].setValue(owner.channelSliders4[j].getValue() - 1);
                }
            }
        }

        // Runs the process action once, after every row and slider has taken the new formula.
        owner.processButton.doClick();
    }
}
