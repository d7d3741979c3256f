// Stand-in for the game's zombie AI state FakeDeadZombieState.
package zombie.ai.states;

import zombie.ai.State;

public final class FakeDeadZombieState extends State {
    private static final FakeDeadZombieState instance = new FakeDeadZombieState();

    public static FakeDeadZombieState instance() {
        return instance;
    }
}
