/*
 * Binary tree node with a parent link, holding a type tag and an arbitrary value.
 */
package unnamed;

public class Node {
    public static int TYPE_NONE = 0;
    public static int TYPE_VALUE = 1;

    public int type;

    public Object value;

    public Node parent;
    public Node left;
    public Node right;

    public String toString() {

	return new String("Type=" + type + " Value=" + value);
    }
}
