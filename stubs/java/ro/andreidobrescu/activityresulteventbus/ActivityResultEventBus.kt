// Stand-in for the ActivityResultEventBus library (ro.andreidobrescu.activityresulteventbus, no registry serves
// it): an activity registers typed listeners, another activity posts an event before it finishes, and the event
// reaches the listeners of its type on the activity that resumes next; that activity's listeners are then cleared.
// A destroyed activity's listeners are dropped.
package ro.andreidobrescu.activityresulteventbus

import android.app.Activity

class ActivityResultTypedEventListener<E>(val eventType: Class<E>, private val onEvent: (E) -> Unit) {

    internal fun deliver(event: Any) {
        onEvent(eventType.cast(event))
    }
}

object ActivityResultEventBus {

    private val listeners = mutableMapOf<Activity, MutableList<ActivityResultTypedEventListener<*>>>()
    private val pendingEvents = mutableListOf<Any>()

    fun registerActivityEventListener(activity: Activity, listener: ActivityResultTypedEventListener<*>) {
        listeners.getOrPut(activity) { mutableListOf() }.add(listener)
    }

    fun post(event: Any) {
        pendingEvents.add(event)
    }

    fun onActivityPostResumed(activity: Activity) {
        if (pendingEvents.isEmpty()) {
            return
        }
        val events = pendingEvents.toList()
        pendingEvents.clear()
        val activityListeners = listeners.remove(activity) ?: return
        for (event in events) {
            for (listener in activityListeners) {
                if (listener.eventType.isInstance(event)) {
                    listener.deliver(event)
                }
            }
        }
    }

    fun onActivityDestroyed(activity: Activity) {
        listeners.remove(activity)
    }
}
