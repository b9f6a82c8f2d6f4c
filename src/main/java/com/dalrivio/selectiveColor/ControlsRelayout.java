/*
 * Swaps the per-selection block of controls in the panel's grid when the combo box selection
 * changes, then queues a refresh. run reads the selected index. If it differs from currentIndex,
 * run removes the primary control and the slider and spinner of each group A to F for the old
 * index, along with the shared labels and footers. It then re-adds them for the new index at grid
 * rows 15 to 30. currentIndex then records the set on screen, so a run with an unchanged selection
 * leaves the layout alone.
 */
package com.dalrivio.selectiveColor;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.SwingUtilities;

class ControlsRelayout implements Runnable {
    final SelectiveColorPanel host;

    ControlsRelayout(SelectiveColorPanel host) {
        // Rejects a null host at construction, so run never has to check it.
        Objects.requireNonNull(host);
        this.host = host;
    }

    @Override
    public void run()
    {
        // Caches the combo box choice in the panel; it must be a valid index into primaryControls
        // and into every slider and spinner array, because it indexes all of them below.
        host.panel.selectedIndex = host.panel.comboBox.getSelectedIndex();

        // Only a changed choice rebuilds anything; selecting the shown entry again goes straight
        // to the refresh.
        if (host.panel.selectedIndex != host.panel.currentIndex)
        {
            // Removal uses currentIndex, the set actually in the panel; the shared labels and
            // footers come out too and are re-added below with fresh constraints after the new
            // primary control.
            host.panel.remove(host.panel.primaryControls[host.panel.currentIndex]);
            host.panel.remove(host.panel.headerLabel);
            host.panel.remove(host.panel.secondaryLabel);

            host.panel.remove(host.panel.thirdLabel);

            host.panel.remove(host.panel.sliderA[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerA[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerA);

            host.panel.remove(host.panel.sliderB[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerB[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerB);

            host.panel.remove(host.panel.sliderC[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerC[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerC);

            host.panel.remove(host.panel.sliderD[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerD[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerD);

            host.panel.remove(host.panel.sliderE[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerE[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerE);

            host.panel.remove(host.panel.sliderF[host.panel.currentIndex]);
            host.panel.remove(host.panel.spinnerF[host.panel.currentIndex]);
            host.panel.remove(host.panel.footerF);

            // Rows are fixed: the primary control goes at 15 and the three labels at 16 to 18,
            // then each group gets two rows, slider and spinner on one and its footer on the next.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 15;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(2, 0, 2, 0);
            // The primary control fills its cell both ways, with two pixels of inset above and
            // below.
            host.panel.add(host.panel.primaryControls[host.panel.selectedIndex], gbc);
            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 16;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.headerLabel, gbc);
            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 17;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.secondaryLabel, gbc);
            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 18;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.thirdLabel, gbc);
            gbc = null;


            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 19;
            gbc.gridwidth = 2;
            // Each slider spans columns 0 and 1 and its spinner sits alone at column 3, so column
            // 2 stays empty.
            host.panel.add(host.panel.sliderA[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 19;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerA[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 20;
            gbc.gridwidth = 4;
            // Footers span all four columns on the row just below their slider.
            host.panel.add(host.panel.footerA, gbc);
            gbc = null;

            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 21;
            gbc.gridwidth = 2;
            host.panel.add(host.panel.sliderB[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 21;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerB[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 22;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.footerB, gbc);
            gbc = null;

            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 23;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.BOTH;
            // Unlike the other sliders, C fills its two-column cell.
            host.panel.add(host.panel.sliderC[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 23;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerC[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 24;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.footerC, gbc);
            gbc = null;


            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 25;
            gbc.gridwidth = 2;
            // Group k, counting A as 0, takes row 19 + 2k; for D that is row 25, with its footer
            // at 26.
            host.panel.add(host.panel.sliderD[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 25;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerD[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 26;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.footerD, gbc);
            gbc = null;


            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 27;
            gbc.gridwidth = 2;
            host.panel.add(host.panel.sliderE[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 27;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerE[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 28;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.footerE, gbc);
            gbc = null;


            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 29;
            gbc.gridwidth = 2;
            host.panel.add(host.panel.sliderF[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 3;

            gbc.gridy = 29;
            gbc.gridwidth = 1;
            host.panel.add(host.panel.spinnerF[host.panel.selectedIndex], gbc);

            gbc = null;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;

            gbc.gridy = 30;
            gbc.gridwidth = 4;
            host.panel.add(host.panel.footerF, gbc);
            gbc = null;

            // Records the shown set only after every add, so the next change removes exactly these
            // components.
            host.panel.currentIndex = host.panel.selectedIndex;
        }

        // Queued on the Swing event thread on every run, whether or not the layout changed.
        SwingUtilities.invokeLater(new ControlsRefreshTask(this));

    } //end run
}
