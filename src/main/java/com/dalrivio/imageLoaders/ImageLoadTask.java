package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.CanonCr2Reader;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class ImageLoadTask extends ImageLoadTask2 {
    public ImageLoadTask(File inputFile, double scmDParam, double scmGWWParam, double dwsParam,
                         boolean isDrizzleValue, String colorSpaceParam, String sensorUsedParam, boolean psfSigmaValue,
                         boolean kValue, boolean saveOutputValue, File listModelParam, String camGainGr, boolean isOpticalAAParam,
                         File fwhmTempMap, String fwhmEccMap, boolean temperatureParam, File pedestalMapParam, String fwhmColEccParam, boolean isMonoParam,
                         File flatFrame, String flatFrameNameParam, boolean flatFrameFlagParam, Object[][][] psfModelGParamParam, int bmvParamInt, Object[] featuresParam,
                         String referenceFrameParam, String targetNameParam, boolean isMonoCameraParam, boolean updateFlag, boolean visualizeSnParam,
                         double whitePointAB, double blackPointAB, String gainCr, boolean gainCrEnabledAB, String cholesterolAB, String isOpticalAAAB, String boostAmositeAB,
                         String isMonoAB, String modeNameAB, boolean modeEnabledAB, double nrgRefAB, String profileLabelAB, boolean processedAB, double[] lbpAB, boolean fitsAB,
                         double[][] mutualInformationAB, double[][] datasetAB, boolean beAB, double rClampBL, boolean ftaAB,
                         double diameterSub6A, boolean redThreshHistA, double ateAB, boolean fvdParam) {
        super(inputFile, scmDParam, scmGWWParam, dwsParam, isDrizzleValue, colorSpaceParam, sensorUsedParam, psfSigmaValue,
                kValue, saveOutputValue, listModelParam, camGainGr, isOpticalAAParam, fwhmTempMap, fwhmEccMap,
                temperatureParam, pedestalMapParam, fwhmColEccParam, isMonoParam, flatFrame, flatFrameNameParam,
                flatFrameFlagParam, psfModelGParamParam, bmvParamInt, featuresParam, referenceFrameParam, targetNameParam,
                isMonoCameraParam, updateFlag, visualizeSnParam, whitePointAB, blackPointAB, gainCr, gainCrEnabledAB,
                cholesterolAB, isOpticalAAAB, boostAmositeAB, isMonoAB, modeNameAB, modeEnabledAB, nrgRefAB,
                profileLabelAB, processedAB, lbpAB, fitsAB, mutualInformationAB, datasetAB, beAB, rClampBL, ftaAB,
                diameterSub6A, redThreshHistA, ateAB, fvdParam);
    }

    /**
     * Runs one raw file through a fixed chain: open and read metadata, decode, normalize, optional
     * black subtraction, optional light-frame calibration, then frame normalization or background
     * neutralization, then CFA rebuilding. Any stage that sets the failed flag makes this return
     * null; otherwise the result comes from prepareTask.
     */
    @Override
    public Object[] compute() {
        // progressaValue is the last value pushed to the progress bar and currentProgressaValue is
        // the candidate. Comparing the two avoids repeated updates, and the throttle may skip a
        // value, so the bar can jump forward.
        int progressaValue;
        int currentProgressaValue;

        if (isFailed()) {
            return null;
        }

        // set input file
        settings[16] = inputFile;
        // settings[2] holds 1 until reader.getIso() overwrites it further down.
        settings[2] = 1;

        // progress update
        currentProgressaValue = 1;
        progressaValue = 1;
        progress.setProgress(currentProgressaValue);

        // open the reader
        CanonCr2Reader reader = new CanonCr2Reader();
        try {
            reader.open(inputFile);
        } catch (IOException e) {
            ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("CanonCr2Reader"));
            setFailed(true);
        }
        if (isFailed()) {
            return null;
        }
        try {
        // progress update
        currentProgressaValue = 5;
        // A value the throttle refuses is not retried. The next stage simply pushes its own value.
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // get the description
        try {
            settings[0] = reader.getDescription();
        } catch (IOException e2) {
            ModuleErrorDialog.showModuleError(new ExecutionException(e2), new String("CanonCr2Reader"));
            setFailed(true);
        }
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 10;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // load metadata
        reader.loadMetadata();
        // get our metadata
        settings[17] = reader.getExposureTime();
        // settings[17] and settings[18] are later cast to Double for the calibrator, so both
        // getters must return Double values or that cast fails.
        settings[18] = reader.getFNumber();
        settings[19] = reader.getCameraModel();
        settings[20] = reader.getLensName();
        settings[21] = reader.getActiveArea();
        settings[22] = reader.detectPattern();
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 13;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // get color space name
        settings[3] = reader.getColorSpaceName();
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 15;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // get the ISO
        settings[2] = reader.getIso();
        if (isFailed()) {
            return null;
        }

        // decode the raw
        try {
            reader.decodeRaw(targetName, false);
        } catch (IOException e) {
            ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("CanonCr2Reader"));
            setFailed(true);
        }
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 45;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // normalize
        reader.normalize(false);
        // populate the value in the new settings array
        settings[4] = reader.getNormalizationScales();
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 52;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // get the image's black level
        int blackLevel = reader.getBlackLevel();

        // if a non-zero value was returned, subtract it from each image pixel
        if (blackLevel != 0) {
            // construct the black subtraction worker
            WritableRaster raster;
            // Black subtraction runs on the raw CFA raster only when the reported black level is
            // non-zero. A zero level leaves the raster untouched.
            NormalizeShortCFAWorker2 task2 = new NormalizeShortCFAWorker2(reader.getRaster(), blackLevel);

            AstroPixelProcessor.primaryExecutor.submit(task2);

            // wait until the task is done
            while (!task2.isDone()) {
                // Polling every millisecond instead of blocking on get() lets a failure of this
                // task cancel the worker mid-run. An interrupt does not end this wait; only
                // completion or failure does.
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    // keep waiting
                }
                // cancel the worker when this task failed
                if (isFailed()) {
                    task2.cancel(true);
                    return null;
                }
            }

            // initialize result
            raster = null;

            // get the result from the task
            try {
                // The reader's raster is replaced only after get() returns. Every failure path
                // returns null before setRaster.
                raster = (WritableRaster) task2.get();
            } catch (InterruptedException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e,
                        new String("SubtractBlackFromCFAPixels"));
                setFailed(true);
            } catch (CancellationException e2) {
                setFailed(true);
            }

            // if this task failed, cancel everything
            if (isFailed()) {
                return null;
            }

            // store the black-subtracted raster
            reader.setRaster(raster);
        }
        if (isFailed()) {
            return null;
        }

        // progress update
        currentProgressaValue = 58;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // maximum 16-bit value
        settings[23] = PowerUtil.power(2.0D, 16.0D) - 1.0D;

        // run the light frame calibration when any of these options is set
        if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
            // compute the cropped area
            settings[15] = reader
                    .computeCropArea(filterName, false);

            // create the rgb image buffer
            reader.createRgbImage();

            // populate the value in the new settings array
            settings[1] = reader.getImage();

            // instantiate a new LightFrameCalibrator and pass the settings to it
            LightFrameCalibrator temp = new LightFrameCalibrator(settings, biasFile,
                    colorSpace, darkFile, sensorType, outputFile, formatName, flatFile,
                    binning, smoothing, weights, filterName, (Double) settings[18], // f number
                    (Double) settings[17], // exposure time
                    clipping, sharpen, sharpenAmount, denoise, denoiseAmount,
                    flip, gamma, 1.0D);

            // Unlike the other stages, this wait blocks on get(). The failed flag is not checked
            // while calibration runs, and progress stays at 58 until it ends.
            Future calibratorFuture = AstroPixelProcessor.primaryExecutor.submit(temp);
            try {
                // wait for the task to complete
                calibratorFuture.get();

                // settings[42] is written only when smoothing is on. Otherwise it keeps whatever
                // value it already held.
                if (smoothing) {
                    // populate the value in the new settings array
                    settings[42] = temp.getScaleFactors();
                }
            } catch (InterruptedException | CancellationException e) {
                // this task failed, cancel everything
                setFailed(true);
            } catch (ExecutionException e3) {
                // report the exception
                ModuleErrorDialog.showModuleError(e3,
                        "LightFrameCalibration");

                // this task failed, cancel everything
                setFailed(true);
            }

            // if this task failed, cancel everything
            if (isFailed()) {
                // On success the calibrator's image in settings[1] is pushed back into the reader,
                // so the following createRgbImage and crop work start from calibrated data.
                return null;
            }

            // set the new data into the reader
            reader.setImage((BufferedImage) settings[1]);
        }
        if (isFailed()) {
            return null;
        }

        // progress update
        currentProgressaValue = 75;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // rebuild the rgb image from the reader
        reader.createRgbImage();
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 77;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // compute the cropped area again
        settings[15] = reader.computeCropArea(filterName, false);
        if (isFailed()) {
            return null;
        }
        // progress update
        currentProgressaValue = 80;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // populate the value in the new settings array
        settings[1] = reader.getImage();

        // normalize the frame when normalization settings are given
        if (extraSettings != null) {
            // normalize the new lights
            ImageNormalizer temp = new ImageNormalizer(settings, (Boolean) extraSettings[3],
                    (Object[][]) extraSettings[0], frameIndex, stretchMode, linear, false,
                    null, null, 0, 0, 0.0D);

            AstroPixelProcessor.primaryExecutor.submit(temp);

            // Normalizer progress is mapped onto the 80 to 90 band. For example, a progress of 55
            // gives (int) 85.5 = 85.
            while (!temp.isDone()) {
                try {
                    // sleep for a short amount of time
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    // cancel the normalizer when interrupted
                    temp.cancel(true);
                    // Here an interrupt ends the wait, cancels the normalizer and returns null
                    // without setting the failed flag, unlike the black-subtraction wait.
                    return null;
                }

                // progress update
                currentProgressaValue = ((int) (80.0D + temp
                        .getProgress() * 0.1D));

                // only update when the value changed
                if ((progressaValue != currentProgressaValue)
                        && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressaValue = currentProgressaValue;
                    progress.setProgress(currentProgressaValue);
                }
            }

            // The normalizer returns a whole settings array that replaces this one. From here on,
            // settings[1], settings[15] and the rest come from that array.
            try {
                // get the normalized settings
                settings = (Object[]) temp.get();
            } catch (InterruptedException e2) {
                // this task failed, cancel everything
                setFailed(true);
            } catch (ExecutionException e3) {
                // report the exception
                ModuleErrorDialog.showModuleError(e3, new String("ImageNormalizer"));

                // this task failed, cancel everything
                setFailed(true);
            } catch (CancellationException e) {
                // this task failed, cancel everything
                setFailed(true);
            }

            // if this task failed, cancel everything
            if (isFailed()) {
                return null;
            }
        } else if (extraSettings == null & linear) {
            // instantiate a BackgroundNeutralizerWorker
            BackgroundNeutralizer temp = new BackgroundNeutralizer(settings);

            // This runs only for linear data with no normalization settings. The worker's return
            // value is discarded, so only a failure affects this task. Its percentage is mapped
            // onto 80 to 90 in the same way as the normalizer's.
            Future neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(temp);

            // wait for the task to finish
            while (!neutralizerFuture.isDone()) {
                try {
                    // sleep for a short amount of time
                    Thread.sleep(1L);
                } catch (InterruptedException e4) {
                    // keep waiting
                }

                // check if we should cancel
                if (isFailed()) {
                    neutralizerFuture.cancel(true);
                    return null;
                }

                // progress update
                currentProgressaValue = ((int) (80.0D + temp
                        .progress.getProgress() * 0.1D));

                // only update when the value changed
                if ((progressaValue != currentProgressaValue)
                        && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressaValue = currentProgressaValue;
                    progress.setProgress(currentProgressaValue);
                }
            }

            // get the result
            try {
                // get the return from the worker
                neutralizerFuture.get();
            } catch (InterruptedException | CancellationException e5) {
                // this task failed, cancel everything
                setFailed(true);
            } catch (ExecutionException e6) {
                // report the exception
                ModuleErrorDialog.showModuleError(e6,
                        "BackgroundNeutralizerWorker");

                // this task failed, cancel everything
                setFailed(true);
            }

            // if this task failed, cancel everything
            if (isFailed()) {
                return null;
            }
        }
        if (isFailed()) {
            return null;
        }

        // progress update
        currentProgressaValue = 90;
        if ((progressaValue != currentProgressaValue)
                && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressaValue = currentProgressaValue;
            progress.setProgress(currentProgressaValue);
        }

        // construct a new CfaImageCreator from the rgb image
        CfaImageCreator temp = new CfaImageCreator(
                (BufferedImage) settings[1]);

        // The CFA creator gets the 90 to 98 band. A progress of 100 gives 90 + 8 = 98, and the
        // jump to 100 happens only after the reader is released.
        AstroPixelProcessor.primaryExecutor.submit(temp);

        // wait until the task is done
        while (!temp.isDone()) {
            try {
                // sleep for a short amount of time
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                // cancel the creator when interrupted
                temp.cancel(true);
                return null;
            }
            // update progress
            currentProgressaValue = ((int) (90.0D + temp
                    .getProgress() * 0.08D));

            // only update when the value changed
            if ((progressaValue != currentProgressaValue)
                    && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                progressaValue = currentProgressaValue;
                progress.setProgress(currentProgressaValue);
            }
        }

        // If getting the CFA image fails, settings[1] keeps the RGB image. The crop area is still
        // reset to four zeros before the failure check returns null.
        try {
            // get the result from the task
            settings[1] = temp.get();
        } catch (InterruptedException e2) {
            // this task failed, cancel everything
            setFailed(true);
        } catch (ExecutionException e3) {
            // report the exception
            ModuleErrorDialog
                    .showModuleError(
                            e3,
                            new String(
                                    "CFAImageCreator"));

            // this task failed, cancel everything
            setFailed(true);
        } catch (CancellationException e) {
            // this task failed, cancel everything
            setFailed(true);
        }

        // reset the crop area
        settings[15] = new int[] { 0, 0, 0, 0 };
        if (isFailed()) {
            return null;
        }

        // The reader is released here, and on every earlier way out. Afterwards inputFile is stored in
        // settings[16] again, because the normalizer may have replaced the array that received it
        // at the start.
        } finally {
        try {
            // release the reader
            reader.release();
        } catch (IOException e) {
        }
        }

        // update the last settings
        settings[16] = inputFile;

        // progress update
        progress.setProgress(100);

        // return result
        return prepareTask(useFlatFrame, settings);
    }

    /**
     * call() and compute() run the same pipeline, so this task can be handed to an executor as a
     * Callable.
     */
    @Override
    public Object call() {
        return compute();
    }
}
