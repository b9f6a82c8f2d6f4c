package com.dalrivio.batchTools;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

/**
 * Parses, steps and clamps the four region fields in place. amount 1 to 4 steps that one field by
 * stride, forward adding. Fields not picked by amount follow mode: 1 and 2 move leftMargin and rightMargin
 * in opposite directions, 3 and 4 do the same for topMargin and bottomMargin.
 */
class ValueStepper implements Runnable {

    final PreviewDrawWorker worker;

    ValueStepper(PreviewDrawWorker worker) {
        this.worker = Objects.requireNonNull(worker);
    }

    @Override
    public void run() {

        // Parse each coordinate field, step it if requested and clamp it to the image bounds
        worker.leftText = worker.owner.leftField.getText().replaceAll("\\s", "");

        // A field that fails to parse is blanked and clears running, but the later fields are
        // still parsed and stepped. Whitespace is stripped first, so "1 024" parses as 1024.
        try {
            worker.leftMargin = Integer.parseInt(worker.leftText);
            if (worker.amount == 1) {
                if (worker.forward) {
                    worker.leftMargin = worker.leftMargin + worker.stride;
                } else {
                    worker.leftMargin = worker.leftMargin - worker.stride;
                }
            } else {
                // Opposite steps keep the width fixed: with stride 10, mode 1 gives leftMargin -10
                // and rightMargin +10, so imageWidth - rightMargin - leftMargin, the width
                // ViewRegionApplier derives, is unchanged.
                if (worker.mode == 1) {
                    worker.leftMargin = worker.leftMargin - worker.stride;
                } else if (worker.mode == 2) {
                    worker.leftMargin = worker.leftMargin + worker.stride;
                }
            }

            if (worker.leftMargin < 0) {
                worker.leftMargin = 0;
            }

            // A zero cellEndX leaves leftMargin with no upper bound; otherwise leftMargin may not
            // pass the stored cellEndX.
            if (MainWindow.cellEndX != 0) {
                if (worker.leftMargin > MainWindow.cellEndX) {
                    worker.leftMargin = MainWindow.cellEndX;
                }
            }

            worker.owner.leftField.setText(Integer.toString(worker.leftMargin));

        } catch (NumberFormatException nfe) {
            worker.owner.leftField.setText("");
            worker.running = false;
        }

        worker.rightText = worker.owner.rightField.getText().replaceAll("\\s", "");

        try {
            worker.rightMargin = Integer.parseInt(worker.rightText);

            if (worker.amount == 2) {
                if (worker.forward) {
                    worker.rightMargin = worker.rightMargin + worker.stride;
                } else {
                    worker.rightMargin = worker.rightMargin - worker.stride;
                }
            } else {
                if (worker.mode == 1) {
                    worker.rightMargin = worker.rightMargin + worker.stride;
                } else if (worker.mode == 2) {
                    worker.rightMargin = worker.rightMargin - worker.stride;
                }
            }

            if (worker.rightMargin < 0) {
                worker.rightMargin = 0;
            }

            // The bound uses the stored cellStartX, not the leftMargin computed above.
            if (worker.rightMargin > MainWindow.imageWidth - MainWindow.cellStartX) {
                worker.rightMargin = MainWindow.imageWidth - MainWindow.cellStartX;
            }

            worker.owner.rightField.setText(Integer.toString(worker.rightMargin));

        } catch (NumberFormatException nfe) {
            worker.owner.rightField.setText("");
            worker.running = false;
        }

        worker.topText = worker.owner.topField.getText().replaceAll("\\s", "");

        try {
            worker.topMargin = Integer.parseInt(worker.topText);
            if (worker.amount == 3) {
                if (worker.forward) {
                    worker.topMargin = worker.topMargin + worker.stride;
                } else {
                    worker.topMargin = worker.topMargin - worker.stride;
                }
            } else {
                if (worker.mode == 3) {
                    worker.topMargin = worker.topMargin - worker.stride;
                } else if (worker.mode == 4) {
                    worker.topMargin = worker.topMargin + worker.stride;
                }
            }

            if (worker.topMargin < 0) {
                worker.topMargin = 0;
            }

            // As for leftMargin, a zero cellEndY means no upper bound for topMargin.
            if (MainWindow.cellEndY != 0) {
                if (worker.topMargin > MainWindow.cellEndY) {
                    worker.topMargin = MainWindow.cellEndY;
                }
            }

            worker.owner.topField.setText(Integer.toString(worker.topMargin));

        } catch (NumberFormatException nfe) {
            worker.owner.topField.setText("");

            worker.running = false;
        }

        worker.bottomText = worker.owner.bottomField.getText().replaceAll("\\s", "");

        try {
            worker.bottomMargin = Integer.parseInt(worker.bottomText);

            if (worker.amount == 4) {
                if (worker.forward) {
                    worker.bottomMargin = worker.bottomMargin + worker.stride;
                } else {
                    worker.bottomMargin = worker.bottomMargin - worker.stride;
                }
            } else {
                // Mode 3 lowers topMargin and raises bottomMargin by stride, so imageHeight -
                // bottomMargin - topMargin, the height ViewRegionApplier derives, stays the same.
                if (worker.mode == 3) {
                    worker.bottomMargin = worker.bottomMargin + worker.stride;
                } else if (worker.mode == 4) {
                    worker.bottomMargin = worker.bottomMargin - worker.stride;
                }
            }

            if (worker.bottomMargin < 0) {
                worker.bottomMargin = 0;
            }

            // The bound uses the stored cellStartY, not the topMargin computed above.
            if (worker.bottomMargin > MainWindow.imageHeight - MainWindow.cellStartY) {
                worker.bottomMargin = MainWindow.imageHeight - MainWindow.cellStartY;
            }

            worker.owner.bottomField.setText(Integer.toString(worker.bottomMargin));

        } catch (NumberFormatException nfe) {
            worker.owner.bottomField.setText("");

            worker.running = false;
        }
    }
}
