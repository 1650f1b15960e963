package cymeRel.effects;

/**
 * One pooled dot or streak of a ParticleEffect. Position is relative to the effect's origin;
 * velocity and acceleration are in px per step.
 */
public final class Particle {
    public boolean alive = false;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int ax;
    public int ay;
    public int color;
    public int length;
    public int age;

    /**
     * Clears the motion of a revived particle; alive is left as the caller set it.
     */
    public final void reset() {
        x = 0;
        y = 0;
        vx = 0;
        vy = 0;
        ax = 0;
        ay = 0;
        length = 0;
        age = 0;
    }
}
