// Stand-in for the game's character stats.
package zombie.characters;

public enum CharacterStat { STRESS, PANIC, ENDURANCE }
