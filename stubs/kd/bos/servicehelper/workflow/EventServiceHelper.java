// Stand-in for the host platform: business events; each event triggered is recorded as a call (Host.calls()).
package kd.bos.servicehelper.workflow;

import kd.bos.host.Host;

public class EventServiceHelper {
    /** Triggers the subscriptions of an event with its variables (a JSON text): recorded under "event." + the event number. */
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        // Only recorded here; no subscription runs, unlike the platform.
        Host.recordCall("event." + eventNumber, new Object[]{variables});
    }
}
