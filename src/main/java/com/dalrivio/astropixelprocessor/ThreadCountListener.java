/*
 * Applies the slider value as the program-wide thread count. It stores the value in the shared
 * static field, shows it in the label and passes it to the EJML and JLargeArrays thread limits. It
 * also resizes the primary, secondary and tertiary executors so each has exactly that many core
 * and maximum threads.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.ejml.concurrency.EjmlConcurrency;
import org.visnow.jlargearrays.ConcurrencyUtils;

class ThreadCountListener implements ChangeListener {

	final AstroPixelProcessor processor;

	ThreadCountListener(final AstroPixelProcessor processor) {
		this.processor = Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The event source is cast to JSlider, so this listener must only be attached to a slider.
		JSlider threadCountSlider = (JSlider) event.getSource();
		if (threadCountSlider.getValueIsAdjusting() | !threadCountSlider.getValueIsAdjusting()) {
			int value = threadCountSlider.getValue();
			AstroPixelProcessor.threadCount = value;
			processor.threadLabel.setText("using " + AstroPixelProcessor.threadCount + " threads");
			EjmlConcurrency.setMaxThreads(AstroPixelProcessor.threadCount);
			ConcurrencyUtils.setNumberOfThreads(AstroPixelProcessor.threadCount);

			// when growing the maximum is raised first, when shrinking the core size is lowered first,
			// so the core size never exceeds the maximum
			int coreSize = AstroPixelProcessor.primaryExecutor.getCorePoolSize();
			if (AstroPixelProcessor.threadCount > coreSize) {
				AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.primaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.secondaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.secondaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.tertiaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.tertiaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
			} else {
				// An equal value also lands here, and both calls then leave the sizes as they
				// were.
				AstroPixelProcessor.primaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.primaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.secondaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.secondaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.tertiaryExecutor.setCorePoolSize(AstroPixelProcessor.threadCount);
				AstroPixelProcessor.tertiaryExecutor.setMaximumPoolSize(AstroPixelProcessor.threadCount);
			}
		}
	}

}
