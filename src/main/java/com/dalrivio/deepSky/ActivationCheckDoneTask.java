package com.dalrivio.deepSky;

/**
 * Queued by ActivationCheckWorker when it is done: lays the licence information dialog out again
 * with the texts the worker wrote.
 */
class ActivationCheckDoneTask implements Runnable {

	final ActivationCheckWorker worker;

	ActivationCheckDoneTask(ActivationCheckWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		if (worker.panel.scrollPane != null) {
			worker.panel.scrollPane.revalidate();
			worker.panel.scrollPane.repaint();
		}
	}

}
