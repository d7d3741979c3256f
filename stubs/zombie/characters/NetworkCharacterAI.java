// Stand-in for the game's network character AI (the supertype a player hands out).
package zombie.characters;

public class NetworkCharacterAI {
}
