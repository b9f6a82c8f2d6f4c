/*
 * Applies the thread count chosen on a slider across the application. It stores the count in
 * AstroPixelProcessor.threadCount, updates the label, passes the count to the EJML and
 * JLargeArrays concurrency settings and resizes the shared thread pools. The primary and quarter
 * pools follow the slider, while the half and proc pools are sized from noProcAvailable. For each
 * pool, the new size is compared with the current core size to choose the order of the two setter
 * calls.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.ejml.concurrency.EjmlConcurrency;

import pl.edu.icm.jlargearrays.ConcurrencyUtils;

/**
 * Changes the thread count when the thread count slider is changed
 */
class ThreadCountListener implements ChangeListener {
	
	/**
	 * Kept because the label it updates is an instance field, unlike the static pools and
	 * settings.
	 */
	final AstroPixelProcessor process;
	ThreadCountListener(AstroPixelProcessor process) {
		this.process = Objects.requireNonNull(process);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		
        // The condition holds whether or not the slider is still adjusting, so the pools are
        // resized on every change event, including each step of a drag.
        if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
            AstroPixelProcessor.threadCount = source.getValue();
            this.process.threadCountLabel.setText("using " + AstroPixelProcessor.numberFormat.format(AstroPixelProcessor.threadCount) + " threads");
            // we must adapt all thread counts here:
            EjmlConcurrency.setMaxThreads(AstroPixelProcessor.threadCount);
            ConcurrencyUtils.setNumberOfThreads(AstroPixelProcessor.threadCount);
    		
            // MODIFY THE POOL SIZES
            // When growing, the maximum is raised first; when shrinking, the core size is lowered first,
            // so the core size never exceeds the maximum.

            int mainSize = AstroPixelProcessor.primaryExecutor.getCorePoolSize();

            // When the sizes are equal, the else branch runs and both setters receive the current
            // value.
            if (AstroPixelProcessor.threadCount > mainSize) {
                AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
                AstroPixelProcessor.primaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
            } else {
            	AstroPixelProcessor.primaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
            	AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
            }

            int quarterSize = AstroPixelProcessor.quarterPool.getCorePoolSize();
            // A quarter of the threads, rounded half up and at least 1. For example, 6 threads
            // give round(1.5) = 2, and 1 thread gives round(0.25) = 0, which is raised to 1.
            int newPoolSize = Math.round(0.25f * AstroPixelProcessor.threadCount);
            if (newPoolSize < 1)
            	newPoolSize = 1;

            if (newPoolSize > quarterSize) {
            	AstroPixelProcessor.quarterPool.setMaximumPoolSize(newPoolSize);
            	AstroPixelProcessor.quarterPool.setCorePoolSize(newPoolSize);
            } else {
            	AstroPixelProcessor.quarterPool.setCorePoolSize(newPoolSize);
            	AstroPixelProcessor.quarterPool.setMaximumPoolSize(newPoolSize);
            }

            // Repeats the primary pool sizing with a minimum of 1. The comparison uses the core
            // size that was just set above.
            int threadsSize = AstroPixelProcessor.primaryExecutor.getCorePoolSize();
            newPoolSize = Math.round(1.0f * AstroPixelProcessor.threadCount);
            if (newPoolSize < 1)
            	newPoolSize = 1;

            if (newPoolSize > threadsSize) {
            	AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(newPoolSize);
            	AstroPixelProcessor.primaryExecutor.setCorePoolSize(newPoolSize);
            } else {
            	AstroPixelProcessor.primaryExecutor.setCorePoolSize(newPoolSize);
            	AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(newPoolSize);
            }

            // the half and proc pools follow the available processors, not the slider value
            int halfSize = AstroPixelProcessor.halfPool.getCorePoolSize();
            // Half the available processors, at least 1. For example, 7 processors give round(3.5)
            // = 4.
            newPoolSize = Math.round(.5f * AstroPixelProcessor.noProcAvailable);
            if (newPoolSize < 1)
            	newPoolSize = 1;

            if (newPoolSize > halfSize) {
            	AstroPixelProcessor.halfPool.setMaximumPoolSize(newPoolSize);
            	AstroPixelProcessor.halfPool.setCorePoolSize(newPoolSize);
            } else {
            	AstroPixelProcessor.halfPool.setCorePoolSize(newPoolSize);
            	AstroPixelProcessor.halfPool.setMaximumPoolSize(newPoolSize);
            }

            int procSize = AstroPixelProcessor.procPool.getCorePoolSize();
            // One thread per available processor, with a minimum of 1.
            newPoolSize = Math.round(1.0f * AstroPixelProcessor.noProcAvailable);
            if (newPoolSize < 1)
            	newPoolSize = 1;

            if (newPoolSize > procSize) {
            	AstroPixelProcessor.procPool.setMaximumPoolSize(newPoolSize);
            	AstroPixelProcessor.procPool.setCorePoolSize(newPoolSize);
            } else {
            	AstroPixelProcessor.procPool.setCorePoolSize(newPoolSize);
            	AstroPixelProcessor.procPool.setMaximumPoolSize(newPoolSize);
            }
        }
	}

}
