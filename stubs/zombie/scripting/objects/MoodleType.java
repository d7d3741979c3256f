// Stand-in for the game's moodle types.
package zombie.scripting.objects;

public enum MoodleType { PANIC, STRESS, TIRED, ENDURANCE, DRUNK, PAIN }
