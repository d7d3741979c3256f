// Stand-in for the game's list type.
package zombie.util.list;

import java.util.ArrayList;

public class PZArrayList<E> extends ArrayList<E> {
}
