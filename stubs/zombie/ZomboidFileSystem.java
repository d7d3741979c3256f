// Stand-in for the game's file system: the cache directory (the game's user folder).
package zombie;

public class ZomboidFileSystem {
    public static ZomboidFileSystem instance = new ZomboidFileSystem();

    public String cacheDir = System.getProperty("user.home") + "/Zomboid";

    public String getCacheDir() {
        return cacheDir;
    }
}
