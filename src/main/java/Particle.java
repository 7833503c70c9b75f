/**
 * One element of an AnimatedSprite: world position, velocity, life in frames and its frame.
 */
public class Particle {

    public int x;
    public int y;
    public int dx;
    public int dy;
    public int lifetime;
    public int age;
    public int frameIndex;
    public boolean dead;

    public Particle() {
    }
}
