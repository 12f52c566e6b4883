// Stand-in for the platform's business-event plugin contract: the event centre hands each subscribed event to handleEvent.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
