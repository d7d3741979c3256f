// Stand-in for the game's zombie AI state ZombieGetUpState.
package zombie.ai.states;

import zombie.ai.State;

public final class ZombieGetUpState extends State {
    private static final ZombieGetUpState instance = new ZombieGetUpState();

    public static ZombieGetUpState instance() {
        return instance;
    }
}
