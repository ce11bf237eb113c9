// Stand-in for the host platform: the pages open in the current session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private boolean requestThread = true;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Opens a page in the session. */
    public synchronized void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public synchronized boolean existView(String pageId) {
        return views.containsKey(pageId);
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }
}
