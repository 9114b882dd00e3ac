/*
 * Runs a one-off JobScheduler job that refreshes all widgets through
 * TelretorWidgetProvider.updateAll once a given wall-clock time is reached. schedule first clears
 * any leftover broadcast alarm for WidgetClockReceiver. It then keeps at most one pending job
 * under a fixed id and stores the target time in the job's extras, so a repeat call with the same
 * time leaves the job alone. cancel drops the job.
 */
package expo.modules.hugmiwidgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

class WidgetClockJobService : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    TelretorWidgetProvider.updateAll(this)
    // Returning false tells the system the work finished synchronously, so no jobFinished call is
    // needed.
    return false
  }

  override fun onStopJob(params: JobParameters): Boolean = false

  companion object {
    private const val JOB_ID = 707376
    private const val BOUNDARY = "boundaryAt"
    private const val REFRESH_WINDOW_MS = 60_000L

    internal fun schedule(context: Context, boundaryAt: Long?) {
      // Drop any alarm left behind by the receiver-based scheduling
      val alarmIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WidgetClockReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
      )
      if (alarmIntent != null) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent)
        alarmIntent.cancel()
      }

      val jobScheduler = context.getSystemService(JobScheduler::class.java)
      val currentJob = jobScheduler.getPendingJob(JOB_ID)

      if (boundaryAt == null) {
        if (currentJob != null) jobScheduler.cancel(JOB_ID)
        return
      }

      // getLong returns 0 when the key is missing.
      val alreadyScheduled = currentJob?.extras?.getLong(BOUNDARY) == boundaryAt
      if (alreadyScheduled) return

      // A time already in the past gives zero latency. For example, a boundary 5,000 ms ahead lets
      // the job run between 5,000 ms and 65,000 ms from now.
      val minimumLatencyMs = (boundaryAt - System.currentTimeMillis()).coerceAtLeast(0L)
      val extras = PersistableBundle().apply { putLong(BOUNDARY, boundaryAt) }
      val job = JobInfo.Builder(JOB_ID, ComponentName(context, WidgetClockJobService::class.java))
        .setExtras(extras)
        .setMinimumLatency(minimumLatencyMs)
        .setOverrideDeadline(minimumLatencyMs + REFRESH_WINDOW_MS)
        .build()
      jobScheduler.schedule(job)
    }

    internal fun cancel(context: Context) {
      context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }
  }
}
