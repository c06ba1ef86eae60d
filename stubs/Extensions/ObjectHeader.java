// Stand-in for the engine runtime, which is not part of this project: the header the runtime
// hands each extension object, with its event loop's count, its pushed events and the
// parameters of the expression being evaluated.
package Extensions;

import Expressions.CValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class ObjectHeader {
    private final CRunExtension extension;
    private int eventCount;
    private final ArrayDeque<Integer> pushedConditions = new ArrayDeque<Integer>();
    private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

    public ObjectHeader(CRunExtension extension) {
        this.extension = extension;
        extension.ho = this;
    }

    public int getEventCount() {
        return eventCount;
    }

    /** Queues the object's condition code, to be handled within the same event count. */
    public void pushEvent(int code, int param) {
        pushedConditions.add(code);
    }

    public CValue getExpParam() {
        return expParams.remove();
    }

    /** The runtime's next frame: the event count moves on and the object is handled. */
    public int runFrame() {
        eventCount++;
        return extension.handleRunObject();
    }

    /** Handles the pushed events: each queued condition is evaluated, and its results returned. */
    public List<Boolean> handlePushedEvents() {
        List<Boolean> results = new ArrayList<Boolean>();
        while (!pushedConditions.isEmpty())
            results.add(extension.condition(pushedConditions.remove(), null));
        return results;
    }

    /** Evaluates the object's expression num with the given parameters. */
    public CValue evaluate(int num, double... params) {
        for (double param : params) {
            CValue value = new CValue(0);
            value.forceDouble(param);
            expParams.add(value);
        }
        return extension.expression(num);
    }
}
