/*
 * Contract for a cancellable background task: the work itself, plus cancel and cleanup hooks.
 */
package ru.torsatro.mupdf;

public interface CancellableTaskDefinition<Params, Result> {
    public void doCleanup();
    public void doCancel();
    public Result doInBackground(Params... params);
}
