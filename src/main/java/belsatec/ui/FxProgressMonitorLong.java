/*
 * Converts a progress value on a caller-defined long range into a 0–100 percentage and shows it in
 * a JavaFX progress monitor. The constructor fixes the monitor's own range at 0..100 and keeps the
 * caller's min and max. setProgress converts the value at once, then posts the update to the FX
 * application thread. complete posts 100. The setters change the range used by later conversions.
 */
package belsatec.ui;

import javafx.application.Platform;
import javafx.stage.Window;

import cyrerex.FxProgressMonitor;

import ralradex.interfaces.IProgressMonitor;
import ralradex.tools.RxLogWriter;

/**
 * Progress monitor for long values, shown as a percentage in a {@link FxProgressMonitor}.
 */
public class FxProgressMonitorLong implements IProgressMonitor
{
    private final FxProgressMonitor m_parent;

    private long m_maximum = 100;
    private long m_minimum = 0;

    /**
     * @param window
     *            The parent window
     * @param message
     *            The title
     * @param note
     *            The message
     * @param min
     *            The minimum value of the progress range
     * @param max
     *            The maximum range
     */
    public FxProgressMonitorLong(Window window, String message, String note,
            int min, int max)
    {
      // The monitor always runs on 0..100 because every value passes through calculatePercentage
      // first.
      m_parent = new FxProgressMonitor(window, message, note, 0, 100);
      m_maximum = max;
      m_minimum = min;
    }

    /**
     * Set the current progress
     *
     * @param value
     *            The current progress. Values at or above the maximum are
     *            shown as 100 percent; other values are capped at 99 percent.
     */
    @Override
    public void setProgress(long value)
    {
      final int percentage = calculatePercentage(value);

      RxLogWriter.LOG.trace("Progress: " + percentage);
      // The update is queued with Platform.runLater, so the cancel check runs when the update
      // executes, not when setProgress was called.
      Platform.runLater(() ->
      {
          if (! m_parent.isCanceled())
          {
            m_parent.setProgress(percentage);
          }
      });
    }

    @Override
    public void complete()
    {
      Platform.runLater(() -> m_parent.setProgress(100));
    }

    @Override
    public void setMaximum(long max)
    {
      m_maximum = max;
    }

    @Override
    public void setMinimum(long min)
    {
      m_minimum = min;
    }

    @Override
    public boolean isCanceled()
    {
      return m_parent.isCanceled();
    }

    /**
     * Linear mapping with a cap. Only value >= maximum reaches 100. For example, with min 0 and
     * max 200, the value 150 gives 75, and 199 gives round(99.5) = 100, which is capped to 99.
     */
    protected int calculatePercentage(long value)
    {
      if (value >= m_maximum)
        return 100;

      final float now = value;
      final float max = m_maximum;
      final float min = m_minimum;
      return Math.min(99, Math.round((now - min) / (max - min) * 100f));
    }
}
