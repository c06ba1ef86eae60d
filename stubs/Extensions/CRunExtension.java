// Stand-in for the engine runtime, which is not part of this project: the base of every
// extension object; each method does nothing until the extension overrides it.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;

public class CRunExtension {
    /** handleRunObject's answer: the object is to be displayed again. */
    public static final int REFLAG_DISPLAY = 1;
    /** The object's header, handed over by the runtime. */
    public ObjectHeader ho;

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        return false;
    }

    public void destroyRunObject(boolean bFast) {
    }

    public int handleRunObject() {
        return 0;
    }

    public void pauseRunObject() {
    }

    public void continueRunObject() {
    }

    public int getNumberOfConditions() {
        return 0;
    }

    public boolean condition(int num, CCndExtension cnd) {
        return false;
    }

    public void action(int num, CActExtension act) {
    }

    public CValue expression(int num) {
        return null;
    }
}
