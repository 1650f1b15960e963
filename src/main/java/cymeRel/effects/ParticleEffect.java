/*
 * Runs a pool of small particles of one of four types, placed relative to an origin point. setType
 * picks the pool size and timing in configure and builds a fresh pool. Each time more than
 * interval has built up, update revives dead particles in spawn, ages the live ones, kills those
 * too old or out of bounds and moves the rest; render draws each live particle by type at origin
 * plus its position. start sets running and zeroes elapsed, and update clears running once a
 * positive lifetime is passed; update and render do not read running themselves.
 */
package cymeRel.effects;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import cymeRel.GameData;

public final class ParticleEffect {
    /**
     * Pool size set by configure; every loop runs to count, so it has to match the particles
     * array.
     */
    public int count;
    public Particle[] particles;
    public byte type;
    public int originX;
    public int originY;
    public Random random;
    public boolean running;
    public long elapsed;
    /**
     * Time since the last step; it is reset to 0 on each step, so any excess over interval is
     * dropped.
     */
    public int tickAccum;
    /**
     * Run time after which update clears running; 0 (types 2 and 3) means it never stops.
     */
    public int lifetime;
    /**
     * Age limit in ms; configure sets it only for type 3 (3000), so the other types keep the
     * constructor's 100 unless an earlier type 3 left 3000.
     */
    public int maxAge;
    public int interval;

    /**
     * An unknown type keeps the previous count and timings; the pool is rebuilt on every call, so
     * live particles are dropped.
     */
    private void configure() {
        switch (type) {
            case 0:
            case 1:
                count = 20;
                lifetime = 500;
                interval = 40;
                break;
            case 2:
                count = 100;
                lifetime = 0;
                interval = 40;
                break;
            case 3:
                count = 5;
                lifetime = 0;
                maxAge = 3000;
                interval = 1000;
                break;
        }
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
        }
    }

    public ParticleEffect(int type) {
        count = 10;
        originX = 0;
        originY = 0;
        random = new Random();
        running = false;
        elapsed = 0;
        tickAccum = 0;
        lifetime = 500;
        maxAge = 100;
        interval = 40;
        setType(type);
    }

    public final void setType(int effectType) {
        type = (byte) effectType;
        configure();
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void start() {
        running = true;
        elapsed = 0;
    }

    private void stop() {
        running = false;
    }

    // Randomly revives dead particles with type-specific motion and colour
    private void spawn() {
        int v;
        for (int i = 0; i < count; i++) {
            // A dead particle revives when a random value mod 3 is non-zero, about two chances in
            // three per step.
            if (!particles[i].alive && Math.abs(random.nextInt()) % 3 > 0) {
                particles[i].alive = true;
                particles[i].reset();
                switch (type) {
                    case 0:
                        // ax and ay are random signs, and vx and vy take the same signs, so speed
                        // grows by 1 each step: vx 3 with ax 1 moves 3, 4, 5 px.
                        particles[i].ax = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                        particles[i].ay = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                        particles[i].vx = particles[i].ax * ((Math.abs(random.nextInt()) % 8) + 1);
                        particles[i].vy = particles[i].ay * ((Math.abs(random.nextInt()) % 6) + 1);
                        // v is 0, 1 or 2 and picks one of three colours.
                        if ((v = Math.abs(random.nextInt() % 3)) == 0) {
                            particles[i].color = 16777215;
                        }
                        if (v == 1) {
                            particles[i].color = 65535;
                        }
                        if (v == 2) {
                            particles[i].color = 14152249;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        particles[i].ax = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                        particles[i].ay = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                        particles[i].vx = particles[i].ax * ((Math.abs(random.nextInt()) % 4) + 1);
                        particles[i].vy = particles[i].ay * ((Math.abs(random.nextInt()) % 3) + 1);
                        if ((v = Math.abs(random.nextInt() % 3)) == 0) {
                            particles[i].color = 16247134;
                        }
                        if (v == 1) {
                            particles[i].color = 16285788;
                        }
                        if (v == 2) {
                            particles[i].color = 65280;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        particles[i].color = 16777215;
                        // Type 2 moves a constant 1 px left and 1 px down per step.
                        particles[i].vx = -1;
                        particles[i].vy = 1;
                        particles[i].ay = 0;
                        particles[i].ax = 0;
                        // Positions are relative to the origin: x spans the screen width and y
                        // runs from 0 to mapHeight.
                        particles[i].length = Math.abs(random.nextInt()) % 10;
                        particles[i].x = Math.abs(random.nextInt()) % GameData.canvas.screenWidth;
                        particles[i].y = Math.abs(random.nextInt()) % GameData.mapHeight;
                        break;
                    case 3:
                        // Type 3 particles never move and end only by age, after 3000 ms.
                        particles[i].vy = 0;
                        particles[i].vx = 0;
                        particles[i].ay = 0;
                        particles[i].ax = 0;
                        particles[i].x = Math.abs(random.nextInt()) % GameData.canvas.screenWidth;
                        // Static dots are placed in the top quarter of mapHeight.
                        particles[i].y = Math.abs(random.nextInt()) % (GameData.mapHeight / 4);
                        if ((v = Math.abs(random.nextInt() % 3)) == 0) {
                            particles[i].color = 16777215;
                        }
                        if (v == 1) {
                            particles[i].color = 14474460;
                        }
                        if (v == 2) {
                            particles[i].color = 12632256;
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    private boolean isOffscreen(int i) {
        // Bounds are tested on the screen position; a particle exactly on the right or bottom edge
        // still counts as inside.
        int sx = particles[i].x + originX;
        int sy = particles[i].y + originY;
        // Types 2 and 3 are bounded to 0..mapHeight vertically; the others to viewTop..viewTop +
        // mapHeight.
        switch (type) {
            case 2:
            case 3:
                return sx < 0 || sx > GameData.canvas.screenWidth || sy < 0 || sy > GameData.mapHeight;
            default:
                return sx < 0 || sx > GameData.canvas.screenWidth || sy < GameData.viewTop || sy > GameData.viewTop + GameData.mapHeight;
        }
    }

    /**
     * With interval 40 and 16 ms frames, tickAccum reads 16, 32, 48, so a step happens on every
     * third frame. A particle's age grows by only the current delta per step, not by the whole
     * accumulated time.
     */
    public final void update(int delta) {
        elapsed += delta;
        tickAccum += delta;
        if (tickAccum > interval) {
            // Spawning comes first, so a revived particle is aged, checked and moved in the same
            // step.
            spawn();
            for (int index = 0; index < count; index++) {
                if (particles[index].alive) {
                    particles[index].age += delta;
                    // Bounds are checked before moving, so a particle that has just left is
                    // removed on the following step.
                    if (particles[index].age > maxAge || isOffscreen(index)) {
                        particles[index].alive = false;
                    } else {
                        // Position moves by the old velocity before acceleration changes it.
                        particles[index].x += particles[index].vx;
                        particles[index].y += particles[index].vy;
                        particles[index].vx += particles[index].ax;
                        particles[index].vy += particles[index].ay;
                    }
                }
            }
            tickAccum = 0;
        }
        if (lifetime > 0 && elapsed > lifetime) {
            stop();
        }
    }

    /**
     * Types 0 and 1 draw a 4 px disc and type 3 a 1 px dot; type 2 draws a streak from the point
     * going length px left and 1.2 × length down, so length 5 gives 5 left and 6 down.
     */
    public final void render(Graphics graphics) {
        for (int i = 0; i < count; i++) {
            if (particles[i].alive) {
                graphics.setColor(particles[i].color);
                switch (type) {
                    case 0:
                    case 1:
                        graphics.fillArc(originX + particles[i].x, originY + particles[i].y, 4, 4, 0, 360);
                        break;
                    case 2:
                        graphics.drawLine(originX + particles[i].x, originY + particles[i].y, (originX + particles[i].x) - particles[i].length, originY + particles[i].y + ((particles[i].length * 12) / 10));
                        break;
                    case 3:
                        graphics.fillArc(originX + particles[i].x, originY + particles[i].y, 1, 1, 0, 360);
                        break;
                }
            }
        }
    }
}
