// Stand-in for the engine runtime, which is not part of this project: a type the compass names
// in its signatures and does not use.
package Actions;

public class CActExtension {
}
