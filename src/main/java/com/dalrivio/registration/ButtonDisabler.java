/*
 * Runnable that disables the shared registration button when run.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ButtonDisabler implements Runnable
{
	@Override
	public void run()
	{
		AstroPixelProcessor.registrationButton.setEnabled(false);
	}
}
