// Stand-in for the game's zombie AI state ZombieOnGroundState.
package zombie.ai.states;

import zombie.ai.State;

public final class ZombieOnGroundState extends State {
    private static final ZombieOnGroundState instance = new ZombieOnGroundState();

    public static ZombieOnGroundState instance() {
        return instance;
    }
}
