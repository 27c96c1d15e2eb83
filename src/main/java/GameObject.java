/**
 * Plain data record for one object: position, flags, level, four value and label pairs, timestamp,
 * score, state; statics shared by all.
 */
public final class GameObject {
    public int posX;
    public int posY;
    public static int step;
    public static int frameMillis = 100;
    public static int jobType;
    public boolean active;
    public int level;
    public int[] values = new int[4];
    public String[] labels = new String[4];
    public long timestamp;
    public boolean visible;
    public int score;
    public int state;
    public int direction;
    public int frame;
}
