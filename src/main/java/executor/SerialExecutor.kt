package executor

import app.tasks.TaskRunner
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs the tasks on [executor] one at a time, in the order they came. Each task is wrapped in a
 * TaskRunner of kind 3, which calls [scheduleNext] when the task ends, even when it throws.
 */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.offer(TaskRunner(this, command, 3))
        // Only an idle executor starts the queue; a running task starts the next one itself.
        if (active == null) {
            scheduleNext()
        }
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
