package com.dalrivio.batchTools;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

/**
 * Parses, steps and clamps the four region fields in place. amount 1 to 4 steps that one field by
 * stride, forward adding. Fields not picked by amount follow mode: 1 and 2 move startX and startY
 * in opposite directions, 3 and 4 do the same for endX and endY.
 */
class ValueStepper implements Runnable {

    final PreviewDrawWorker worker;

    ValueStepper(PreviewDrawWorker worker) {
        this.worker = Objects.requireNonNull(worker);
    }

    @Override
    public void run() {

        // Parse each coordinate field, step it if requested and clamp it to the image bounds
        worker.xText = worker.owner.leftField.getText().replaceAll("\\s", "");

        // A field that fails to parse is blanked and clears running, but the later fields are
        // still parsed and stepped. Whitespace is stripped first, so "1 024" parses as 1024.
        try {
            worker.startX = Integer.parseInt(worker.xText);
            if (worker.amount == 1) {
                if (worker.forward) {
                    worker.startX = worker.startX + worker.stride;
                } else {
                    worker.startX = worker.startX - worker.stride;
                }
            } else {
                // Opposite steps keep the width fixed: with stride 10, mode 1 gives startX -10 and
                // startY +10, so imageWidth - startY - startX, the width ViewRegionApplier
                // derives, is unchanged.
                if (worker.mode == 1) {
                    worker.startX = worker.startX - worker.stride;
                } else if (worker.mode == 2) {
                    worker.startX = worker.startX + worker.stride;
                }
            }

            if (worker.startX < 0) {
                worker.startX = 0;
            }

            // A zero cellEndX leaves startX with no upper bound; otherwise startX may not
            // pass the stored cellEndX.
            if (MainWindow.cellEndX != 0) {
                if (worker.startX > MainWindow.cellEndX) {
                    worker.startX = MainWindow.cellEndX;
                }
            }

            worker.owner.leftField.setText(Integer.toString(worker.startX));

        } catch (NumberFormatException nfe) {
            worker.owner.leftField.setText("");
            worker.running = false;
        }

        worker.yText = worker.owner.topField.getText().replaceAll("\\s", "");

        try {
            worker.startY = Integer.parseInt(worker.yText);

            if (worker.amount == 2) {
                if (worker.forward) {
                    worker.startY = worker.startY + worker.stride;
                } else {
                    worker.startY = worker.startY - worker.stride;
                }
            } else {
                if (worker.mode == 1) {
                    worker.startY = worker.startY + worker.stride;
                } else if (worker.mode == 2) {
                    worker.startY = worker.startY - worker.stride;
                }
            }

            if (worker.startY < 0) {
                worker.startY = 0;
            }

            // The bound uses the stored cellStartX, not the startX computed above.
            if (worker.startY > MainWindow.imageWidth - MainWindow.cellStartX) {
                worker.startY = MainWindow.imageWidth - MainWindow.cellStartX;
            }

            worker.owner.topField.setText(Integer.toString(worker.startY));

        } catch (NumberFormatException nfe) {
            worker.owner.topField.setText("");
            worker.running = false;
        }

        worker.zoomText = worker.owner.rightField.getText().replaceAll("\\s", "");

        try {
            worker.endX = Integer.parseInt(worker.zoomText);
            if (worker.amount == 3) {
                if (worker.forward) {
                    worker.endX = worker.endX + worker.stride;
                } else {
                    worker.endX = worker.endX - worker.stride;
                }
            } else {
                if (worker.mode == 3) {
                    worker.endX = worker.endX - worker.stride;
                } else if (worker.mode == 4) {
                    worker.endX = worker.endX + worker.stride;
                }
            }

            if (worker.endX < 0) {
                worker.endX = 0;
            }

            // As for startX, a zero cellEndY means no upper bound for endX.
            if (MainWindow.cellEndY != 0) {
                if (worker.endX > MainWindow.cellEndY) {
                    worker.endX = MainWindow.cellEndY;
                }
            }

            worker.owner.rightField.setText(Integer.toString(worker.endX));

        } catch (NumberFormatException nfe) {
            worker.owner.rightField.setText("");

            worker.running = false;
        }

        worker.rotationText = worker.owner.bottomField.getText().replaceAll("\\s", "");

        try {
            worker.endY = Integer.parseInt(worker.rotationText);

            if (worker.amount == 4) {
                if (worker.forward) {
                    worker.endY = worker.endY + worker.stride;
                } else {
                    worker.endY = worker.endY - worker.stride;
                }
            } else {
                // Mode 3 lowers endX and raises endY by stride, so imageHeight - endY - endX, the
                // height ViewRegionApplier derives, stays the same.
                if (worker.mode == 3) {
                    worker.endY = worker.endY + worker.stride;
                } else if (worker.mode == 4) {
                    worker.endY = worker.endY - worker.stride;
                }
            }

            if (worker.endY < 0) {
                worker.endY = 0;
            }

            // The bound uses the stored cellStartY, not the endX computed above.
            if (worker.endY > MainWindow.imageHeight - MainWindow.cellStartY) {
                worker.endY = MainWindow.imageHeight - MainWindow.cellStartY;
            }

            worker.owner.bottomField.setText(Integer.toString(worker.endY));

        } catch (NumberFormatException nfe) {
            worker.owner.bottomField.setText("");

            worker.running = false;
        }
    }
}
