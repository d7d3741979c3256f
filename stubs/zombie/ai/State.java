// Stand-in for the game's AI state base type.
package zombie.ai;

public class State {
}
