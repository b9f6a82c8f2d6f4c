/*
 * Runs as a SwingWorker over rows [startRow, endRow) of a ThirtyTwoBitsFitsConverter, turning each
 * sample of the converter's data3D into offset plus scale times the value. The result is kept as
 * unsigned 32-bit bits in the converter's shared pixels array. Progress climbs from 0 to 100 as
 * rows finish, and cancellation is checked before starting and after every row.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorIntWorker extends SwingWorker {

    private int startRow;
    private int endRow;

    final ThirtyTwoBitsFitsConverter converter;
    
    ColorIntWorker(ThirtyTwoBitsFitsConverter converter, int startRow, int endRow) {

        super();

        this.converter = Objects.requireNonNull(converter);

        this.startRow = startRow;
        this.endRow = endRow;
    } 
    
    protected Void convert() {

        if (isCancelled()) {
            return null;
        }
     
        setProgress(0);

        for (int i = this.startRow; i < this.endRow; i++) {

            int _index = this.converter.pixelStride * i;
            
            for (int j = 0, _realIndex; j < this.converter.width; j++) {
                
                // Only the first channels planes of data3D are read, so when the converter sets
                // channels to 1, plane 0 alone fills the single band.
                _realIndex = _index + (this.converter.channels * j);
                
                for (int k = 0, _index2; k < this.converter.channels; k++) {
                    
                    _index2 = k + _realIndex;
                    this.converter.pixels[_index2] = ThirtyTwoBitsFitsConverter.clampToInt((this.converter.offset + this.converter.scale * this.converter.data3D[k][i][j]));
                   
                    if (this.converter.applyInverseScale) {
                        // The mask reads the stored bits as unsigned before dividing: bits
                        // 0x80000000 give 2147483648, and with scale 2 the stored result is
                        // 1073741824.
                        this.converter.pixels[_index2] = ThirtyTwoBitsFitsConverter.clampToInt(((this.converter.pixels[_index2] & 0xffffffffL) / this.converter.scale));
                    }
                }
            }

            if (isCancelled()) {
                return null;
            }

            // Maps finished rows into 1..99: for a 50-row slice, i = 24 gives 24 / 50 * 98 + 1 =
            // 48.04, reported as 48.
            setProgress((int) ((((i - this.startRow) / (double) (this.endRow - this.startRow)) * 98) + 1));
        }

        setProgress(100);
        return null;
    }
      
    @Override
    public void done() {
        try {
            // get() rethrows a failure of convert() as ExecutionException, which is shown in a
            // dialog; interruption and cancellation are ignored.
            this.get();
        } catch (InterruptedException ex) {
            // do nothing
        } catch (ExecutionException exE) {
            ModuleErrorDialog.showModuleError(exE, new String("ConverterWorkerColor"));
        } catch (CancellationException cEx) {
            // do nothing
        }
    }

    @Override
    protected Object doInBackground() {
      return convert();
    }
}
