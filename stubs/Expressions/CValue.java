// Stand-in for the engine runtime, which is not part of this project: a value passed to or
// returned by an expression.
package Expressions;

public class CValue {
    private double value;

    public CValue(int value) {
        this.value = value;
    }

    public void forceDouble(double value) {
        this.value = value;
    }

    public double getDouble() {
        return value;
    }
}
