/*
 * Executor that starts a new, unpooled thread for every task, with no queue or limit.
 */
package ru.torsatro.mupdf;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {
	public void execute(Runnable r) {
		new Thread(r).start();
	}
}
