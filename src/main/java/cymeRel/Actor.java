/*
 * Implements every kind of in-game actor as one Sprite subclass, told apart by a byte type chosen
 * when it is built: the hero, enemies, shots, short effects, signs, moving platforms, lifts and
 * pushable blocks. The panel calls tick once per frame with the elapsed milliseconds. tick
 * advances the timers and the animation, runs updateAI for timed behaviour and despawning, and
 * moves the actor according to phase. For the hero it also collects map pickups, then
 * updateVisuals places the companion sprites, and updateInteractions tests hits last. Actors share
 * state through GameData and GameData.panel: the character map grid, the sprite list walked from
 * lastSprite through next, and scratch fields such as contactX, contactY, hitCode and the
 * knockback values. A hit flows from setInteraction and overlaps in the hitter into applyHit on
 * the target, and on into onDefeat once cooldown, used as hit points, runs out.
 */
package cymeRel;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import cymeRel.effects.ScreenTransition;

/**
 * The Actor is the main drawn sprite. Its optional bodySprite, overlaySprite and extraSprite move
 * with it through setFlipped, addToLayers, removeSelf and updateVisuals, so adding a companion
 * means handling it in all four places.
 */
public final class Actor extends Sprite {
    /**
     * For a riding hero (phase 3) this is the actor it rides, and tick puts position at
     * owner.position plus acceleration.intPart; applyHit and landOnGround read it then. A type 20
     * keeps here the type 22 or type 23 it lifts, and the type 21 plate made by a type 20 holds
     * that type 20.
     */
    public Actor owner = null;
    /**
     * Link to the next entry of the panel's sprite list; every scan in this class starts at
     * GameData.panel.lastSprite and follows next until null.
     */
    public Actor next = null;
    public Actor prev = null;
    /**
     * Serves as hit points. applyHit subtracts GameData.hitCode while cooldown is larger than it,
     * and otherwise sets it to 0 and calls onDefeat. The hero starts at GameData.panel.maxHealth,
     * and collectCoin and item 112 raise it again.
     */
    public int cooldown;
    /**
     * Box size used for tile probes, landing, overlap tests and placeSprite mirroring. It can
     * differ from the image frame: type 1 draws 30x20 frames but keeps a height of 40.
     */
    public int width;
    public int height;
    /**
     * Only an active actor runs its own hit tests in updateInteractions. Being hit does not need
     * it, because a target is reached through another actor's scan.
     */
    public boolean active = false;
    /**
     * Milliseconds of protection, counted down in tick. Teams 1 and 4, and team 2 except a type
     * 18, skip targets whose hitTimer is positive. Teams 0 and 5 do not test the hero while its
     * hitTimer is nonzero, and the hero's sprites blink while it runs. onDefeat sets it to 10000.
     */
    public int hitTimer = 0;
    /**
     * Corner of the hit box relative to position, with hitWidth and hitHeight as its size. When
     * the actor faces left, overlaps mirrors the horizontal part and measures offsetX back from
     * position + width.
     */
    public int offsetX;
    public int offsetY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Collision role read by updateInteractions. Teams 0 and 5 test the hero, 1 and 4 test team 0
     * actors, 2 tests teams 0 and 1, and 3 tests nothing. findNearestTarget also only picks team 0
     * actors.
     */
    public byte team = 0;
    public Sprite bodySprite;
    public Sprite overlaySprite;
    public Sprite extraSprite;
    /**
     * Selects the per-type branch in the constructor and in each switch below. Type 24 exists only
     * during construction and is stored as type 1.
     */
    public byte type = 0;
    /**
     * Per-type mode. For the hero, 0 is normal, 1 is set by prepareAttack, 2 to 4 and 11 by
     * startAction, 5 by startDive, 8 to 10 and 12 by shoot, 7 after a survived hit, 13 after
     * defeat, and 14 while a lift or a push runs. Other types reuse numbers with their own
     * meaning, though 7 and 13 keep the same two roles for several of them.
     */
    public byte state = 0;
    /**
     * Motion model chosen in tick. Phase 1 moves in a straight line, with velocity as horizontal
     * speed and acceleration as vertical speed. Phase 0 walks on tiles or falls under gravity. Any
     * other value (3 is the one used) follows owner.
     */
    public byte phase = 0;
    /**
     * Horizontal position here and vertical position below, both in fixed point, with intPart as
     * the pixel coordinate. Vertical values grow downward: a fall adds to them, and actors below
     * GameData.mapHeight are removed.
     */
    public FixedPoint position = new FixedPoint(0);
    public FixedPoint verticalPosition = new FixedPoint(0);
    /**
     * Height at which the current fall began. The phase-0 fall in tick recomputes the height from
     * it each tick, so code that starts a fall by hand must set it, as shoot does for type 3
     * shots.
     */
    public FixedPoint prevPosition = new FixedPoint(0);
    /**
     * Has three uses. In phase 1 it is the vertical speed. In a phase-0 fall it is the starting
     * vertical speed, multiplied by fallTime, and negative values lift. While riding, its intPart
     * holds the horizontal offset from owner.
     */
    public FixedPoint acceleration = new FixedPoint(0);
    /**
     * Height before the latest fall step. tick starts its landing scan from the row under this
     * height's bottom edge, and applyHit compares against it to tell whether the hero is moving
     * down.
     */
    public FixedPoint groundPosition = new FixedPoint(0);
    /**
     * Milliseconds since the fall began. A pushed type 22 reuses it to hold the x coordinate where
     * beginLaunch wants it to stop.
     */
    public int fallTime = 0;
    /**
     * Horizontal speed, added to position on every tick in every phase. Facing left is expressed
     * by storing the negated value next to each facing check.
     */
    public FixedPoint velocity = new FixedPoint(0);
    /**
     * Milliseconds spent in the current state. Most state changes reset it, and updateAI and
     * updateVisuals compare it with thresholds between 300 and 2500.
     */
    public int stateTimer = 0;
    public boolean grounded = true;
    /**
     * Animation installed by setFrames. frameSequence holds the frame indices given to Sprite, and
     * frameDurations how many milliseconds each step shows; tick steps frameIndex through both.
     */
    public int[] frameSequence;
    public int[] frameDurations;
    public boolean facingLeft = false;
    public int frameCount = 0;
    /**
     * Current step in frameSequence. Code that jumps to a step by hand also resets frameTime, so
     * the step gets its full duration.
     */
    public int frameIndex = 0;
    public int frameTime = 0;
    /**
     * Scratch for the frame advance in tick: the time left over once the current step's duration
     * has run out.
     */
    public int frameRemainder = 0;
    /**
     * For the hero, the bodySprite frame shown during strikes and shots. For type 1, a pose from 0
     * to 9 that updateVisuals maps to an overlay placement and a hit box; poses 4 and 9 have no
     * overlay.
     */
    public int animation = 0;
    /**
     * Frame shown on overlaySprite. The value -1, used by type 1, leaves the overlay frame and its
     * visibility untouched.
     */
    public int orientation = 0;
    /**
     * Pixel offsets of bodySprite from position for most types. Type 19 keeps in spriteOffsetY the
     * pixel distance up to its '%' row. Type 20 uses both as map rows: spriteOffsetY is the row
     * its bottom edge travels to, and spriteOffsetX is the row it returns to afterwards.
     */
    private int spriteOffsetX = 0;
    private int spriteOffsetY = 0;
    /**
     * Shot lane chosen by findNearestTarget: 0 for level, 1 for a target higher than the hero, 2
     * for a lower one. useItem passes it to shoot.
     */
    public byte lane = 0;

    /**
     * Only forwards to Sprite, which needs an image and a frame size when built; the public
     * constructor then picks the real image for each type.
     */
    private Actor(Image image, int width, int height) {
        super(image, width, height);
    }

    /**
     * Builds an actor of the given type. Types without a case keep the tile image at 30x40 and the
     * field defaults, with no animation installed. Some types also change the map or the panel:
     * type 20 draws tiles and adds a type 21, type 22 marks '$' cells, and type 23 raises
     * GameData.panel.sceneState.
     */
    public Actor(byte type) {
        // Every actor starts on the tile image at 30x40, and the cases below switch image and
        // frame size where they need to.
        this(GameData.panel.tileImage, 30, 40);
        this.type = type;

        switch (this.type) {
            // The hero. bodySprite carries its pose and the hidden 60x40 overlaySprite the strike
            // picture; the main animation comes from later setFrames calls. Hit points start at
            // the panel's maxHealth, and team 1 lets it hit team 0 actors while it is active.
            case 0 : { //hero
                setImage(GameData.panel.tileImage, 30, 40);
                width = 30;
                height = 40;
                state = 0;
                bodySprite = new Sprite(GameData.panel.tileImage, 30, 40);
                bodySprite.setFrameSequence(new int[] {7, 8, 9, 10, 11, 12, 13, 14, 26, 27, 28});
                overlaySprite = new Sprite(GameData.panel.tileImage, 60, 40);
                overlaySprite.setFrameSequence(new int[] {10, 11, 12, 19});
                overlaySprite.setVisible(false);
                phase = 0;
                team = 1;
                cooldown = GameData.panel.maxHealth;
                position.set(0,0);
                verticalPosition.set(0,0);
                break;
            }
            // Type 24 builds the same actor as type 1. It is stored as type 1 with a random pose 0
            // or 1 and one hit point fewer (2 instead of 3), while a plain type 1 gets pose 4. The
            // main image is 30x20 but the box stays 30x40, which is why updateVisuals draws it 20
            // pixels lower.
            case 1 :
            case 24 :
            {
                setImage(GameData.panel.tileImage, 30, 20);
                width = 30;
                height = 40;
                bodySprite = new Sprite(GameData.panel.tileImage, 30, 40);
                bodySprite.setImage(GameData.panel.tileImage, 30, 40);
                bodySprite.setFrameSequence(GameData.panel.crateFrames);
                bodySprite.setVisible(true);
                animation = 0;
                overlaySprite = new Sprite(GameData.panel.tileImage, 50, 20);
                overlaySprite.setFrameSequence(new int[] {39, 60, 45});
                overlaySprite.setVisible(false);
                extraSprite = new Sprite(GameData.panel.tileImage, 10, 20);
                extraSprite.setFrameSequence(new int[] {200, 305, 335, 230});
                // extraSprite shows frame 0 in about one case in three (a random value divisible
                // by 3) and frame 1 otherwise. Frame 0 lets the actor deflect type 4 shots in
                // updateInteractions and changes its random choices in updateVisuals.
                int k = (Math.abs(GameData.panel.random.nextInt()) % 3 == 0) ? 0 : 1;
                extraSprite.setFrame(k);
                extraSprite.setVisible(true);
                phase = 0;
                team = 0;
                cooldown = 3;
                state = 0;
                active = true;
                verticalPosition.set(-20,0);
                if( this.type == 24)
                {
                    this.type = 1;
                    animation = Math.abs(GameData.panel.random.nextInt()) % 2;
                }
                else
                {
                    animation = 4;
                }
                if(animation != 4)
                {
                    cooldown--;
                }
                // Picks the opening behaviour from a value 0 to 9: 6 to 9 (four in ten) walk, 2 to
                // 5 stand, and 0 or 1 go into state 1 through prepareAttack.
                k = Math.abs(GameData.panel.random.nextInt()) % 10;
                if( k > 5 )
                {
                    startMoving();
                }
                else if( k > 1 )
                {
                    idle();
                }
                else
                {
                    prepareAttack();
                }

                break;
            }


            // Walks at GameData.speedSlowReverse with 2 hit points and a narrow 10x20 hit box that
            // starts one pixel above its top edge.
            case 2 : {
                GameScreen.playSound(4);
                setImage(GameData.panel.panelImage, 37, 20);
                width = 38;
                height = 20;
                setFrames(GameData.panel.walkFrames, GameData.panel.walkDelays);
                state = 0;
                grounded = true;
                phase = 0;
                verticalPosition.set(0,0);
                velocity.copyFrom(GameData.speedSlowReverse);
                team = 0;
                active = true;
                this.offsetX = 0;
                offsetY = -1;
                hitWidth = 10;
                hitHeight = 20;
                cooldown = 2;
                break;
            }

            // Body of an arcing shot. Team 3 keeps it out of hit tests. It starts airborne, and
            // when the phase-0 fall in tick lands it, fireBolt replaces it with a type 6 bolt.
            case 3 : {
                setImage(GameData.panel.spriteImage, 10, 10);
                width = 10;
                height = 10;
                int[] myFrames = GameData.panel.spinFrames;
                int[] myFrameDurations = GameData.panel.spinDelays;
                setFrames(myFrames, myFrameDurations);
                state = 0;
                phase = 0;
                grounded = false;
                team = 3;
                break;
            }


            // Straight shot on team 4, so it hits team 0 actors, moving in phase 1. Its 8x8 hit
            // box is inset by one pixel on each side of the 10x10 frame.
            case 4 : { //projectile
                GameScreen.playSound(9);
                setImage(GameData.panel.spriteImage, 10, 10);
                width = 10;
                height = 10;
                setFrames(GameData.panel.flameFrames, GameData.panel.flameDelays);
                state = 0;
                phase = 1;
                grounded = true;
                team = 4;
                active = true;
                this.offsetX = 1;
                offsetY = 1;
                hitWidth = 8;
                hitHeight = 8;
                break;
            }

            // Team 0 with hitCode 1, so touching the hero costs one hit point; it moves in a
            // straight line (phase 1). Both start coordinates are -320 times its own speed divided
            // by GameData.speedSlow.value, one time factor applied to velocity and to
            // acceleration, so the start lies back along the line it then travels. Type 10 uses
            // -230 instead.
            case 5 : {
                setImage(GameData.panel.spriteImage, 20, 20);
                setFrames(GameData.panel.idleFrames, GameData.panel.idleDelays);
                width = 20;
                height = 20;
                grounded = true;
                state = 0;
                phase = 1;
                active = true;
                this.offsetX = 0;
                offsetY = 15;
                hitWidth = 5;
                hitHeight = 5;
                velocity.copyFrom(GameData.liftSmaller);
                acceleration.copyFrom(GameData.riseAlt);
                position.set((int) ((-320 * GameData.liftSmaller.value)/GameData.speedSlow.value), 0);
                verticalPosition.set((int) ((-320 * GameData.riseAlt.value)/GameData.speedSlow.value), 0);
                cooldown = 1;
                team = 0;
                break;
            }

            // Bolt on team 2 that deals 3 damage to teams 0 and 1. Its 24x24 hit box reaches two
            // pixels past the 20x20 frame on every side. A positive or negative state set by the
            // spawner makes it spread along the ground in updateAI.
            case 6 : {
                GameScreen.playSound(11);
                setImage(GameData.panel.spriteImage, 20, 20);
                width = 20;
                height = 20;
                int[] myFrames = GameData.panel.jumpHeights;
                int[] myFrameDurations = GameData.panel.moveSpeeds;
                setFrames(myFrames, myFrameDurations);
                grounded = true;
                phase = 1;
                team = 2;
                this.offsetX = -2;
                offsetY = -2;
                hitWidth = 24;
                hitHeight = 24;
                break;
            }

            // Short effects that never collide (team 3); updateAI removes them once the animation
            // reaches step 2.
            case 7 : { //effect
                setImage(GameData.panel.spriteImage, 10, 10);
                width = 10;
                height = 10;
                setFrames(GameData.panel.blastFrames, GameData.panel.blastDelays);
                phase = 1;
                grounded = true;
                team = 3;
                break;
            }

            case 8 : { //effect
                setImage(GameData.panel.spriteImage, 10, 10);
                width = 10;
                height = 10;
                setFrames(GameData.panel.smokeFrames, GameData.panel.smokeDelays);
                phase = 1;
                grounded = true;
                team = 3;
                break;
            }



            // Like type 5, but it starts airborne and its defeat gives more mana. At animation
            // step 1 updateAI removes it and repaints the cell it sits on, marking that cell 'F'.
            case 10 : {
                setImage(GameData.panel.spriteImage, 20, 20);
                setFrames(GameData.panel.slideFrames, GameData.panel.slideDelays);
                width = 20;
                height = 20;
                grounded = false;
                state = 0;
                phase = 1;
                active = true;
                this.offsetX = 0;
                offsetY = 15;
                hitWidth = 5;
                hitHeight = 5;
                velocity.copyFrom(GameData.liftSmaller);
                acceleration.copyFrom(GameData.riseAlt);
                position.set((int) ((-230 * GameData.liftSmaller.value)/GameData.speedSlow.value), 0);
                verticalPosition.set((int) ((-230 * GameData.riseAlt.value)/GameData.speedSlow.value), 0);
                cooldown = 1;
                team = 0;
                break;
            }

            // Thrown object that hurts the hero (team 0). Its box is 13x10 on a 20x10 frame. After
            // a hit, updateInteractions swaps in GameData.panel.throwFramesAlt with state 7, and
            // updateAI restores the normal frames at step 1.
            case 13 : {
                int[] myFrames = GameData.panel.throwFrames;
                int[] myFrameDurations = GameData.panel.throwDelays;
                setImage(GameData.panel.spriteImage, 20, 10);
                setFrames(myFrames, myFrameDurations);
                width = 13;
                height = 10;
                active = true;
                this.offsetX = 2;
                offsetY = 0;
                hitWidth = 9;
                hitHeight = 9;
                team = 0;
                cooldown = 1;
                position.set(3, 0);
                verticalPosition.set(height, 0);
                phase = 1;
                break;
            }

            // Inactive and on team 0, so it never runs its own scan but the hero's strikes and
            // shots can hit it. Its defeat replaces it with four type 6 bolts.
            case 14 : {
                setImage(GameData.panel.spriteImage, 20, 20);
                setFrames(GameData.panel.catchFrames, GameData.panel.catchDelays);
                width = 20;
                height = 20;
                active = false;
                team = 0;
                phase = 1;
                cooldown = 1;
                break;
            }

            // Moving actor that costs the hero 2 hit points over its full 30x40 box. Types 53 and
            // 55 spawn it in their state 2 and set it going with startMoving.
            case 17 : {
                setImage(GameData.panel.tileImage, 30, 40);
                width = 30;
                height = 40;
                state = 0;
                phase = 1;
                team = 0;
                active = true;
                this.offsetX = 0;
                offsetY = 0;
                hitWidth = 30;
                hitHeight = 40;

                setFrames(GameData.panel.victoryFrames, GameData.panel.victoryDelays);
                cooldown = 1;
                break;
            }

            // Platform on team 5 with hitCode -1, so touching the hero can let the hero land on it
            // and ride. The 60x10 hit box covers the lower half of its 20-pixel frame.
            case 18 : {
                int[] myFrames = new int[] {29};
                int[] myFrameDurations = new int[] {5000};
                setImage(GameData.panel.spriteImage, 60, 20);
                width = 60;
                height = 20;
                setFrames(myFrames, myFrameDurations);
                phase = 1;
                verticalPosition.set(0, 0);
                team = 5;
                active = true;
                this.offsetX = 0;
                offsetY = 10;
                hitWidth = 60;
                hitHeight = 10;
                break;
            }

            // Moving pole platform that runs along a row of '%' cells (see tick). Its 40x10 hit
            // box lies 30 pixels below its top and starts 20 pixels left of position. On team 2
            // with hitCode -1, only the hero reacts to it.
            case 19 : {
                int[] myFrames = new int[] {21};
                int[] myFrameDurations = new int[] {5000};
                setImage(GameData.panel.spriteImage, 40, 40);
                width = 40;
                height = 20;
                setFrames(myFrames, myFrameDurations);
                phase = 1;

                team = 2;
                active = true;
                this.offsetX = -20;
                offsetY = 30;
                hitWidth = 40;
                hitHeight = 10;
                state = 0;
                // GameData.spawnX and GameData.spawnY are the spawn point in pixels. The search
                // needs a '%' cell above it in the same column, or the index runs past the array.
                int x = GameData.spawnX / 20;
                int y = GameData.spawnY / 20 - 1;
                int i = y;
                // search upwards for the '%' cell above the spawn point
                do {
                    i--;
                } while (GameData.panel.mapGrid[x][i] != '%');

                spriteOffsetX = 4;
                // spriteOffsetY becomes the negative pixel distance up to the '%' row. Example:
                // spawnY 200 gives y 9; with '%' at row 5, i ends at 5, spriteOffsetY is -80, and
                // the switch below sees 3 free cells.
                spriteOffsetY = (byte) ((i - y) * 20);
                bodySprite = new Sprite(GameData.panel.spriteImage, 8, 16);
                bodySprite.setFrameSequence(new int[] {172});

                // Picks pole pieces for the free cells between the '%' row and the spawn row: one
                // cell gets a 20-pixel piece, two a 40-pixel piece, three 40 plus 20, and four 40
                // plus 40. Any other count leaves overlaySprite and extraSprite null, which
                // updateVisuals checks for.
                switch (y - i - 1) {
                    case 4 :
                        overlaySprite = new Sprite(GameData.panel.spriteImage, 10, 40);
                        overlaySprite.setFrameSequence(new int[] {89});
                        extraSprite = new Sprite(GameData.panel.spriteImage, 10, 40);
                        extraSprite.setFrameSequence(new int[] {89});
                        break;

                    case 3 :
                        overlaySprite = new Sprite(GameData.panel.spriteImage, 10, 40);
                        overlaySprite.setFrameSequence(new int[] {89});
                        extraSprite = new Sprite(GameData.panel.spriteImage, 10, 20);
                        extraSprite.setFrameSequence(new int[] {184});
                        break;

                    case 2 :
                        overlaySprite = new Sprite(GameData.panel.spriteImage, 10, 40);
                        overlaySprite.setFrameSequence(new int[] {89});
                        break;

                    case 1 :
                        overlaySprite = new Sprite(GameData.panel.spriteImage, 10, 20);
                        overlaySprite.setFrameSequence(new int[] {184});
                        break;
                }
                position.set(0, 0);
                verticalPosition.set(-20, 0);
                // Horizontal speed of 375 raw fixed-point units; tick turns it round wherever the
                // '%' row ends.
                velocity.set(0, 375);

                break;
            }

            // Lift that carries a block or the hero between two rows. Row 0 of the map holds three
            // single-digit cells from the spawn column on: the travel row, the plate column
            // relative to the spawn, and the plate row. parseByte and parseInt throw if any of
            // them is not a digit.
            case 20 : {
                setImage(GameData.panel.spriteImage, 40, 40);
                int[] myFrames = new int[] {21};
                int[] myFrameDurations = new int[] {5000};
                setFrames(myFrames, myFrameDurations);

                position.set(0, 0);
                verticalPosition.set(-20, 0);
                velocity.set(0,0);

                phase = 1;
                team = 2;
                active = false;
                this.offsetX = 0;
                offsetY = 30;
                hitWidth = 40;
                hitHeight = 10;

                state = 0;
                bodySprite = new Sprite(GameData.panel.spriteImage, 20, 20);
                bodySprite.setFrameSequence(new int[] {93});


                int x = GameData.spawnX / 20;
                int y = GameData.spawnY / 20;
                // Example: spawn column 12 with digits 9, 7 and 4 sets the travel row to 9 and
                // puts the type 21 plate at x (7 - 5 + 12) * 20 = 280 and y 4 * 20 = 80.
                String value = String.valueOf(GameData.panel.mapGrid[x][0]);
                spriteOffsetY = Byte.parseByte(value);
                value = String.valueOf(GameData.panel.mapGrid[x + 1][0]);
                int plateColumn = Integer.parseInt(value);
                value = String.valueOf(GameData.panel.mapGrid[x + 2][0]);
                int plateRow = Integer.parseInt(value);
                Actor plat = new Actor((byte) 21);
                GameData.panel.addSprite(plat);
                plat.position.set((plateColumn -5 + x) * 20, 0);
                plat.verticalPosition.set(plateRow * 20, 0);
                plat.owner = this;
                // Marks the two cells in the row below the spawn point as '+', unless they are
                // already solid; clearPlatform in destroy and attachTo removes them again.
                markPlatform(GameData.spawnX, GameData.spawnY + 20);


                int i;

                // The condition tests a cell and then steps i up, so the loop stops with i one row
                // above the first '%' at or above the spawn row; the i++ below brings it back onto
                // that row.
                for(i = y; GameData.panel.mapGrid[x][i--] != '%'; );
                i++;
                // Draws the shaft: tiles 59 and 65 in the '%' row, then 105 and 106 in each row
                // below it until a solid cell in column x.
                GameData.panel.setWorldTile(GameData.panel.frontLayers, x, i, 59);
                GameData.panel.setWorldTile(GameData.panel.frontLayers, x + 1, i, 65);
                while (!GameData.panel.isSolidAt(x, ++i)) {
                    GameData.panel.setWorldTile(GameData.panel.frontLayers, x, i, 105);
                    GameData.panel.setWorldTile(GameData.panel.frontLayers, x + 1, i, 106);
                }
            break;
            }

            // Control plate made by a type 20. It is on team 2 with hitCode -2, so touching the
            // hero only records it as GameData.panel.focusSprite.
            case 21 : {
                setImage(GameData.panel.spriteImage, 20, 20);
                int[] myFrames = new int[] {94};
                int[] myFrameDurations = new int[] {5000};
                setFrames(myFrames, myFrameDurations);
                active = true;
                team = 2;
                phase = 1;
                width = 20;
                height = 20;
                hitWidth = 20;
                hitHeight = 20;
                this.offsetX = 0;
                offsetY = 0;
                break;
            }

            // Pushable block, 40 wide and 40 high, on team 2 with hitCode -2. The hero records it
            // as pushTarget, and it hurts other actors only while airborne. It marks its two top
            // cells as '$' in the row above the spawn point.
            case 22 : {
                setImage(GameData.panel.spriteImage, 40, 40);
                int[] myFrames = new int[] {26};
                int[] myFrameDurations = new int[] {5000};
                setFrames(myFrames, myFrameDurations);
                team = 2;
                active = true;
                this.offsetX = 0;
                offsetY = 0;
                hitWidth = 40;
                hitHeight = 39;
                // A box width of 39 with a 40-wide hit box. tileX(2) uses 39 / 2 * 2 = 38, so the
                // right probe stays inside the block's second cell.
                width = 39;
                height = 40;
                phase = 1;
                markSolid(GameData.spawnX, GameData.spawnY - 20);
                verticalPosition.set(-20, 0);
                break;
            }

            // Rideable carrier. Each one raises GameData.panel.sceneState, which addToLayers uses
            // to layer other actors and which destroy lowers again. On team 5 with hitCode -3, it
            // reacts only with the hero, letting it ride when it falls onto the carrier.
            case 23 : {
                GameData.panel.sceneState++;
                setImage(GameData.panel.overlayImage, 50, 40);
                width = 50;
                height = 40;
                setFrames(new int[] {0, 1, 2, 3}, new int[] {5000, 5000, 5000, 5000});

                bodySprite = new Sprite(GameData.panel.overlayImage, 30, 20);
                bodySprite.setFrameSequence(new int[] {9, 19});
                overlaySprite = new Sprite(GameData.panel.overlayImage, 15, 40);
                overlaySprite.setFrameSequence(new int[] {16, 17});
                phase = 1;
                state = 0;
                active = true;
                this.offsetX = 23;
                offsetY = 6;
                hitWidth = 2;
                hitHeight = 2;
                team = 5;
                verticalPosition.set(-20, 0);
                break;
            }

            // Static signs chosen by type: 50 shows bodySprite frame 1, 51 frame 2 and 52 frame 0
            // of the sequence {1, 2, 8}. Team 3 keeps them out of hit tests, and animateSign and
            // idle switch their main animation.
            case 50 :
            case 51 :
            case 52 : {
                setImage(GameData.panel.spriteImage, 20, 10);
                width = 20;
                height = 40;
                state = 0;
                setFrames(new int[] {26}, new int[] {5000});
                bodySprite = new Sprite(GameData.panel.spriteImage, 20, 20);
                bodySprite.setFrameSequence(new int[] {1, 2, 8});
                bodySprite.setVisible(true);
                switch (this.type) {
                    case 50 : {
                        bodySprite.setFrame(1);
                        break;
                    }
                    case 51 : {
                        bodySprite.setFrame(2);
                        break;
                    }
                    case 52 : {
                        bodySprite.setFrame(0);
                        break;
                    }
                }

                overlaySprite = new Sprite(GameData.panel.spriteImage, 20, 20);
                overlaySprite.setFrameSequence(new int[] {7});
                overlaySprite.setVisible(true);
                phase = 0;
                verticalPosition.set(-20,0);
                idle();
                team = 3;
                break;
            }

            // Has 5 hit points. Its startMoving picks GameData.speedSlow when facing left and
            // speedSlowReverse otherwise, the opposite pairing to the hero's.
            case 53: {
                setImage(GameData.panel.tileImage, 30, 20);
                width = 30;
                height = 40;
                state = 0;
                bodySprite = new Sprite(GameData.panel.tileImage, 30, 40);
                bodySprite.setFrameSequence(new int[] {62, 63, 64, 65, 60, 67});
                phase = 0;
                verticalPosition.set(-20,0);
                idle();
                team = 0;

                idle();
                cooldown = 5;

                break;

            }

            // Static team 3 actor with one frame on the main sprite and one on bodySprite.
            case 54 : {
                setImage(GameData.panel.spriteImage, 20, 20);
                width = 20;
                height = 40;
                state = 0;
                setFrames(new int[] {6}, new int[] {5000});
                bodySprite = new Sprite(GameData.panel.spriteImage, 20, 20);
                bodySprite.setFrameSequence(new int[] {0});
                bodySprite.setVisible(true);
                phase = 0;
                verticalPosition.set(-20,0);
                idle();
                team = 3;
                break;
            }

            // Starts inactive with 150 hit points, facing left unless the panel is paused. It
            // stays passive until applyHit answers its first hit by setting state 0 and active,
            // after which updateVisuals drives it.
            case 55 : {
                setImage(GameData.panel.tileImage, 30, 20);
                width = 30;
                height = 40;
                state = 0;
                bodySprite = new Sprite(GameData.panel.tileImage, 30, 40);
                bodySprite.setFrameSequence(new int[] {0, 1, 2});
                phase = 0;
                verticalPosition.set(-20,0);
                idle();
                team = 0;
                active = false;
                this.offsetX = 0;
                offsetY = 0;
                hitWidth = 20;
                hitHeight = 40;
                if(!GameData.panel.paused) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                cooldown = 150;
                break;
            }

            // Static team 3 actor whose bodySprite is drawn 20 pixels above the main sprite.
            case 56 : {
                setImage(GameData.panel.spriteImage, 20, 40);
                width = 20;
                height = 40;
                state = 0;
                setFrames(new int[] {49}, new int[] {5000});
                bodySprite = new Sprite(GameData.panel.spriteImage, 20, 20);
                bodySprite.setFrameSequence(new int[] {102});
                bodySprite.setVisible(true);
                phase = 0;
                verticalPosition.set(-20,0);
                team = 3;
                break;
            }
        }
    }


    /**
     * Mirrors the main sprite and each companion together. Returning early when nothing changes
     * avoids setting the transform again; positions are mirrored separately by placeSprite.
     */
    public final void setFlipped(boolean flag) {
        if (facingLeft == flag) {
            return;
        }
        facingLeft = flag;
        if (facingLeft) {
            setTransform(Sprite.TRANS_MIRROR);
            if (bodySprite != null) {
                bodySprite.setTransform(Sprite.TRANS_MIRROR);
            }
            if (overlaySprite != null) {
                overlaySprite.setTransform(Sprite.TRANS_MIRROR);
            }
            if (extraSprite != null) {
                extraSprite.setTransform(Sprite.TRANS_MIRROR);
            }
        } else {
            setTransform(Sprite.TRANS_NONE);
            if (bodySprite != null) {
                bodySprite.setTransform(Sprite.TRANS_NONE);
            }
            if (overlaySprite != null) {
                overlaySprite.setTransform(Sprite.TRANS_NONE);
            }
            if (extraSprite != null) {
                extraSprite.setTransform(Sprite.TRANS_NONE);
            }
        }
    }




    /**
     * LayerManager.insert pushes existing layers back, so among layers inserted at one index the
     * last is drawn in front. For the hero the overlay ends up over the body; for types 50 to 52
     * the actor itself is in front. Index 0 is frontmost. Other actors go 3 slots deeper for each
     * live type 23, counted by sceneState.
     */
    public final void addToLayers(LayerManager layers) {
        switch (type) {
            case 23:
                layers.insert(this, 3);
                layers.insert(bodySprite, 3);
                layers.insert(overlaySprite, 3);
                break;
            case 0:
                layers.insert(this, 0);
                layers.insert(bodySprite, 0);
                layers.insert(overlaySprite, 0);
                break;
            case 50 :
            case 51 :
            case 52 :
                layers.insert(bodySprite, 3);
                layers.insert(overlaySprite, 3);
                layers.insert(this, 3);
                break;
            default:
                // Example: with sceneState 2 these layers go in at index 3 + 2 * 3 = 9.
                layers.insert(this, 3 + GameData.panel.sceneState*3);
                if (bodySprite != null) {
                    layers.insert(bodySprite, 3 + GameData.panel.sceneState*3);
                }
                if (overlaySprite != null) {
                    layers.insert(overlaySprite, 3 + GameData.panel.sceneState*3);
                }
                if (extraSprite != null) {
                    layers.insert(extraSprite, 3 + GameData.panel.sceneState*3);
                }
        }
    }

    /**
     * Unlinks the actor and its sprites from the layers but leaves map marks in place. Types 20,
     * 22 and 23 need destroy so their '+' or '$' cells and the sceneState count are undone.
     */
    public final void removeSelf() {
        GameData.panel.removeSprite(this);
        GameData.panel.layers.remove(this);
        if (bodySprite != null) {
            GameData.panel.layers.remove(bodySprite);
        }
        if (overlaySprite != null) {
            GameData.panel.layers.remove(overlaySprite);
        }
        if (extraSprite != null) {
            GameData.panel.layers.remove(extraSprite);
        }
    }

    /**
     * Removes the actor, then undoes the map marks its type owns: the '+' cells under a type 20,
     * the '$' cells in a type 22's top row, or one count of sceneState for a type 23. A type 20
     * does not remove its type 21 plate here.
     */
    public final void destroy() {
        removeSelf();

        switch (type) {
            case 20: {
                // The row of the lift's bottom edge (y + 40) is where attachTo and updateVisuals
                // keep its '+' cells.
                clearPlatform(position.intPart, verticalPosition.intPart + 40);
                break;
            }
            case 22: {
                clearSolid(position.intPart, verticalPosition.intPart);
                return;
            }
            case 23:
                GameData.panel.sceneState--;
        }
    }
    /**
     * Installs an animation and restarts it at step 0 with no time spent, so tick gives the first
     * step its full duration. The durations array needs at least as many entries as the frames,
     * because tick indexes it with frameIndex taken modulo frameCount.
     */
    private void setFrames(int[] frames, int[] durations) {
        frameSequence = frames;
        frameDurations = durations;
        frameCount = frameSequence.length;
        setFrameSequence(frameSequence);
        frameIndex = 0;
        frameRemainder = 0;
        frameTime = 0;
    }
    /**
     * Positions a companion sprite. When facing left it reflects the x about the actor's box.
     * Example: position 100, width 30 and a 60-wide overlay asked for at x 100 gives 200 + 30 -
     * 100 - 60 = 70, so it spans 70 to 130 and sticks out to the left instead of the right.
     */
    private void placeSprite(Sprite spr, int xPos, int yPos) {
        if (facingLeft) {
            spr.setPosition(position.intPart * 2 + width - xPos - spr.getWidth(), yPos);
            return;
        }
        spr.setPosition(xPos, yPos);
    }

    /**
     * Marks the two cells a 40-pixel-wide block covers as '$', unless they are already solid. It
     * also clears any 'V' or 'v' cell in the next row down, together with its front tile.
     * GameData.contactX and GameData.contactY serve as scratch here and in the three helpers below, so
     * they overwrite the contact point stored by overlaps.
     */
    private static void markSolid(int xPos, int yPos) {
        GameData.contactX = xPos / 20;
        GameData.contactY = yPos / 20;
        if(!GameData.panel.isSolidAt(GameData.contactX, GameData.contactY)) {
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY] = '$';
        }
        if(!GameData.panel.isSolidAt(GameData.contactX + 1, GameData.contactY)) {
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] = '$';
        }
        // A 'V' under the block becomes '.' and a 'v' becomes '-', keeping the upper-case and
        // lower-case split that clearTile also uses; its front tile is erased.
        if(GameData.panel.mapGrid[GameData.contactX][GameData.contactY + 1] == 'V') {
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY + 1] = '.';
            GameData.panel.setWorldTile(GameData.panel.frontLayers, GameData.contactX, GameData.contactY + 1, 0);
        }
        if(GameData.panel.mapGrid[GameData.contactX][GameData.contactY + 1] == 'v') {
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY + 1] = '-';
            GameData.panel.setWorldTile(GameData.panel.frontLayers, GameData.contactX, GameData.contactY + 1, 0);
        }
        if(GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY + 1] == 'V') {
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY + 1] = '.';
            GameData.panel.setWorldTile(GameData.panel.frontLayers, GameData.contactX + 1, GameData.contactY + 1, 0);
        }
        if(GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY + 1] == 'v') {
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY + 1] = '-';
            GameData.panel.setWorldTile(GameData.panel.frontLayers, GameData.contactX + 1, GameData.contactY + 1, 0);
        }
    }

    /**
     * Marks the two cells from the given pixel point rightward as '+' unless they are already
     * solid; clearPlatform undoes only cells that still hold '+'.
     */
    private static void markPlatform(int xPos, int yPos) {
        GameData.contactX = xPos / 20;
        GameData.contactY = yPos / 20;
        if (!GameData.panel.isSolidAt(GameData.contactX, GameData.contactY)) {
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY] = '+';
        }
        if (!GameData.panel.isSolidAt(GameData.contactX + 1, GameData.contactY)) {
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] = '+';
        }
    }

    /**
     * Resets only cells that still hold '$', so cells that were already solid when markSolid ran
     * keep their content.
     */
    private static void clearSolid(int xPos, int yPos) {
        GameData.contactX = xPos / 20;
        GameData.contactY = yPos / 20;
        if (GameData.panel.mapGrid[GameData.contactX][GameData.contactY] == '$')
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY] = '.';
        if (GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] == '$')
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] = '.';
    }

    private static void clearPlatform(int xPos, int yPos) {
        GameData.contactX = xPos / 20;
        GameData.contactY = yPos / 20;
        if (GameData.panel.mapGrid[GameData.contactX][GameData.contactY] == '+')
            GameData.panel.mapGrid[GameData.contactX][GameData.contactY] = '.';
        if (GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] == '+')
            GameData.panel.mapGrid[GameData.contactX + 1][GameData.contactY] = '.';
    }

    public final void flipFacing() {
        setFlipped(!facingLeft);
    }

    /**
     * Begins a phase-0 fall from the current height. The fall in tick starts from prevPosition
     * with fallTime 0 and uses acceleration as the starting vertical speed, so callers may set
     * acceleration before or after this in the same step.
     */
    private void prepareFall() {
        phase = 0; grounded = false;
        prevPosition.copyFrom(verticalPosition);
        fallTime = 0;
    }

    /**
     * Called by tick when a grounded phase-0 actor has no solid cell under either foot. The hero
     * in state 5 jumps instead. Otherwise the hero, type 1 and type 2 pick their fall animations,
     * and every other type just starts falling with its current acceleration.
     */
    private void updateState() {
        switch (type) {

            case 0 : {//hero
                if(state == 5) {
                    release();
                    break;
                }
                // The hero drops with no starting vertical speed and shows step 1 of the pop
                // animation; strike states 2 to 4 are kept.
                prepareFall();
                if (state != 2 && state != 4 && state != 3) {
                    bodySprite.setVisible(true);
                    state = 0;
                }
                acceleration.set(0,0);
                setFrames(GameData.panel.popFrames, GameData.panel.popDelays);
                setFrame(1);
                break;
            }
            case 1 : {
                prepareFall();
                setImage(GameData.panel.tileImage, 30, 20);
                state = 0;
                bodySprite.setVisible(true);
                overlaySprite.setVisible(true);
                extraSprite.setVisible(true);
                setFrames(GameData.panel.rideFrames, GameData.panel.rideDelays);
                if( state == 7 ) return;
                try {
                    // Types 1 and 2 look three columns left of their left edge in the bottom map
                    // row. If that cell is solid they drop with no push; otherwise they take
                    // GameData.jumpHigh as starting vertical speed. A column outside the map
                    // throws, and the empty catch then leaves acceleration as it was.
                    if(GameData.panel.isSolidAt(tileX(0) - 3, GameData.panel.mapRows - 1) == true) {
                        acceleration.set(0,0);
                    } else {
                        acceleration.copyFrom(GameData.jumpHigh);
                    }
                }catch ( Exception ex ) {
                }

                break;
            }
            case 2 : {
                prepareFall();
                setFrames(GameData.panel.stopFrames, GameData.panel.stopDelays);
                // A type 2 in state 7 keeps its acceleration unchanged.
                if( state == 7 ) return;
                try {
                    if(GameData.panel.isSolidAt(tileX(0) - 3, GameData.panel.mapRows - 1) == true) {
                        acceleration.set(0,0);
                        setFrame(1);
                    } else {
                        acceleration.copyFrom(GameData.jumpHigh);
                    }
                }catch ( Exception ex ) {
                }

                break;
            }
            default: {
                prepareFall();
                break;
            }
        }
    }

    /**
     * Drops a grounded actor into a fall with no starting vertical speed. It does nothing in state
     * 7, or when the row under its feet is the last map row or beyond. tick calls it at random on
     * '<' cells for types 53 and 55.
     */
    public final void settle() {
        if (!grounded) return;
        if( state == 7 ) return;
        if(tileY(2) >= GameData.panel.mapRows - 1 ) return;
        prepareFall();
        acceleration.set(0,0);
        switch(type) {
            case 0 : {//hero
                if (state != 2 && state != 4 && state != 3) {
                    state = 0;
                    bodySprite.setVisible(true);
                }
                setFrames(GameData.panel.popFrames, GameData.panel.popDelays);
                setFrame(1);
                break;
            }
            default: {
                state = 0;
                break;
            }
        }
    }

    /**
     * Jump; states 7 and 13 cannot jump. In the air it works only with GameData.doubleJumpOwned, and
     * levelEnded then allows one such jump until a jump from the ground clears it. The air jump
     * leaves a type 8 puff at the feet.
     */
    public final void release() {
        if(state == 7 || state == 13) return;
        if (!grounded) {
            if (!GameData.doubleJumpOwned) return;
            if (GameData.panel.levelEnded) return;
            GameData.panel.levelEnded = true;
            Actor poof = new Actor((byte) 8);
            // The puff appears at the middle of the hero's 30-pixel width, 40 pixels down at its
            // feet.
            poof.position.set(position.intPart + 15, 0);
            poof.verticalPosition.set(verticalPosition.intPart + 40, 0);
            GameData.panel.addSprite(poof);
        } else {
            GameData.panel.levelEnded = false;
        }
        prepareFall();
        // The hero takes GameData.jumpDrift sideways, negated when facing left. In state 5 it
        // keeps the dash speed and takes GameData.diveJump instead of GameData.jumpHigh as its
        // starting vertical speed.
        if (type == 0 && state != 5) {
            if( facingLeft ) {
                velocity.set(0, (int) -GameData.jumpDrift.value );
            } else {
                velocity.copyFrom(GameData.jumpDrift);
            }
        }
        if(state == 5) {
            acceleration.copyFrom(GameData.diveJump);
        } else {
            acceleration.copyFrom(GameData.jumpHigh);
        }
        switch (type) {
            case 0: {
                // A jump out of state 11 hides the strike overlay that startAction showed.
                if (state == 11) {
                    overlaySprite.setVisible(false);
                }
                setFrames(GameData.panel.popFrames, GameData.panel.popDelays);
                bodySprite.setFrame(3);
                break;
            }
        }
        // Strike states 2 to 4 survive the jump so that their timers in updateAI still end them;
        // any other state returns to 0.
        if (state != 2 && state != 4 && state != 3) {
            state = 0;
            bodySprite.setVisible(true);
        }
    }

    /**
     * Puts a grounded hero or type 1 into state 1. A call while already in state 1 acts only when
     * riding (phase 3): startMoving returns the hero to state 0 and idle then stops it. updateAI
     * otherwise holds a riding hero in state 1.
     */
    public final void prepareAttack() {
        if (state == 1) {
            if (phase == 3) {
                startMoving();
                idle();
            }
            return;
        }
        if(!grounded || state == 7) return;
        switch (type) {
            // The hero hides its companions and stops hitting. updateAI plays the steps: step 1
            // moves at GameData.rollSpeed toward the facing side, step 2 stops, and step 3 ends it
            // through startMoving.
            case 0: { //hero
                overlaySprite.setVisible(false);
                active = false;
                bodySprite.setVisible(false);
                state = 1;
                setFrames(GameData.panel.jumpFrames, GameData.panel.jumpDelays);
                break;
            }
            // Type 1 switches bodySprite to 30x20 frames; updateVisuals then draws it 20 pixels
            // lower, with the raised overlay for poses 0 to 3.
            case 1: {
                state = 1;
                setFrames(GameData.panel.hangFrames, GameData.panel.hangDelays);
                bodySprite.setImage(GameData.panel.tileImage, 30, 20);
                bodySprite.setFrameSequence(new int[] {118, 118, 118, 118, 108});
                break;
            }
        }
    }

    /**
     * Sets the type's walking speed and animation and marks the actor grounded, without touching
     * phase; tick's landing code calls it after snapping an actor onto a floor. Types without a
     * case only become grounded.
     */
    public final void startMoving() {
        grounded = true;
        switch (type) {
            case 0: {
                if (state == 11) {
                    overlaySprite.setVisible(false);
                }
                if (state != 2 && state != 4 && state != 3) {
                    state = 0;
                    bodySprite.setVisible(true);
                }
                if( facingLeft ) {
                    velocity.set(0, (int) -GameData.speedSlow.value );
                } else {
                    velocity.copyFrom(GameData.speedSlow);
                }
                setFrames(GameData.panel.activeFrames, GameData.panel.activeDelays);
                break;
            }
            case 1: {
                setImage(GameData.panel.tileImage, 30, 20);
                bodySprite.setImage(GameData.panel.tileImage, 30, 40);
                bodySprite.setFrameSequence(GameData.panel.crateFrames);
                state = 0;
                if( facingLeft ) {
                    velocity.set(0, (int) -GameData.sinkMild.value );
                } else {
                    velocity.copyFrom(GameData.sinkMild);
                }
                setFrames(GameData.panel.swimFrames, GameData.panel.swimDelays);
                break;
            }
            case 2: {
                state = 0;
                velocity.copyFrom(GameData.speedSlowReverse);
                setFrames(GameData.panel.walkFrames, GameData.panel.walkDelays);
                break;
            }

            case 17 : {
                state = 0;
                velocity.copyFrom(GameData.riderShotSpeed);
                if( facingLeft ) {
                    velocity.set(0, -(int) velocity.value );
                }
                setFrames(GameData.panel.victoryFrames, GameData.panel.victoryDelays);
                break;
            }

            // Type 53 takes GameData.speedSlow when facing left and speedSlowReverse otherwise.
            // Type 55 below takes GameData.chaseSpeed when facing left.
            case 53: {
                state = 0;
                if( facingLeft ) {
                    velocity.copyFrom(GameData.speedSlow);
                    bodySprite.setFrame(0);
                } else {
                    bodySprite.setFrame(0);
                    velocity.copyFrom(GameData.speedSlowReverse);
                }
                setFrames(GameData.panel.swimFrames, GameData.panel.swimDelays);
                acceleration.set(0,0);
                break;
            }
            case 55:{
                state = 0;
                if( facingLeft ) {
                    velocity.copyFrom(GameData.chaseSpeed);
                    bodySprite.setFrame(0);
                } else {
                    bodySprite.setFrame(0);
                    velocity.copyFrom(GameData.speedSlowReverse);
                }
                setFrames(GameData.panel.swimFrames, GameData.panel.swimDelays);
                acceleration.set(0,0);
                break;
            }
        }
    }

    /**
     * Jumps the hero off the actor it rides. It acts only when the hero has no horizontal speed of
     * its own, is grounded, and is not in state 1, 5, 11 or 12. owner must be set, because the
     * jump starts from the owner's speed.
     */
    public final void landOnGround() {
        if(velocity.value != 0 || !grounded) {
            return;
        }
        if(state == 1) return;
        if(state == 11) return;
        if(state == 12) return;
        if(state == 5) return;
        setFrames(GameData.panel.popFrames, GameData.panel.popDelays);
        frameIndex = 1;
        setFrame(1);
        frameTime = 0;
        prepareFall();
        // A starting vertical speed of -1625 raw lifts, as heights grow downward. Horizontal speed
        // is the owner's plus GameData.speedSlow toward the facing side.
        acceleration.set(0, -1625);
        if( facingLeft ) {
            velocity.copyFrom(owner.velocity);
            GameData.currentVelocity.set(0, (int) -GameData.speedSlow.value );
            velocity.add(GameData.currentVelocity);
        } else {
            velocity.copyFrom(owner.velocity);
            velocity.add(GameData.speedSlow);
        }
        bodySprite.setVisible(true);
        overlaySprite.setVisible(false);
        return;
    }

    /**
     * Stops horizontal motion and shows the resting animation. It is ignored in the air and in
     * state 1, so it cannot cut that sequence short. Types 1, 53 and 55 also return to state 0.
     */
    public final void idle() {
        if(state == 1) return;
        if (!grounded) {
            return;
        }
        switch (type) {
            case 0 : { //hero
                bodySprite.setVisible(true);
                velocity.set(0,0);
                setFrames(GameData.panel.hurtFrames, GameData.panel.hurtDelays);
                break;
            }
            case 1 : {
                state = 0;
                velocity.set(0,0);
                setFrames(GameData.panel.ropeFrames, GameData.panel.ropeDelays);
                break;
            }
            case 53:
            case 55: {
                state = 0;
                velocity.set(0,0);
                setFrames(GameData.panel.ropeFrames, GameData.panel.ropeDelays);
                break;
            }
            // Signs return to their single frame 26, undoing animateSign.
            case 50 :
            case 51 :
            case 52 : {
                setFrames(new int[] {26}, new int[] {5000});
                break;
            }
        }
    }

    /**
     * Starts the hero's dash (state 5): companions hidden, not hitting, moving at GameData.fallMax
     * toward the facing side. updateAI ends it after 400 ms with startMoving, and a release during
     * it uses GameData.diveJump.
     */
    public final void startDive() {
        if(phase == 3) return;
        if(!grounded || state == 7) return;
        stateTimer = 0;
        overlaySprite.setVisible(false);
        active = false;
        bodySprite.setVisible(false);
        state = 5;
        if( facingLeft ) {
            velocity.set(0, (int) -GameData.fallMax.value );
        } else {
            velocity.copyFrom(GameData.fallMax);
        }
        setFrames(GameData.panel.fallFrames, GameData.panel.fallDelays);
    }


    /**
     * Puts the hero on a type 23. The riding offset in acceleration.intPart is 8 pixels, and the
     * hero's bottom edge sits 18 pixels below the carrier's top. The hero faces the way the
     * carrier does and loses its own speed, so it moves only with the carrier.
     */
    private void attachToPlayer() {
        acceleration.set(8,0);
        verticalPosition.set(owner.verticalPosition.intPart + 18 - height, 0);
        setFrames(GameData.panel.stunFrames, GameData.panel.stunDelays);
        grounded = true;
        setFlipped(owner.facingLeft);
        velocity.set(0,0);
    }

    /**
     * Decides whether pushTarget, a type 22 block, may be set moving one tile. It is refused
     * while riding, and when a 'V' or 'v' cell sits in the block's lower row one column beyond
     * either side. It is also refused when another block sits 40 pixels to either side at the same
     * height, or a block or type 23 rests 40 pixels above within the span below.
     */
    private boolean canPush() {
        if (phase == 3) {
            return false;
        }

        Actor contact = GameData.panel.pushTarget;
        // Checks the cell two columns right of the block's left column and the cell one column
        // left of it, both in the block's lower row; Character.toUpperCase makes 'v' count as 'V'.
        if(Character.toUpperCase(GameData.panel.mapGrid[contact.position.intPart/20 + 2][contact.verticalPosition.intPart/20 + 1]) == 'V') {
            return false;
        }
        if(Character.toUpperCase(GameData.panel.mapGrid[contact.position.intPart/20 - 1][contact.verticalPosition.intPart/20 + 1]) == 'V') {
            return false;
        }

        int xPos = contact.position.intPart;
        int yPos = contact.verticalPosition.intPart;
        // The span of the top row still marked '$'. Example: a block at x 200 with both cells
        // marked gives 200 to 240, only the right cell marked gives 220 to 240, and neither gives
        // 220 and 220, which returns true before any neighbour test.
        int ledgeLeft   = (GameData.panel.mapGrid[xPos/20][yPos/20]     != '$') ? xPos + 20 : xPos;
        int ledgeRight  = (GameData.panel.mapGrid[xPos/20 + 1][yPos/20]     != '$') ? xPos + 20 : xPos + 40;

        if(ledgeLeft == ledgeRight) {
            return true;
        }

        Actor sprite = GameData.panel.lastSprite;
        while(sprite != null) {
            if (sprite.type == 22) {

                if (sprite.position.intPart == contact.position.intPart - 40 || sprite.position.intPart == contact.position.intPart + 40) {
                    if (sprite.verticalPosition.intPart == contact.verticalPosition.intPart) {
                        return false;
                    }
                }
                // A block whose middle (x + 20) lies within the span and whose top is 40 pixels
                // higher rests on this one.
                if (sprite.position.intPart + 20 >= ledgeLeft && sprite.position.intPart + 20 <= ledgeRight) {
                    if (sprite.verticalPosition.intPart == contact.verticalPosition.intPart - 40) {
                        return false;
                    }
                }

            } else if (sprite.type == 23) {
                // A type 23 counts when its range x + 15 to x + 40 meets the span.
                if(sprite.position.intPart + 40 >= ledgeLeft && sprite.position.intPart + 15 <= ledgeRight) {
                    if (sprite.verticalPosition.intPart == contact.verticalPosition.intPart - 40) {
                        return false;
                    }
                }
            }
            sprite = sprite.next;
        }
        return true;
    }

    /**
     * A refusal shows GameData.pushRefusedText. An accepted push sets the block moving and the
     * hero walking with it in state 14, in phase 1 with zero vertical speed so it keeps its
     * height.
     */
    public final void attemptPush() {
        if(!canPush()) {
            GameScene2.showMessage(GameData.pushRefusedText);
            return;
        } else {
            GameData.panel.pushTarget.beginLaunch();
            startMoving();
            state = 14;
            phase = 1;
            acceleration.set(0,0);
        }
    }

    /**
     * Frees the block's '$' cells and moves it at half of GameData.speedSlow toward the hero's
     * facing side, storing the x one tile (20 pixels) further in fallTime. updateVisuals stops it
     * there and places the hero against it.
     */
    private void beginLaunch() {
        clearSolid(position.intPart, verticalPosition.intPart);
        state = 1;
        if( GameData.panel.heroSprite.facingLeft ) {
            velocity.set(0,(int) -GameData.speedSlow.value / 2 );
            fallTime = position.intPart - 20;
        } else {
            velocity.set(0,(int)  GameData.speedSlow.value / 2);
            fallTime = position.intPart + 20;
        }
    }

    /**
     * Leaves in GameData.grabTarget what the lift will carry. That is a type 22 at exactly this
     * position, or a type 23 spanning this actor's width at the same height, which is moved to 15
     * pixels left of this actor. A block with another block or a type 23 resting 40 pixels above
     * it is refused and GameData.grabTarget cleared. attachTo goes by GameData.grabTarget, not by the return
     * value.
     */
    private boolean findGrabTarget()
    {
        boolean bFound = false;
        GameData.grabTarget = null;
        Actor sprite = GameData.panel.lastSprite;
        while(sprite != null)
        {
            if( sprite.type == 22) {
                if (sprite.position.intPart == position.intPart) {
                    if (sprite.verticalPosition.intPart == verticalPosition.intPart) {
                        bFound = true;
                        GameData.grabTarget = sprite;
                        break;
                    }
                }
            } else if (sprite.type == 23) {
                if(sprite.position.intPart <= position.intPart && sprite.position.intPart + sprite.width >= position.intPart + width) {
                    if (sprite.verticalPosition.intPart == verticalPosition.intPart) {
                        sprite.position.set(position.intPart - 15, 0);
                        GameData.grabTarget = sprite;
                        break;
                    }
                }
            }
            sprite = sprite.next;
        }
        // The check for something resting on top runs only when a type 22 was found; a type 23
        // match is kept as it is.
        if(bFound) {
            sprite = GameData.panel.lastSprite;
            while (sprite != null) {
                if( sprite.type == 22) {
                    if (sprite.position.intPart + 20 >= GameData.grabTarget.position.intPart && sprite.position.intPart <= GameData.grabTarget.position.intPart + 20) {
                        if (sprite.verticalPosition.intPart == GameData.grabTarget.verticalPosition.intPart - 40) {
                            GameData.grabTarget = null;
                            return false;
                        }
                    }
                } else if (sprite.type == 23) {
                    if(sprite.position.intPart + 40 >= GameData.grabTarget.position.intPart && sprite.position.intPart + 15 <= GameData.grabTarget.position.intPart + 40) {
                        if (sprite.verticalPosition.intPart == GameData.grabTarget.verticalPosition.intPart - 40) {
                            GameData.grabTarget = null;
                            return false;
                        }
                    }
                }
                sprite = sprite.next;
            }
        }
        return true;
    }

    /**
     * Starts a type 20 lift. What findGrabTarget left becomes owner and is put in state 5; a block
     * also has its '$' cells freed.
     */
    public final void attachTo() {
        findGrabTarget();
        if( GameData.grabTarget != null ) {
            owner = GameData.grabTarget;
            GameData.grabTarget = null;
            owner.state = 5;
            if(owner.type == 22) {
                clearSolid(owner.position.intPart, owner.verticalPosition.intPart);
            }
        }
        // The lift frees its own '+' cells before moving; updateVisuals marks them again at the
        // row where it stops.
        clearPlatform(position.intPart, verticalPosition.intPart + 40);
        // State 1 is the downward trip, because updateVisuals ends it once the bottom edge passes
        // the travel row. Example: a lift at y 100 has its bottom at 140; travel row 9 gives 180 >
        // 140, so it goes down, and spriteOffsetX becomes 100 / 20 + 2 = 7, the row it comes back
        // to on the next trip.
        if( spriteOffsetY * 20 > verticalPosition.intPart + 40 ) {
            state = 1;
            acceleration.copyFrom(GameData.riseFloat);
        } else {
            state = -1;
            acceleration.set(0, (int)-GameData.riseFloat.value);
        }
        spriteOffsetX = (byte) ((verticalPosition.intPart / 20) + 2);
        // The hero idles and keeps state 14 until updateVisuals ends the trip and resets it to 0.
        GameData.panel.heroSprite.idle();
        GameData.panel.heroSprite.state = 14;
    }

    /**
     * Hero strike in one of four directions, refused in state 7. dir 0 gives state 2 with a 60x19
     * box at the hero's top, 1 gives state 3 with a box raised 20 pixels, 2 gives state 4 with a
     * box lowered 20 pixels, and 3 gives state 11. updateVisuals turns the box on for the first
     * 300 ms, and updateAI ends these states after 400 ms.
     */
    public final void startAction(int dir) {
        if( state == 7 ) return;
        GameScreen.playSound(0);
        animation = 0;
        stateTimer = 0;
        bodySprite.setVisible(true);
        switch (dir) {
            case 0:
                animation = 4;
                orientation = 0;
                state = 2;
                this.offsetX = 0;
                offsetY = 0;
                hitWidth = 60;
                hitHeight= 19;
                break;
            case 1:
                animation = 5;
                orientation = 1;
                state = 3;
                this.offsetX = 0;
                offsetY = -20;
                hitWidth = 45;
                hitHeight = 30;
                break;
            case 2:
                animation = 6;
                orientation = 2;
                state = 4;
                this.offsetX = 0;
                offsetY = 20;
                hitWidth = 45;
                hitHeight = 36;
                break;
            // dir 3 acts at once: it stops the hero, shows overlay frame 3 on the hero's box, and
            // jumps the animation to step 3 with frameTime 0.
            case 3:
                active = true;
                bodySprite.setVisible(false);
                state = 11;
                velocity.set(0, 0);
                orientation = 3;
                this.offsetX = 0;
                offsetY = 20;
                hitWidth = 45;
                hitHeight = 20;
                frameIndex = 3;
                frameTime = 0;
                overlaySprite.setVisible(true);
                overlaySprite.setFrame(orientation);
                placeSprite(overlaySprite, position.intPart, verticalPosition.intPart);
                break;
        }
    }

    /**
     * Fires the current shot kind in lane dir; dir 3 is the variant used from state 1. attackCombo 1
     * fires a straight type 4 paid with heroLives, and 2 an arcing type 3 paid with heroCoins.
     * Nothing fires when the count is zero. Shots are built moving right and negated at the end
     * when the hero faces left.
     */
    private void shoot(int dir) {
        Actor constructSprite = null;
        stateTimer = 0;
        if( state == 7) return;

        if(GameData.panel.attackCombo == 1) {
            if (GameData.panel.heroLives <= 0) return;
            GameData.panel.heroLives--;
        } else {
            if (GameData.panel.heroCoins <= 0) return;
            GameData.panel.heroCoins--;
        }
        switch (dir) {
            case 0 : {
                // Shot states 8 to 10 fall back to 0 after 400 ms in updateAI; animation picks the
                // bodySprite frame shown meanwhile.
                state = 8;
                animation = 9;
                switch (GameData.panel.attackCombo) {
                    case 1: {
                        constructSprite = new Actor((byte) 4);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.shotSpeed);
                        constructSprite.acceleration.set(0,0);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 10, 0);
                    }
                    break;

                    case 2: {
                        constructSprite = new Actor((byte) 3);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.lobSpeed);
                        constructSprite.acceleration.copyFrom(GameData.lobLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 12, 0);
                        // A type 3 falls in phase 0, and the fall in tick starts from
                        // prevPosition, so prevPosition and groundPosition are set to the spawn
                        // height; otherwise the first tick would move it from height 0.
                        constructSprite.prevPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.groundPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.fallTime = 0;
                    }
                    break;
                }
                bodySprite.setVisible(true);
                bodySprite.setFrame(animation);
                break;
            }
            case 1 : {
                state = 9;
                animation = 10;
                switch (GameData.panel.attackCombo) {
                    case 1: {
                        constructSprite = new Actor((byte) 4);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.shotUpSpeed);
                        constructSprite.acceleration.copyFrom(GameData.shotUpLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 12, 0);
                    }
                    break;

                    case 2: {
                        constructSprite = new Actor((byte) 3);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.lobUpSpeed);
                        constructSprite.acceleration.copyFrom(GameData.lobUpLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 12, 0);
                        constructSprite.prevPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.groundPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.fallTime = 0;
                    }
                    break;
                }
                bodySprite.setVisible(true);
                bodySprite.setFrame(animation);
                break;
            }
            case 2: {
                state = 10;
                animation = 8;
                switch (GameData.panel.attackCombo) {
                    case 1: {
                        constructSprite = new Actor((byte) 4);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.shotDownSpeed);
                        constructSprite.acceleration.copyFrom(GameData.shotDownLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 12, 0);
                    }
                    break;
                    case 2: {
                        constructSprite = new Actor((byte) 3);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.lobDownSpeed);
                        constructSprite.acceleration.copyFrom(GameData.lobDownLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 22, 0);
                        constructSprite.groundPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.prevPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.fallTime = 0;
                    }
                    break;
                }
                bodySprite.setVisible(true);
                bodySprite.setFrame(animation);
                break;
            }
            // dir 3 is the shot taken from state 1. The hero stops, hides bodySprite and jumps to
            // step 4, and updateAI returns it to state 1 after 400 ms.
            case 3: {
                state = 12;
                velocity.set(0, 0);
                bodySprite.setVisible(false);
                frameIndex = 4;
                frameTime = 0;
                switch (GameData.panel.attackCombo) {
                    case 1: {
                        constructSprite = new Actor((byte) 4);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.shotCrouchSpeed);
                        constructSprite.acceleration.copyFrom(GameData.shotCrouchLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 22, 0);
                    }
                    break;
                    case 2: {
                        constructSprite = new Actor((byte) 3);
                        GameData.panel.addSprite(constructSprite);
                        constructSprite.velocity.copyFrom(GameData.lobCrouchSpeed);
                        constructSprite.acceleration.copyFrom(GameData.lobCrouchLift);
                        constructSprite.position.set(position.intPart + 6, 0);
                        constructSprite.verticalPosition.set(verticalPosition.intPart + 22, 0);
                        constructSprite.groundPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.prevPosition.copyFrom(constructSprite.verticalPosition);
                        constructSprite.fallTime = 0;
                    }
                    break;
                }
                break;
            }
        }
        // Only the horizontal speed is negated; the vertical speed in acceleration stays as built.
        if(facingLeft && constructSprite != null) {
            constructSprite.velocity.set(0, (int) -constructSprite.velocity.value );
        }
    }

    /**
     * Puts types 1, 53 and 55 into state 8, whose timed throw or shot runs in updateVisuals.
     * Nothing happens when defeated, or when more than a screen width to the right of the hero.
     */
    private void tryBurrow() {
        if (state == 13) return;
        if (position.intPart - GameData.panel.heroSprite.position.intPart > GameData.canvas.screenWidth) return;
        switch (type) {
            case 1:
            case 55: {
                state = 8;
                stateTimer = 0;
                return;
            }
            case 53: {
                state = 8;
                stateTimer = 0;
                break;
            }
        }
    }

    /**
     * Puts type 53 (after idling) or type 55 into state 2, which in updateVisuals spawns a type 17
     * between 700 and 1000 ms.
     */
    private void tryRise() {
        if (state == 13) return;
        switch (type) {
            case 53: {
                idle();
                state = 2;
                stateTimer = 0;
                return;
            }
            case 55: {
                state = 2;
                stateTimer = 0;
                break;
            }
        }
    }

    /**
     * Throw used by type 1 in state 8. Three times in four (a random value not divisible by 4) it
     * fires a straight type 4 with GameData.shotSpeed negated, set to team 0 so it hurts the hero.
     * Otherwise a type 3 starts a fall with horizontal speed -2500 and starting vertical speed
     * -2750 raw.
     */
    private void throwProjectile() {
        if (Math.abs(GameData.panel.random.nextInt()) % 4 != 0) {
            Actor spark = new Actor((byte) 4);
            spark.team = 0;
            GameData.panel.addSprite(spark);
            spark.velocity.copyFrom(GameData.shotSpeed);
            spark.velocity.set(0, -(int) spark.velocity.value);
            spark.acceleration.set(0, 0);
            spark.position.set(position.intPart + 6, 0);
            spark.verticalPosition.set(verticalPosition.intPart + 10, 0);
            return;
        }
        Actor lob = new Actor((byte) 3);
        GameData.panel.addSprite(lob);
        if (GameData.panel.heroSprite.velocity.value > 0L) {
            lob.velocity.set(0, -2500);
        } else {
            lob.velocity.set(0, -2500);
        }
        lob.acceleration.set(0, -2750);
        lob.position.set(position.intPart + 6, 0);
        lob.verticalPosition.set(verticalPosition.intPart + 12, 0);
        lob.prepareFall();
    }

    /**
     * Each defeat is handled once: the state 13 guard stops repeats, and hitTimer 10000 keeps the
     * actor out of further hits. Mana is awarded by type and capped at 99, and playerExp grows by
     * setKillExp's amount up to 999.
     */
    public final void onDefeat() {
        if (state == 13) return;
        // hitTimer 10000 keeps teams 1, 2 and 4 from hitting the defeated actor again while it
        // lies there or falls.
        hitTimer = 10000;
        active = false;
        switch (type) {
            case 0: { //hero
                state = 13;
                bodySprite.setVisible(false);
                overlaySprite.setVisible(false);
                velocity.set(0, 0);
                setFrames(GameData.panel.deathFrames, GameData.panel.deathDelays);
                // If the camera was frozen for an ambush, the hero's defeat releases it and pans
                // for 12 frames.
                if (GameData.panel.cameraFrozen) {
                    GameData.panel.cameraPanning = true;
                    GameData.panel.cameraFrozen = false;
                    GameData.panel.panFrames = 12;
                }
                break;
            }
            // Type 1 is knocked away with the speed and lift the hitter left in
            // GameData.knockbackSpeed and GameData.knockbackLift, and updateAI removes it once it
            // has landed.
            case 1: {
                GameData.panel.maxMana += 3;
                setImage(GameData.panel.tileImage, 30, 40);
                state = 13;
                prepareFall();
                velocity.set(0, GameData.knockbackSpeed);
                acceleration.set(0, GameData.knockbackLift);
                setFrames(GameData.panel.kickFrames, GameData.panel.kickDelays);
                bodySprite.setVisible(false);
                overlaySprite.setVisible(false);
                extraSprite.setVisible(false);
                break;
            }
            case 2: {
                GameData.panel.maxMana += 2;
                state = 13;
                prepareFall();
                velocity.set(0, GameData.knockbackSpeed);
                acceleration.set(0, GameData.knockbackLift);
                setFrames(GameData.panel.climbFrames, GameData.panel.climbDelays);
                break;
            }
            // A type 4 is not removed. An enemy shot (team 0) becomes a hero shot: team 4, moved
            // to 20 pixels right of the hero's position, and given the speed for the hero's
            // current lane. A hero shot only drops to state 0, inactive.
            case 4: {
                state = 0;
                if (team == 0) {
                    team = 4;
                    position.intPart = GameData.panel.heroSprite.position.intPart + 20;
                    active = true;
                    switch (GameData.panel.heroSprite.lane) {
                        case 0:
                            velocity.copyFrom(GameData.shotSpeed);
                            break;
                        case 1:
                            velocity.copyFrom(GameData.shotUpSpeed);
                            acceleration.copyFrom(GameData.shotUpLift);
                            break;
                        case 2:
                            velocity.copyFrom(GameData.shotDownSpeed);
                            acceleration.copyFrom(GameData.shotDownLift);
                            break;
                    }
                }
                break;
            }
            // Type 10 falls through into the type 5 case, giving 3 mana in all against 1 for type
            // 5.
            case 10:
                GameData.panel.maxMana += 2;
                // falls through
            case 5: {
                GameData.panel.maxMana++;
                state = 13;
                setFrames(GameData.panel.duckFrames, GameData.panel.duckDelays);
                prepareFall();
                velocity.set(0, GameData.knockbackSpeed);
                acceleration.set(0, GameData.knockbackLift);
                phase = 0;
                team = 3;
                break;
            }
            // Type 13 hops off with GameData.koHopSpeed and GameData.koHopLift while keeping its
            // state; updateAI removes it once it falls below the map.
            case 13: {
                GameData.panel.maxMana++;
                hitTimer = 10000;
                phase = 0;
                prepareFall();
                velocity.copyFrom(GameData.koHopSpeed);
                acceleration.copyFrom(GameData.koHopLift);
                team = 3;
                break;
            }
            // Type 14 is replaced by four type 6 bolts at the corners of a 24-pixel square around
            // its position.
            case 14: {
                removeSelf();
                Actor bolt = new Actor((byte) 6);
                bolt.position.set(position.intPart - 12, 0);
                bolt.verticalPosition.set(verticalPosition.intPart - 12, 0);
                GameData.panel.addSprite(bolt);
                bolt = new Actor((byte) 6);
                bolt.position.set(position.intPart - 12, 0);
                bolt.verticalPosition.set(verticalPosition.intPart + 12, 0);
                GameData.panel.addSprite(bolt);
                bolt = new Actor((byte) 6);
                bolt.position.set(position.intPart + 12, 0);
                bolt.verticalPosition.set(verticalPosition.intPart - 12, 0);
                GameData.panel.addSprite(bolt);
                bolt = new Actor((byte) 6);
                bolt.position.set(position.intPart + 12, 0);
                bolt.verticalPosition.set(verticalPosition.intPart + 12, 0);
                GameData.panel.addSprite(bolt);
                break;
            }
            // Type 53 hides its main sprite and freezes bodySprite on frame 61. The two-step
            // animation reaches step 1 after 1000 ms, when updateVisuals removes it.
            case 53: {
                GameData.panel.maxMana += 10;
                setVisible(false);
                bodySprite.setVisible(true);
                state = 13;
                hitTimer = 10000;
                velocity.set(0, 0);
                setFrames(new int[] {61, 61}, new int[] {1000, 5000});
                bodySprite.setFrameSequence(new int[] {61});
                if (GameData.panel.cameraFrozen) {
                    GameData.panel.cameraPanning = true;
                    GameData.panel.cameraFrozen = false;
                    GameData.panel.panFrames = 12;
                }
                break;
            }
            // Type 55 leaves at once, and the camera pans back to the hero over 12 frames.
            case 55: {
                removeSelf();
                GameData.panel.cameraSprite = GameData.panel.heroSprite;
                GameData.panel.cameraPanning = true;
                GameData.panel.panFrames = 12;
                break;
            }
            default: {
                removeSelf();
                break;
            }
        }
        // While spawnsPending, each defeated type 1, 2 or 53 counts down bonusSpawnCount. Reaching
        // zero ends the wait and unfreezes the camera.
        if (GameData.panel.spawnsPending && (type == 2 || type == 1 || type == 53)) {
            GameData.panel.bonusSpawnCount--;
            if (GameData.panel.bonusSpawnCount <= 0) {
                GameData.panel.cameraFrozen = false;
                GameData.panel.spawnsPending = false;
            }
        }
        // The burst goes to screen coordinates: the point last stored in GameData.contactX and
        // GameData.contactY, less the scroll, shifted by GameData.viewTop and 15 pixels up.
        if (type == 2 || type == 1 || type == 53 || type == 17) {
            GameData.particleBurst.setType(0);
            GameData.particleBurst.setOrigin(GameData.contactX - GameData.panel.scrollX, GameData.viewTop + GameData.contactY - 15);
            GameData.particleBurst.start();
        }
        if (GameData.panel.maxMana > 99) {
            GameData.panel.maxMana = 99;
        }
        // Experience is added only below the 999 cap, and checkLevelUp runs after each award.
        if (GameData.playerExp < 999) {
            setKillExp();
            GameData.playerExp += GameData.killExp;
            if (GameData.playerExp > 999) {
                GameData.playerExp = 999;
            }
            GameData.panel.checkLevelUp();
        }
    }

    /**
     * Applies the contact that setInteraction and overlaps left in GameData.hitCode and in GameData.contactX
     * and GameData.contactY (the contact point). GameData.hitCode 0 only spawns an effect. Negative values
     * are carrying contacts: -1 for types 18 to 20, -2 for types 21 and 22, -3 for type 23.
     * Positive values are damage taken from cooldown, which serves as hit points.
     */
    private void applyHit() {
        // hitCode 0, from a deflected shot or a type 14, leaves only a type 8 puff at the contact
        // point: no damage and no sound.
        if (GameData.hitCode == 0) {
            Actor spin = new Actor((byte) 8);
            spin.position.set(GameData.contactX, 0);
            spin.verticalPosition.set(GameData.contactY, 0);
            GameData.panel.addSprite(spin);
            return;
        }
        if (GameData.hitCode < 0) {
            if (GameData.hitCode != -2) {
                if (GameData.hitCode == -3 && type == 0) {
                    // The hero rides the type 23 only when airborne and moving down (its height
                    // now greater than before this tick's step) and when the contact point lies
                    // below its middle. The carrier goes to state 1, where updateVisuals steps its
                    // frames by distance and keeps it inactive.
                    if (!grounded && verticalPosition.intPart > groundPosition.intPart && GameData.contactY > verticalPosition.intPart + height / 2) {
                        phase = 3;
                        owner = GameData.panel.contactSprite;
                        owner.state = 1;
                        attachToPlayer();
                        position.set(owner.position.intPart + acceleration.intPart, 0);
                    }
                    return;
                }
                // Only the hero reacts to -1 and -3; other actors ignore them.
                if (type != 0) {
                    return;
                }
                // land on a moving platform from above
                if (phase == 0 && groundPosition.intPart + height <= GameData.panel.contactSprite.verticalPosition.intPart + GameData.panel.contactSprite.offsetY && !grounded && fallTime >= 100) {
                    // Needs phase 0, the hero's bottom edge before this step at or above the top
                    // of the platform's hit box, and at least 100 ms in the air. Example: a type
                    // 18 at y 200 with offsetY 10 puts a 40-high hero at y 170, and the current
                    // gap to the platform's x is kept in acceleration.intPart for riding.
                    verticalPosition.set(GameData.panel.contactSprite.verticalPosition.intPart + GameData.panel.contactSprite.offsetY - height, 0);
                    acceleration.intPart = position.intPart - GameData.panel.contactSprite.position.intPart;
                    grounded = true;
                    idle();
                    phase = 3;
                    owner = GameData.panel.contactSprite;
                    position.set(owner.position.intPart + acceleration.intPart, 0);
                    return;
                }
                return;
            }
            // With -2, a type 21 is only remembered as focusSprite and a type 22 as pushTarget,
            // and only for the hero. Other actors are hurt by a type 22 only while it is airborne,
            // taking 3 damage.
            if (GameData.panel.contactSprite.type == 21) {
                if (type == 0) {
                    GameData.panel.focusSprite = GameData.panel.contactSprite;
                }
                return;
            }
            if (type == 0) {
                GameData.panel.pushTarget = GameData.panel.contactSprite;
                return;
            }
            if (GameData.panel.contactSprite.grounded) {
                return;
            }
            GameData.hitCode = 3;
        }
        // Any damaging hit leaves a type 7 effect at the contact point.
        if (GameData.hitCode > 0) {
            Actor poof = new Actor((byte) 7);
            poof.position.set(GameData.contactX, 0);
            poof.verticalPosition.set(GameData.contactY, 0);
            GameData.panel.addSprite(poof);
        }
        GameScreen.playSound(1);
        // The target survives while cooldown is larger than the damage. Example: with 3 hit points
        // and two 2-point hits, the first leaves 1 and state 7; the second finds 1 not larger than
        // 2, so cooldown becomes 0 and onDefeat runs.
        if (cooldown > GameData.hitCode) {
            cooldown -= GameData.hitCode;
            active = false;
            state = 7;
            switch (type) {
                case 0: { //hero
                    // The hero gets 1400 ms of protection. It stops moving unless it rides a type
                    // 23, so a rider keeps being carried.
                    hitTimer = 1400;
                    animation = 7;
                    stateTimer = 0;
                    if (phase != 3) {
                        velocity.set(0, 0);
                        setFrames(GameData.panel.hurtFrames, GameData.panel.hurtDelays);
                    } else if (owner.type != 23) {
                        velocity.set(0, 0);
                        setFrames(GameData.panel.hurtFrames, GameData.panel.hurtDelays);
                    }
                    overlaySprite.setVisible(false);
                    bodySprite.setVisible(true);
                    setVisible(true);
                    bodySprite.setFrame(animation);
                    vibrateIfEnabled();
                    break;
                }
                case 1: {
                    setImage(GameData.panel.tileImage, 30, 40);
                    // hitTimer takes the duration of the second kick step, and the 30x40 image
                    // comes back for the hurt frames.
                    hitTimer = GameData.panel.kickDelays[1];
                    velocity.set(0, 800);
                    setFrames(GameData.panel.kickFrames, GameData.panel.kickDelays);
                    // With pose 4, an extraSprite frame other than 0 is set to 1.
                    if (animation == 4 && extraSprite.getFrame() != 0) {
                        extraSprite.setFrame(1);
                    }
                    bodySprite.setVisible(false);
                    overlaySprite.setVisible(false);
                    extraSprite.setVisible(false);
                    break;
                }
                case 2: {
                    hitTimer = GameData.panel.climbDelays[0];
                    velocity.set(0, 800);
                    setFrames(GameData.panel.climbFrames, GameData.panel.climbDelays);
                    break;
                }
                // Type 53 gets 3000 ms of protection; updateVisuals ends its state 7 once
                // stateTimer passes a third of the shrinking hitTimer.
                case 53: {
                    hitTimer = 3000;
                    stateTimer = 0;
                    bodySprite.setFrame(5);
                    idle();
                    state = 7;
                    break;
                }
                // Type 55 is not left in state 7. A hit returns it to state 0 and sets it active,
                // which starts its behaviour in updateVisuals.
                case 55: {
                    state = 0;
                    active = true;
                    break;
                }
            }
            if (type == 2 || type == 1 || type == 53 || type == 17 || type == 55) {
                GameData.particleBurst.setType(0);
                GameData.particleBurst.setOrigin(GameData.contactX - GameData.panel.scrollX, GameData.viewTop + GameData.contactY - 15);
                GameData.particleBurst.start();
            }
            return;
        }
        cooldown = 0;
        onDefeat();
    }

    /**
     * Signs 50 to 52 alternate frames 26 and 32 every 500 ms until idle restores the still frame.
     */
    public final void animateSign() {
        switch (type) {
            case 50:
            case 51:
            case 52: {
                setFrames(new int[] {26, 32}, new int[] {500, 500});
                break;
            }
        }
    }

    /**
     * Used by type 18 when friction runs out or it meets a wall or screen edge.
     */
    private void stopSliding() {
        state = 0;
        velocity.set(0, 0);
    }

    /**
     * Gives this actor a push. The hero makes a lowered strike through startAction(2), and this
     * actor enters state 1 with GameData.speedSlow added toward the hero's facing side. For a type
     * 18, state 1 turns on the friction and wall stops in tick.
     */
    public final void launchForward() {
        GameData.panel.heroSprite.startAction(2);
        state = 1;
        if (GameData.panel.heroSprite.facingLeft) {
            GameData.currentVelocity.set(0, (int) -GameData.speedSlow.value);
            velocity.add(GameData.currentVelocity);
            return;
        }
        velocity.add(GameData.speedSlow);
    }

    /**
     * Takes item codes 110 to 115. The parameter type shadows the field, so the switch goes by
     * item code. Ownership and mana cost are indexed by code - 110, and mana is taken only once the
     * item's case has acted, so an early return spends none.
     */
    public final void useItem(int type) {
        if(type == -1) return;
        if(!GameData.itemOwned[type - 110]) return;

        // GameData.panel.maxMana is the amount spent here, and it must cover the item's cost.
        byte drain = GameData.itemManaCosts[type - 110];
        if(GameData.panel.maxMana < drain) return;

        switch (type) {
            // Item 110 starts a particle burst near the hero, sets GameData.panel.slowdownFactor
            // to 7 with elapsedMs reset, and turns on a ScreenTransition(3) overlay; it is refused
            // in state 1.
            case 110: {
                if (state == 1) {
                    return;
                }
                GameData.particleBurst.setType(0);
                GameData.particleBurst.setOrigin(position.intPart - GameData.panel.scrollX + 31, verticalPosition.intPart + 30);
                GameData.particleBurst.start();
                GameData.panel.slowdownFactor = 7;
                GameData.panel.elapsedMs = 0;
                GameData.overlay = new ScreenTransition(3);
                GameData.overlay.active = true;
                break;
            }

            // Item 111 needs a grounded hero in phase 0 and outside state 1. The hero makes a
            // lowered strike (startAction(2)), and a type 6 bolt appears just beyond its front
            // edge at foot height, with state 10 or -10 according to facing.
            case 111: {
                if (state == 1) {
                    return;
                }
                if (!grounded) {
                    return;
                }

                if (phase != 0) {
                    return;
                }


                idle();
                startAction(2);

                Actor constructSprite = new Actor((byte) 6);
                GameData.panel.addSprite(constructSprite);
                // Example: with state 10, each bolt that reaches step 1 over solid ground adds one
                // 16 pixels further with the state one lower. Up to eleven bolts (states 10 down
                // to 0) appear, toward larger x; -10 spreads the other way.
                if( GameData.panel.heroSprite.facingLeft ) {
                    constructSprite.position.set(position.intPart - constructSprite.hitWidth - 1, 0);
                    constructSprite.state = -10;
                } else {
                    constructSprite.position.set(position.intPart + width + constructSprite.hitWidth + 1 - constructSprite.width, 0);
                    constructSprite.state = 10;
                }
                constructSprite.verticalPosition.set(verticalPosition.intPart + height - 6 , 0);

                break;
            }

            // Item 112 heals 2 hit points when grounded and outside state 1, shown as a type 1
            // burst, and puts the hero in shot state 8 with bodySprite frame 10 for 400 ms.
            case 112: {
                GameScreen.playSound(10);
                if (state == 1) {
                    return;
                }
                if (!grounded) {
                    return;
                }
                GameData.particleBurst.setType(1);
                GameData.particleBurst.setOrigin(position.intPart -  GameData.panel.scrollX + ((facingLeft) ? 0 : 31), verticalPosition.intPart + 30 );
                GameData.particleBurst.start();
                cooldown += 2;
                if(phase == 0 ) {
                    idle();
                }
                state = 8;
                bodySprite.setVisible(true);
                bodySprite.setFrame(10);
                stateTimer = 0;
                break;
            }

            case 113: {
                if (state == 1) {
                    return;
                }
                if(phase == 0 ) {
                    idle();
                }
                state = 8;
                bodySprite.setVisible(true);
                bodySprite.setFrame(9);
                stateTimer = 0;

                // Item 113 fires ten type 4 shots stacked 10 pixels apart, from 37 pixels above
                // the hero's top to 53 below it. nextInt() % 18 keeps each x within 17 pixels
                // either side of the hero.
                for(int i = 0; i < 10; i ++) {
                    Actor constructSprite = new Actor((byte) 4);
                    constructSprite.position.set(GameData.panel.heroSprite.position.intPart + (GameData.panel.random.nextInt() % 18), 0);
                    constructSprite.verticalPosition.set(GameData.panel.heroSprite.verticalPosition.intPart - 37 + i * 10, 0);
                    if( GameData.panel.heroSprite.facingLeft ) {
                        constructSprite.velocity.set(0, (int)-GameData.shotSpeed.value );
                    } else {
                        constructSprite.velocity.copyFrom(GameData.shotSpeed);
                    }
                    GameData.panel.addSprite(constructSprite);

                }
                break;
            }

            // GameData.panel.attackCombo selects the shot kind for shoot. From state 5 the case falls
            // through, so the hero leaves the dash through startMoving and fires along lane.
            case 114 : {
                GameData.panel.attackCombo = 1;
                switch(state) {
                    case 5 : {
                        startMoving();
                    }
                    case 0 : {
                        shoot(lane);
                        break;
                    }
                    case 1 : {
                        shoot(3);
                        break;
                    }
                }
                break;
            }

            case 115 : {
                GameData.panel.attackCombo = 2;
                switch(state) {
                    case 5 : {
                        startMoving();
                    }
                    case 0 : {
                        shoot(lane);
                        break;
                    }
                    case 1 : {
                        shoot(3);
                        break;
                    }
                }
                break;
            }
        }
        GameData.panel.maxMana -= drain;
    }

    /**
     * Replaces a landed type 3 with a type 6 bolt at the same x, 5 pixels higher. The bolt keeps
     * state 0, so it does not spread.
     */
    private void fireBolt() {
        removeSelf();
        Actor bolt = new Actor((byte) 6);
        GameData.panel.addSprite(bolt);
        bolt.position.copyFrom(position);
        bolt.verticalPosition.set(verticalPosition.intPart - 5, 0);
    }

    private static void vibrateIfEnabled() {
        if( GameData.vibrationSetting == 430 ) {
            GameData.midlet.vibrate();
        }
    }

    /**
     * Per-type timed behaviour and despawning. tick runs it after the animation step and before
     * movement, so the frameIndex values tested here are the ones just reached.
     */
    private void updateAI() {
        switch (type) {
            case 0 : { //hero
                switch (state) {
                    case 1: {
                        // While riding, the sequence skips to step 2 and keeps returning there
                        // from step 3, so state 1 lasts until prepareAttack is called again;
                        // without a ride, step 3 ends it with startMoving.
                        if( frameIndex == 0 && phase == 3 ) {
                            frameIndex = 2;
                            frameTime = 0;
                        }
                        if( frameIndex == 1 ) {
                            if( facingLeft ) {
                                velocity.set(0, (int) -GameData.rollSpeed.value );
                            } else {
                                velocity.copyFrom(GameData.rollSpeed);
                            }
                        }
                        if( frameIndex == 2 ) {
                            velocity.set(0, 0 );
                        }
                        if( frameIndex == 3 ) {
                            if( phase == 3 ) {
                                frameIndex = 2;
                                frameTime = 0;
                            } else {
                                startMoving();
                            }
                        }
                        break;
                    }
                    // Strikes end after 400 ms. updateVisuals already hid the overlay at 300 ms
                    // but left active set until here.
                    case 2:
                    case 3:
                    case 4: {
                        if( stateTimer >= 400 ) {
                            overlaySprite.setVisible(false);
                            state = 0;
                            active = false;
                        }
                        break;
                    }
                    // The dash from startDive lasts 400 ms.
                    case 5: {
                        if( stateTimer >= 400 ) {
                            startMoving();
                        }
                        break;
                    }
                    // State 7 lasts 500 ms. A rider only returns to state 0 instead of walking off
                    // through startMoving.
                    case 7: {
                        if( stateTimer >= 500 ) {
                            if( phase == 3 ) {
                                state = 0;
                            } else {
                                startMoving();
                            }
                        }
                        break;
                    }

                    case 8:
                    case 9:
                    case 10: {
                        if( stateTimer >= 400 ) {
                            state = 0;
                        }
                        break;
                    }

                    // After 400 ms, state 11 hands over to state 1 at step 2, the stopped step of
                    // that sequence.
                    case 11: {
                        if( stateTimer >= 400 ) {
                            overlaySprite.setVisible(false);
                            active = false;
                            prepareAttack();
                            frameIndex = 2;
                            frameTime = 0;
                        }
                        break;
                    }

                    // The shot taken from state 1 (state 12) returns to state 1 the same way.
                    case 12: {
                        if( stateTimer >= 400 ) {
                            prepareAttack();
                            frameIndex = 2;
                            frameTime = 0;
                        }
                        break;
                    }

                    // When the defeat animation reaches step 1, loadGame decides. On success the
                    // hero stands again with protection cleared and the overlay turned on;
                    // otherwise failLevel runs.
                    case 13: {
                        if( frameIndex == 1 ) {
                            if ( GameData.canvas.loadGame() ) {
                                startMoving();
                                idle();
                                phase = 0;
                                hitTimer = 0;
                                GameData.overlay.active = true;
                                break;
                            } else {
                                GameData.panel.failLevel();
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 1 : {
                // During an ambush (spawnsPending) the actor stays on screen. One not facing left
                // turns round within 10 pixels of the left edge, and one facing left turns when
                // its x plus 45 passes the right edge. Otherwise it is removed below the map or 62
                // pixels behind the left edge.
                if(GameData.panel.spawnsPending == true) {
                    if(!facingLeft && position.intPart - 10 < GameData.panel.scrollX){
                        setFlipped(true);
                        velocity.copyFrom(new FixedPoint(-velocity.value));
                    } if(facingLeft && position.intPart + 45 > GameData.panel.scrollX + GameData.canvas.screenWidth){
                        setFlipped(false);
                        velocity.copyFrom(new FixedPoint(-velocity.value));
                    }
                } else if(verticalPosition.intPart > GameData.mapHeight || position.intPart < GameData.panel.scrollX - 62){
                    removeSelf();
                    break;
                }

                switch (state) {
                    case 0: {
                        // Aims only in a pose other than 4 or 9. A change of aim needs 800 ms:
                        // stateTimer is reset while the wanted pose is already shown, so it passes
                        // 800 only after a different pose has been held that long.
                        if(animation != 4 && animation != 9) {
                            int playerDx = position.intPart - GameData.panel.heroSprite.position.intPart;
                            int playerDy = verticalPosition.intPart - GameData.panel.heroSprite.verticalPosition.intPart;
                            // Aims only when more than 40 pixels right of the hero. Example: a
                            // hero 30 pixels higher gives playerDy 30, and if pose 0 has been
                            // shown for 900 ms, pose 3 follows.
                            if(playerDx > 40) {
                                if (playerDy > 20 && animation < 5) {
                                    if (animation == 3)
                                        stateTimer = 0;
                                    else if (stateTimer > 800)
                                        animation = 3;
                                }
                                if (playerDy < -20 && animation < 5) {
                                    if (animation == 2)
                                        stateTimer = 0;
                                    else if (stateTimer > 800)
                                        animation = 2;
                                }
                                // A level hero counts poses 0 and 1 as already aimed. From any
                                // other pose, after 800 ms it takes pose 1 when paused, and
                                // otherwise 0 or 1 at random.
                                if (-20 <= playerDy && playerDy <= 20 && animation < 5) {
                                    if (animation < 2)
                                        stateTimer = 0;
                                    else {
                                        if (stateTimer > 800) {
                                            if (GameData.panel.paused)
                                                animation = 1;
                                            else
                                                animation = Math.abs(GameData.panel.random.nextInt()) % 2;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // A type 1 in state 7 becomes active again and walks on at step 2 of its kick
                    // animation.
                    case 7: {
                        if(frameIndex == 2) {
                            active = true;
                            startMoving();
                        }
                        break;
                    }

                    // A defeated type 1 is removed at step 1 once it has landed.
                    case 13: {
                        if(!grounded) {
                            break;
                        }
                        if(frameIndex == 1) {
                            removeSelf();
                        }
                        break;
                    }
                }
                break;
            }

            // Type 2 is removed once 62 pixels behind the left edge or below the map.
            case 2 : {
                if(position.intPart < GameData.panel.scrollX - 62 || verticalPosition.intPart > GameData.mapHeight){
                    removeSelf();
                    return;
                }
                switch (state) {
                    // Recovers at step 1 of the climb animation that applyHit installed.
                    case 7: {
                        if(frameIndex == 1) {
                            active = true;
                            startMoving();
                        }
                        break;
                    }
                    case 13: {
                        if(frameIndex >= 2) {
                            removeSelf();
                        }
                        break;
                    }
                }
                break;
            }


            // Falls until it is below the map; landing is handled in tick through fireBolt.
            case 3: {
                if(verticalPosition.intPart > GameData.mapHeight){
                    removeSelf();
                    return;
                }
                break;
            }

            // A type 4 is removed once it leaves on the side it travels toward: past the right
            // edge when moving right, or once its x is less than scrollX + 25 otherwise; also
            // below the map.
            case 4: {
                if(velocity.value > 0) {
                    if(position.intPart - GameData.panel.scrollX > GameData.canvas.screenWidth || verticalPosition.intPart > GameData.mapHeight){
                        removeSelf();
                        return;
                    }
                } else {
                    if (position.intPart - 25 < GameData.panel.scrollX || verticalPosition.intPart > GameData.mapHeight) {
                        removeSelf();
                        return;
                    }
                }
                break;
            }

            case 5: {
                if(verticalPosition.intPart > GameData.mapHeight){
                    removeSelf();
                    return;
                }
                break;
            }

            case 6: {
                // a positive or negative state spawns the next bolt along the ground
                if(state > 0 && frameIndex == 1) {
                    // A new bolt is made only if the cell under this bolt's middle column, in the
                    // row below its box, is solid, so the chain stops at gaps.
                    if(GameData.panel.isSolidAt(tileX(1), tileY(2))) {
                        Actor bolt = new Actor((byte) 6);
                        GameData.panel.addSprite(bolt);
                        bolt.position.set(position.intPart + 16, 0);
                        bolt.verticalPosition.copyFrom(verticalPosition);
                        bolt.state = (byte)(state - 1);
                    }
                    state = 0;
                }
                if(state < 0 && frameIndex == 1) {
                    if(GameData.panel.isSolidAt(tileX(1), tileY(2))) {
                        Actor bolt = new Actor((byte) 6);
                        GameData.panel.addSprite(bolt);
                        bolt.position.set(position.intPart - 16, 0);
                        bolt.verticalPosition.copyFrom(verticalPosition);
                        bolt.state = (byte)(state + 1);
                    }
                    state = 0;
                }
                // Each bolt hits from step 1 on and is removed at step 6.
                if(frameIndex == 1) {
                    active = true;
                } else if(frameIndex >= 6) {
                    removeSelf();
                    return;
                }
                break;
            }

            // Type 10 leaves at step 1 and repaints the cell holding its centre: a waterTileIds
            // tile when the cell below is solid, otherwise a lavaTileIds tile, each taking entry 0
            // or 3 by the current front tile (34 or 28). The cell becomes 'F', which the hero's
            // tile probe turns into a 1-point hit.
            case 10: {
                if(frameIndex == 1) {
                    removeSelf();
                    int x = (position.intPart + 10)/20;
                    int y = (verticalPosition.intPart + 10)/20;

                    if(y + 1 < GameData.panel.mapRows && GameData.panel.isSolidAt( x,  y + 1 )) {
                        if(GameData.panel.getWorldTile(GameData.panel.frontLayers, x , y) != 34 ) {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, x, y, GameData.panel.waterTileIds[0]);
                        } else {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, x, y, GameData.panel.waterTileIds[3]);
                        }
                    } else {
                        if(GameData.panel.getWorldTile(GameData.panel.frontLayers, x, y) == 28) {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, x, y, GameData.panel.lavaTileIds[0]);
                        } else {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, x, y, GameData.panel.lavaTileIds[3]);
                        }
                    }
                    GameData.panel.mapGrid[x][y] = 'F';
                }
                break;
            }

            case 7:
            case 8: {
                if(frameIndex >= 2) {
                    removeSelf();
                    return;
                }
                break;
            }

            case 13: {
                if(verticalPosition.intPart > GameData.mapHeight || position.intPart < GameData.panel.scrollX - 62) {
                    removeSelf();
                    break;
                }
                // After a hit, type 13 returns to the normal throw frames and state 0 at step 1.
                if(state == 7) {
                    if(frameIndex == 1) {
                        setFrames(GameData.panel.throwFrames, GameData.panel.throwDelays);
                        state = 0;
                    }
                }
                break;
            }

            // Removed when more than 37 pixels outside a 320-pixel window that starts at scrollX.
            case 17: {
                if(position.intPart < GameData.panel.scrollX - 37 || position.intPart > GameData.panel.scrollX  + 320 + 37) {
                    removeSelf();
                    break;
                }
                break;
            }

            // Removed two screen widths behind the camera; types 20, 22 and 23 below use destroy
            // instead so their map marks and count are undone.
            case 18:
            case 19:
            case 21:{
                if(position.intPart < GameData.panel.scrollX - 2 * GameData.canvas.screenWidth ) {
                    removeSelf();
                    break;
                }
                break;
            }

            case 20: {
                if(position.intPart < GameData.panel.scrollX - 2 * GameData.canvas.screenWidth ) {
                    destroy();
                    break;
                }
                break;
            }
            case 22: {
                if(position.intPart < GameData.panel.scrollX - 2 * GameData.canvas.screenWidth) {
                    destroy();
                        break;
                }
                // A block that falls below the map resets the hero's state to 0, ending state 14,
                // before it is destroyed.
                if(verticalPosition.intPart > GameData.mapHeight) {
                    GameData.panel.heroSprite.state = 0;
                    destroy();
                }
                break;
            }

            case 23: {
                if(position.intPart < GameData.panel.scrollX - 2 * GameData.canvas.screenWidth) {
                    destroy();
                    break;
                }
                break;
            }

            case 53:{
                if(verticalPosition.intPart > GameData.mapHeight) {
                    removeSelf();
                    break;
                }
                break;
            }

            // Type 55 falling below the map hands the camera back to the hero with a 12-frame pan,
            // as its defeat does.
            case 55:{
                if(verticalPosition.intPart > GameData.mapHeight) {
                    removeSelf();
                    GameData.panel.cameraSprite = GameData.panel.heroSprite;
                    GameData.panel.cameraPanning = true;
                    GameData.panel.panFrames = 0xC;
                    break;
                }
                break;
            }

            // Other types are removed once their x is more than their width left of scrollX.
            default : {
                if(position.intPart < GameData.panel.scrollX - width) {
                    removeSelf();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Copies the fixed-point position to the drawn sprite, then per type places the companions,
     * chooses frames and, for several types, makes timed decisions. tick runs it after movement
     * and before updateInteractions, so active flags set here count in the same tick.
     */
    private void updateVisuals() {
        setPosition(position.intPart, verticalPosition.intPart);
        switch (type) {
            case 0: { //hero
                // A hero riding a type 23 draws bodySprite 3 pixels lower.
                if(phase == 3 && owner.type == 23) {
                    spriteOffsetY = 3;
                }
                placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                // During an ambush the hero is kept fully on screen. When the camera follows
                // another sprite and the hero is not riding, it is held, while not paused, at
                // least 30 pixels from the left edge with its right edge on screen, and idled
                // there. Otherwise only x 0 is a limit.
                if(GameData.panel.cameraFrozen) {
                    if(position.intPart + width > GameData.panel.scrollX + GameData.canvas.screenWidth) {
                        position.set(GameData.panel.scrollX + GameData.canvas.screenWidth - width, 0);
                    }
                    if(position.intPart < GameData.panel.scrollX) {
                        position.set(GameData.panel.scrollX, 0);
                    }
                } else if( GameData.panel.cameraSprite.type != 0 && GameData.panel.heroSprite.phase != 3 ) {
                    if( !GameData.panel.paused && position.intPart < GameData.panel.scrollX + 30) {
                        idle();
                        position.set(GameData.panel.scrollX + 30, 0);
                    }
                    if( !GameData.panel.paused && position.intPart + 30 > GameData.panel.scrollX + GameData.canvas.screenWidth) {
                        idle();
                        position.set(GameData.panel.scrollX + GameData.canvas.screenWidth - 30, 0);
                    }
                } else if(position.intPart < 0) {
                    idle();
                    position.set(0, 0);
                }

                // A rider on a type 23 is drawn 6 pixels lower than its box.
                if(phase == 3 && owner.type == 23) {
                    setPosition(position.intPart, verticalPosition.intPart + 6);
                }

                switch (state) {
                    case 0: {
                        // While hitTimer runs the hero blinks: bodySprite takes the inverse of the
                        // main sprite's visibility before the main sprite flips, so both change
                        // together on each tick.
                        if (hitTimer > 0 && state != 13) {
                            bodySprite.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            bodySprite.setVisible(true);
                            setVisible(true);
                        }
                        // Standing shows body frame 3 at spriteOffsetY 0, and riding shows frame
                        // 3, or frame 0 on a type 23; in the air the body follows animation steps
                        // 0 to 2.
                        if(phase == 3) {
                            if(owner.type == 23) {
                                bodySprite.setFrame(0);
                            } else {
                                bodySprite.setFrame(3);
                                spriteOffsetY = 0;
                                placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                            }
                        } else  if(grounded) {
                            bodySprite.setFrame(3);
                            spriteOffsetY = 0;
                            placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                        } else {
                            placeSprite(bodySprite, position.intPart, verticalPosition.intPart);
                            switch (frameIndex) {
                                case 0: {
                                    bodySprite.setFrame(0);
                                    break;
                                }
                                case 1: {
                                    bodySprite.setFrame(1);
                                    break;
                                }
                                case 2: {
                                    bodySprite.setFrame(2);
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    // In states 1 and 5, bodySprite was hidden on entry, so only the main sprite
                    // blinks.
                    case 1:
                    case 5: {
                        if(hitTimer > 0) {
                            setVisible(!isVisible());
                        } else {
                            setVisible(true);
                        }
                        break;
                    }

                    case 2: {
                        if (hitTimer > 0) {
                            bodySprite.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            bodySprite.setVisible(true);
                            setVisible(true);
                        }
                        // For the first 300 ms the strike overlay shows the frame from startAction
                        // and the hit box is active. After that bodySprite shows frame 3 and the
                        // overlay hides.
                        if (stateTimer <= 300) {
                            overlaySprite.setVisible(true);
                            bodySprite.setFrame(animation);
                            overlaySprite.setFrame(orientation);
                            active = true;
                            placeSprite(overlaySprite, position.intPart, verticalPosition.intPart);
                            // Animation entries 3 and 5 raise the body by 2 pixels.
                            if(frameSequence[frameIndex] == 3 || frameSequence[frameIndex] == 5) {
                                spriteOffsetY = -2;
                            } else {
                                spriteOffsetY = 0;
                            }
                        } else {
                            bodySprite.setFrame(3);
                            overlaySprite.setVisible(false);
                        }
                        break;
                    }

                    // As in state 2, with the overlay 6 pixels left and 20 higher.
                    case 3: {
                        if (hitTimer > 0) {
                            bodySprite.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            bodySprite.setVisible(true);
                            setVisible(true);
                        }
                        if (stateTimer <= 300) {
                            active = true;
                            overlaySprite.setVisible(true);
                            bodySprite.setFrame(animation);
                            overlaySprite.setFrame(orientation);
                            placeSprite(overlaySprite, position.intPart - 6, verticalPosition.intPart - 20 );
                            if(frameSequence[frameIndex] == 3 || frameSequence[frameIndex] == 5) {
                                spriteOffsetY = -2;
                            } else {
                                spriteOffsetY = 0;
                            }
                        } else {
                            bodySprite.setFrame(3);
                            overlaySprite.setVisible(false);
                        }
                        break;
                    }

                    // As in state 2, with the overlay 10 pixels left and 20 lower.
                    case 4: {
                        if(hitTimer > 0) {
                            bodySprite.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            bodySprite.setVisible(true);
                            setVisible(true);
                        }
                        if(stateTimer <= 300) {
                            active = true;
                            overlaySprite.setVisible(true);
                            bodySprite.setFrame(animation);
                            overlaySprite.setFrame(orientation);
                            placeSprite(overlaySprite, position.intPart - 10, verticalPosition.intPart + 20 );
                            if(frameSequence[frameIndex] == 3 || frameSequence[frameIndex] == 5) {
                                spriteOffsetY = -2;
                            }
                            else {
                                spriteOffsetY = 0;
                            }
                        } else {
                            bodySprite.setFrame(3);
                            overlaySprite.setVisible(false);
                        }
                        break;
                    }

                    // Shot states only blink and bob the body; shoot already set the bodySprite
                    // frame.
                    case 8:
                    case 9:
                    case 10: {
                        if(hitTimer > 0) {
                            bodySprite.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            bodySprite.setVisible(true);
                            setVisible(true);
                        }
                        if(frameSequence[frameIndex] == 3 || frameSequence[frameIndex] == 5) {
                            spriteOffsetY = -2;
                        }
                        else {
                            spriteOffsetY = 0;
                        }
                        break;
                    }

                    // States 11 and 12 keep the overlay on the hero's box and blink only the main
                    // sprite.
                    case 11:
                    case 12: {
                        placeSprite(overlaySprite, position.intPart, verticalPosition.intPart);
                        if (hitTimer > 0) {
                            setVisible(!isVisible());
                        } else {
                            setVisible(true);
                        }
                        break;
                    }
                }
                break;
            }
            case 1 : {

                // Type 1 starts from zero offsets on each tick, and its 30x20 main image is drawn
                // 20 pixels below the box top.
                spriteOffsetX = 0;
                spriteOffsetY = 0;

                setPosition(position.intPart, verticalPosition.intPart + 20);

                switch (state) {
                    case 0: {
                        // Random choices for pose 4 when not paused. Standing with an extraSprite
                        // frame other than 0, each 1500 ms draws 0 to 9: 4 to 9 call tryBurrow, 2
                        // and 3 prepareAttack, 1 startMoving, and 0 nothing. With frame 0, each
                        // 2000 ms: 4 to 9 prepareAttack, and 2 and 3 startMoving.
                        if(animation == 4 && !GameData.panel.paused) {
                            if(velocity.value == 0) {
                                if(extraSprite.getFrame() != 0) {
                                    if(stateTimer > 1500) {
                                        stateTimer = 0;
                                        int k = Math.abs(GameData.panel.random.nextInt()) % 10;
                                        if( k > 3 ) {
                                            tryBurrow();
                                        } else if( k > 1 ) {
                                            prepareAttack();
                                        } else if(k > 0) {
                                            startMoving();
                                        }
                                    }
                                } else {
                                    if (stateTimer > 2000) {
                                        stateTimer = 0;
                                        int k = Math.abs(GameData.panel.random.nextInt()) % 10;
                                        if (k > 3) {
                                            prepareAttack();
                                        } else if (k > 1) {
                                            startMoving();
                                        }
                                    }
                                }
                            } else if(GameData.controlMode == 451) {
                                // While walking, this happens only when GameData.controlMode is
                                // 451. With an extraSprite frame other than 0, each 1500 ms a 9
                                // calls tryBurrow and 6 to 8 idle; with frame 0, each 2000 ms 7 to
                                // 9 idle.
                                if(extraSprite.getFrame() != 0) {
                                    if(stateTimer > 1500) {
                                        stateTimer = 0;
                                        int k = Math.abs(GameData.panel.random.nextInt()) % 10;
                                        if( k > 8 ) {
                                            tryBurrow();
                                        } else if( k > 5 ) {
                                            idle();
                                        }
                                    }
                                } else {
                                    if (stateTimer > 2000) {
                                        stateTimer = 0;
                                        int k = Math.abs(GameData.panel.random.nextInt()) % 10;
                                        if (k > 6) {
                                            idle();
                                        }
                                    }
                                }
                            }
                        }
                        // The body bobs 1 pixel down on odd animation steps. The 2-pixel x shift
                        // computed below applies only to the overlay, since spriteOffsetX was 0
                        // when the body was placed.
                        spriteOffsetY = (byte)(frameIndex % 2);
                        placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                        if(extraSprite.getFrame() >= 1) {
                            placeSprite(extraSprite, position.intPart, verticalPosition.intPart);
                        } else {
                            placeSprite(extraSprite, position.intPart - 2, verticalPosition.intPart + 2);
                        }

                        extraSprite.setVisible(true);
                        spriteOffsetX = (byte)((frameIndex % 2 > 0) ? 2 : 0);

                        // Each pose sets the overlay position and a 12-wide hit box to the left.
                        // Example: pose 0 at (300, 100), not facing left, gives a box from x 250
                        // to 262 and y 121 to 131.
                        switch (animation) {
                            case 0:
                            case 5: {
                                orientation = 0;
                                placeSprite(overlaySprite, position.intPart - 50 + spriteOffsetX, verticalPosition.intPart - 6 + 20 + spriteOffsetY);
                                this.offsetX = -50;
                                offsetY = 21;
                                hitWidth = 12;
                                hitHeight = 10;
                                break;
                            }
                            case 1:
                            case 6: {
                                orientation = 0;
                                placeSprite(overlaySprite, position.intPart - 50 + spriteOffsetX, verticalPosition.intPart - 23 + 20 + spriteOffsetY);
                                this.offsetX = -50;
                                offsetY = 1;
                                hitWidth = 12;
                                hitHeight = 10;
                                break;
                            }
                            case 2:
                            case 7: {
                                orientation = 2;
                                placeSprite(overlaySprite, position.intPart - 50 + spriteOffsetX, verticalPosition.intPart + 20 + 20 + spriteOffsetY);
                                this.offsetX = -30;
                                offsetY = 41;
                                hitWidth = 12;
                                hitHeight = 17;
                                break;
                            }
                            case 3:
                            case 8:{
                                orientation = 1;
                                placeSprite(overlaySprite, position.intPart - 50 + spriteOffsetX, verticalPosition.intPart - 40 + 20 + spriteOffsetY);
                                this.offsetX = -30;
                                offsetY = -20;
                                hitWidth = 12;
                                hitHeight = 10;
                                break;
                            }
                            // Poses 4 and 9 have no overlay (orientation -1) and a 12x20 box at
                            // the actor's own left edge, 10 pixels down.
                            case 4:
                            case 9:{
                                orientation = -1;
                                this.offsetX = 0;
                                offsetY = 10;
                                hitWidth = 12;
                                hitHeight = 20;
                                break;
                            }
                        }
                        bodySprite.setVisible(true);
                        bodySprite.setFrame(animation);
                        if(orientation >= 0) {
                            overlaySprite.setFrame(orientation);
                            overlaySprite.setVisible(true);
                        }
                        break;
                    }
                    // State 1 from prepareAttack. Every 1500 ms when not paused, 5 to 9 walk on, 1
                    // to 4 walk and then idle at once, and 0 stays. The body is drawn 20 pixels
                    // lower.
                    case 1: {
                        if(stateTimer > 1500 && !GameData.panel.paused) {
                            stateTimer = 0;
                            int k = Math.abs(GameData.panel.random.nextInt()) % 10;
                            if( k > 4 ) {
                                startMoving();
                            } else if( k > 0 ) {
                                startMoving();
                                idle();
                            }
                        }
                        spriteOffsetY = 20;
                        placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                        if(extraSprite.getFrame() >= 1) {
                            placeSprite(extraSprite, position.intPart, verticalPosition.intPart + 20);
                        } else {
                            placeSprite(extraSprite, position.intPart - 2, verticalPosition.intPart + 22);
                        }

                        extraSprite.setVisible(true);
                        spriteOffsetX = (byte)((frameIndex % 2 > 0) ? 2 : 0);

                        switch (animation) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:{
                                orientation = 1;
                                placeSprite(overlaySprite, position.intPart - 50 + spriteOffsetX, verticalPosition.intPart - 40 + 20 + spriteOffsetY);
                                this.offsetX = -30;
                                offsetY = 0;
                                hitWidth = 12;
                                hitHeight = 10;
                                break;
                            }
                            case 4:{
                                orientation = -1;
                                this.offsetX = 0;
                                offsetY = 20;
                                hitWidth = 12;
                                hitHeight = 20;
                                break;
                            }
                        }

                        bodySprite.setVisible(true);
                        bodySprite.setFrame(animation);

                        if(orientation >= 0) {
                            overlaySprite.setFrame(orientation);
                            overlaySprite.setVisible(true);
                        }
                        break;
                    }
                    // A type 1 in state 7 or 13 uses the 30x40 image, so the 20-pixel drawing
                    // shift is undone.
                    case 7:
                    case 13: {
                        setPosition(position.intPart, verticalPosition.intPart);
                        placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart - 20 + spriteOffsetY);
                        break;
                    }
                    // Timeline: frame 2 until 700 ms. The first tick between 700 and 1000 ms jumps
                    // stateTimer to 1000 and throws, so exactly one throw happens. Then frame 3
                    // until 1300 ms, then frame 1 and idle.
                    case 8: {
                        placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                        placeSprite(extraSprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                        if(stateTimer < 700) {
                            extraSprite.setFrame(2);
                        } else if( stateTimer < 1000) {
                            stateTimer = 1000;
                            throwProjectile();
                            extraSprite.setFrame(3);
                        } else if( stateTimer < 1300) {
                            extraSprite.setFrame(3);
                        } else {
                            extraSprite.setFrame(1);
                            idle();
                        }
                        break;
                    }
                }
                break;
            }
            case 2 : {
                // A walking type 2 is drawn 2 or 3 pixels higher on steps 3 to 5.
                if(state == 0) {
                    switch (frameIndex) {
                        case 3: {
                            setPosition(position.intPart, verticalPosition.intPart - 2);
                            break;
                        }
                        case 4: {
                            setPosition(position.intPart, verticalPosition.intPart - 3);
                            break;
                        }
                        case 5: {
                            setPosition(position.intPart, verticalPosition.intPart - 2);
                            break;
                        }
                    }
                    break;
                } else {
                    break;
                }
            }

            case 17: {
                setPosition(position.intPart, verticalPosition.intPart);
                break;
            }

            // The main sprite is drawn 10 pixels left. bodySprite sits 4 pixels right at the '%'
            // row, and the pole pieces hang 20 and 60 pixels below it.
            case 19: {
                setPosition(position.intPart - 10, verticalPosition.intPart);
                placeSprite(bodySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY);
                if(overlaySprite != null) {
                    placeSprite(overlaySprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY + 20);
                }
                if(extraSprite != null) {
                    placeSprite(extraSprite, position.intPart + spriteOffsetX, verticalPosition.intPart + spriteOffsetY + 60);
                }
                return;
            }

            // bodySprite is drawn 10 pixels in and 14 above the lift's box top. While moving, the
            // lift gives the carried actor its own height.
            case 20: {
                setPosition(position.intPart, verticalPosition.intPart + 6);
                placeSprite(bodySprite, position.intPart + 10, - 20 + verticalPosition.intPart + 6);
                if(state == 1) {
                    if(owner != null) {
                        owner.verticalPosition.copyFrom(verticalPosition);
                    }
                    // The downward trip ends once the bottom edge passes the travel row. The lift
                    // snaps to row * 20 - 40, ends the hero's state 14, swaps in the return row,
                    // marks its '+' cells again and drops the carried actor at its height,
                    // re-marking a block's '$' cells.
                    if(verticalPosition.intPart + 40 > spriteOffsetY * 20) {
                        state = 0;
                        GameData.panel.heroSprite.state = 0;
                        verticalPosition.set(spriteOffsetY * 20 - 40, 0);
                        acceleration.set(0,0);
                        spriteOffsetY = spriteOffsetX;
                        markPlatform(position.intPart, verticalPosition.intPart + 40);
                        if(owner != null) {
                            owner.state = 0;
                            owner.verticalPosition.copyFrom(verticalPosition);
                            if(owner.type == 22) {
                                markSolid(owner.position.intPart, owner.verticalPosition.intPart);
                            }
                            owner = null;
                        }
                    }
                }
                // The upward trip ends the same way once the bottom edge rises above the travel
                // row.
                if(state == -1) {
                    if(owner != null) {
                        owner.verticalPosition.copyFrom(verticalPosition);
                    }
                    if(verticalPosition.intPart + 40 < spriteOffsetY * 20) {
                        state = 0;
                        GameData.panel.heroSprite.state = 0;
                        verticalPosition.set(spriteOffsetY * 20 - 40, 0);
                        acceleration.set(0,0);
                        spriteOffsetY = spriteOffsetX;
                        markPlatform(position.intPart, verticalPosition.intPart + 40);
                        if(owner != null) {
                            owner.state = 0;
                            owner.verticalPosition.copyFrom(verticalPosition);
                            if(owner.type == 22) {
                                markSolid(owner.position.intPart, owner.verticalPosition.intPart);
                            }
                            owner = null;
                        }
                    }
                }
                break;
            }

            case 22: {
                if(state == 1) {
                    // A pushed block stops at the x stored in fallTime. Then the hero, unless
                    // defeated, stands and is placed beside the block with one pixel of overlap:
                    // at x + width - 1 when facing left, otherwise at x minus the hero's width
                    // plus 1.
                    if( (!GameData.panel.heroSprite.facingLeft && position.intPart >= fallTime) || (GameData.panel.heroSprite.facingLeft && position.intPart <= fallTime)) {
                        position.set(fallTime, 0);
                        state = 0;
                        velocity.set(0,0);
                        if( GameData.panel.heroSprite.state != 13 ) {
                            GameData.panel.heroSprite.startMoving();
                            GameData.panel.heroSprite.idle();
                            GameData.panel.heroSprite.phase = 0;
                            if( GameData.panel.heroSprite.facingLeft ) {
                                GameData.panel.heroSprite.position.set(position.intPart + width - 1, 0);
                            } else {
                                GameData.panel.heroSprite.position.set(position.intPart - GameData.panel.heroSprite.width + 1, 0);
                            }
                        }
                        // With nothing solid under either of its cells in the row just beneath it,
                        // the block starts to fall (phase 0) and the hero keeps state 14 until it
                        // lands; otherwise its '$' cells are marked again.
                        if( !GameData.panel.isSolidAt( position.intPart/20, verticalPosition.intPart/20 + 2) && !GameData.panel.isSolidAt( position.intPart/20 + 1, verticalPosition.intPart/20 + 2) ) {
                            phase = 0;
                            GameData.panel.heroSprite.state = 14;
                        } else {
                            markSolid(position.intPart, verticalPosition.intPart);
                        }

                        break;
                    } else {
                        // While the block moves, it keeps the hero pressed against it unless the
                        // hero has been defeated.
                        if( GameData.panel.heroSprite.state != 13 ) {
                            if (GameData.panel.heroSprite.facingLeft) {
                                GameData.panel.heroSprite.position.set(position.intPart + width - 1, 0);
                            } else {
                                GameData.panel.heroSprite.position.set(position.intPart - GameData.panel.heroSprite.width + 1, 0);
                            }
                            break;
                        }
                    }
                }
                break;
            }

            case 23: {
                // Body and overlay alternate between two frames with the animation step.
                placeSprite(bodySprite, position.intPart + 32, verticalPosition.intPart - 5);
                bodySprite.setFrame(frameIndex % 2);
                placeSprite(overlaySprite, position.intPart - 6, verticalPosition.intPart + 3);
                overlaySprite.setFrame(frameIndex % 2);
                switch(state) {
                    case 0: {
                        // State 0 holds the animation at step 0 and turns the hit box on after 500
                        // ms, clamping the timer there.
                        frameIndex = 0;
                        frameTime = 0;
                        if (stateTimer > 500) {
                            active = true;
                            stateTimer = 500;
                        }
                        break;
                    }
                    case 1: {
                        // While carried (state 1) the frame comes from x, one step per 18 pixels,
                        // so it changes with distance rather than time, and with active off the
                        // carrier tests nothing.
                        frameIndex = (position.intPart / 18) % 4 ;
                        frameTime = 0;
                        active = false;
                        break;
                    }
                }
                break;
            }

            // Signs draw the main sprite 10 pixels lower, bodySprite at the box, and overlaySprite
            // 20 pixels below it.
            case 50 :
            case 51 :
            case 52 : {
                setPosition(position.intPart, verticalPosition.intPart + 10);
                placeSprite(bodySprite, position.intPart, verticalPosition.intPart);
                placeSprite(overlaySprite, position.intPart, verticalPosition.intPart + 20);
                return;
            }

            case 53: {
                if (hitTimer > 0) {
                    setVisible(!isVisible());
                } else {
                    setVisible(true);
                }
                // During an ambush type 53 stays on screen. Within 12 pixels of the right edge it
                // is put 18 pixels inside, stops facing left and walks; near the left edge it is
                // put 18 pixels inside, faces left and walks.
                if(GameData.panel.cameraFrozen) {
                    team = 0;
                    if (position.intPart + width + 12 > GameData.panel.scrollX + GameData.canvas.screenWidth) {
                        position.intPart = GameData.panel.scrollX + GameData.canvas.screenWidth - width - 18;
                        setFlipped(false);
                        startMoving();
                    } else if (position.intPart - 12 < GameData.panel.scrollX) {
                        position.intPart = GameData.panel.scrollX + 18;
                        setFlipped(true);
                        startMoving();
                    }
                }

                setPosition(position.intPart, verticalPosition.intPart + 20);
                placeSprite(bodySprite, position.intPart, verticalPosition.intPart);
                switch (state) {
                    case 0: {
                        if( !GameData.panel.paused ) {
                            // Decides every 1800 ms during an ambush and every 2500 ms otherwise.
                            // With the hero to its left, facing left gives tryBurrow and otherwise
                            // tryRise; with the hero to its right, the other way round.
                            if (stateTimer > ((GameData.panel.cameraFrozen) ? 1800 : 2500)) {
                                stateTimer = 0;
                                if( GameData.panel.heroSprite.position.intPart < position.intPart ) {
                                    if( facingLeft ) {
                                        tryBurrow();
                                    } else {
                                        tryRise();
                                    }
                                } else {
                                    if( facingLeft ) {
                                        tryRise();
                                    } else {
                                        tryBurrow();
                                    }
                                }
                            } else {

                                // Between decisions and outside an ambush it paces the hero.
                                // Grounded with the hero within 100 pixels it speeds up to
                                // GameData.fallMax; faster than walking and more than 150 pixels
                                // ahead it walks again; more than a screen width ahead it stops;
                                // stopped and within a screen width less 100 it walks.
                                if(!GameData.panel.cameraFrozen) {
                                    if (grounded && (velocity.value < GameData.fallMax.value) && (position.intPart - 100 < GameData.panel.heroSprite.position.intPart)) {
                                        velocity.copyFrom(GameData.fallMax);
                                    } else if(grounded && velocity.value > GameData.speedSlow.value && position.intPart - 150 > GameData.panel.heroSprite.position.intPart) {
                                        startMoving();
                                    } else if(grounded && position.intPart - GameData.canvas.screenWidth > GameData.panel.heroSprite.position.intPart) {
                                        idle();
                                    } else if(velocity.value == 0 && position.intPart - GameData.canvas.screenWidth + 100 < GameData.panel.heroSprite.position.intPart) {
                                        startMoving();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Timeline as in type 1's state 8: bodySprite frame 4 until 700 ms, then one
                    // type 17 at its position facing its way, frame 0 until 1300 ms, then walking.
                    case 2: {
                        if (stateTimer < 700) {
                            bodySprite.setFrame(4);
                        } else if( stateTimer < 1000) {
                            bodySprite.setFrame(0);
                            stateTimer = 1000;
                            Actor dust = new Actor((byte) 17);
                            if(facingLeft) {
                                dust.setFlipped(true);
                            }
                            GameData.panel.addSprite(dust);
                            dust.position.copyFrom(position);
                            dust.verticalPosition.copyFrom(verticalPosition);
                            dust.startMoving();
                        } else if( stateTimer < 1300) {
                            bodySprite.setFrame(0);
                        } else {
                            startMoving();
                        }
                        break;
                    }
                    case 7: {
                        // Recovers when stateTimer passes a third of hitTimer, which shrinks as
                        // time passes. Starting from the 3000 set in applyHit, t > (3000 - t) / 3
                        // gives recovery after 750 ms.
                        if( stateTimer > hitTimer/3 ) {
                            startMoving();
                            stateTimer = 0;
                        }
                        break;
                    }

                    // One type 4 shot that hurts the hero, fired between 700 and 1000 ms at
                    // GameData.shotSpeed and negated when facing left.
                    case 8: {
                        if(stateTimer < 700) {
                            bodySprite.setFrame(2);
                        } else if( stateTimer < 1000) {
                            stateTimer = 1000;
                            Actor spark = new Actor((byte) 4);
                            spark.team = 0;
                            GameData.panel.addSprite(spark);
                            spark.velocity.copyFrom(GameData.shotSpeed);
                            if(facingLeft) {
                                spark.velocity.set(0, (int)-spark.velocity.value);
                            }
                            spark.acceleration.set(0,0);
                            spark.position.set(position.intPart + 6, 0);
                            spark.verticalPosition.set(verticalPosition.intPart + 10, 0);
                        } else if( stateTimer < 1300) {
                            bodySprite.setFrame(3);
                        } else {
                            startMoving();
                        }
                        break;
                    }
                    case 13: {
                        if(frameIndex == 1) {
                            removeSelf();
                        }
                        break;
                    }
                }
                break;
            }

            case 54 : {
                setPosition(position.intPart, verticalPosition.intPart + 20);
                placeSprite(bodySprite, position.intPart, verticalPosition.intPart);
                return;
            }

            case 55:{
                setPosition(position.intPart, verticalPosition.intPart + 20);
                placeSprite(bodySprite, position.intPart, verticalPosition.intPart);
                switch (state) {
                    case 0: {
                        bodySprite.setFrame(0);
                        if( !GameData.panel.paused && active ) {
                            if(!facingLeft) {
                                setFlipped(true);
                            }
                            if(GameData.panel.cameraPanning) {
                                idle();
                                break;
                            }
                            if(!grounded) {
                                break;
                            }

                            // A hero that is not riding has no owner, so only its own speed
                            // counts then.
                            if(GameData.panel.heroSprite.position.intPart - 80 < position.intPart) {
                                idle();
                            } else if( (GameData.panel.heroSprite.velocity.value > 0 || (GameData.panel.heroSprite.owner != null && GameData.panel.heroSprite.owner.velocity.value > 0)) && velocity.value == 0) {
                                startMoving();
                            }

                            if (stateTimer > 2500) {
                                System.out.println(GameData.panel.heroSprite.position.intPart - position.intPart);
                                if(GameData.panel.heroSprite.position.intPart - position.intPart < 80) {
                                    if(Math.abs(GameData.panel.random.nextInt()) % 10 > 5) {
                                        tryRise();
                                    }
                                } else if(GameData.panel.heroSprite.position.intPart - position.intPart < 120){
                                    if(Math.abs(GameData.panel.random.nextInt()) % 10 > 7) {
                                        tryBurrow();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (stateTimer < 700) {
                            bodySprite.setFrame(1);
                        } else if( stateTimer < 1000) {
                            bodySprite.setFrame(0);
                            stateTimer = 1000;
                            Actor dust = new Actor((byte) 17);
                            if(facingLeft) {
                                dust.setFlipped(true);
                            }
                            GameData.panel.addSprite(dust);
                            dust.position.copyFrom(position);
                            dust.verticalPosition.copyFrom(verticalPosition);
                            dust.startMoving();
                        } else {
                            state = 0;
                        }
                        break;
                    }
                    case 8: {
                        if(stateTimer < 700) {
                            bodySprite.setFrame(2);
                        } else if( stateTimer < 1000) {
                            stateTimer = 1000;
                            Actor spark = new Actor((byte) 4);
                            spark.team = 0;
                            GameData.panel.addSprite(spark);
                            spark.velocity.copyFrom(GameData.shotSpeed);
                            if(!facingLeft) {
                                spark.velocity.set(0, (int)-spark.velocity.value);
                            }
                            spark.acceleration.set(0,0);
                            spark.position.set(position.intPart + 6, 0);
                            spark.verticalPosition.set(verticalPosition.intPart + 10, 0);
                        } else {
                            state = 0;
                        }
                        break;
                    }
                }
                break;
            }

            case 56:{
                setPosition(position.intPart, verticalPosition.intPart );
                placeSprite(bodySprite, position.intPart, verticalPosition.intPart - 20);
                return;
            }

        }
    }

    private int tileX(int xPos) {
        xPos = (position.intPart + ((width/2 * xPos)));
        return xPos / 20;
    }

    private int tileY(int yPos) {
        yPos = (verticalPosition.intPart + ((height/2 * yPos)));
        return yPos / 20;
    }

    private char tileAt(int horizontalOffset, int verticalOffset) {
        int x = (position.intPart + ((width*horizontalOffset/2)));
        int y = (verticalPosition.intPart  + ((height/2 * verticalOffset)));
        x = x/20;
        y = y/20;
        if(x<0||x>=GameData.panel.mapCols||y<0||y>=GameData.panel.mapRows){
            return '.';
        }
        return GameData.panel.mapGrid[x][y];
    }

    /**
     * Item flags 0 to 3 match item codes 110 to 113 in useItem. map3_06 sets GameData.doubleJumpOwned instead,
     * which release needs for the air jump. Other maps pass null to showFloatingText.
     */
    private static void grantShrineItem() {
        String message = null;
        if(GameData.mapName.equals("map0_06")) {
            GameData.itemOwned[1] = true;
            message = GameData.boltItemText;
        } else if(GameData.mapName.equals("map6_06")) {
            GameData.itemOwned[0] = true;
            message = GameData.flashItemText;
        }  else if(GameData.mapName.equals("map0_07")) {
            GameData.itemOwned[3] = true;
            message = GameData.volleyItemText;
        }  else if(GameData.mapName.equals("map4_06")) {
            GameData.itemOwned[2] = true;
            message = GameData.healItemText;
        }  else if(GameData.mapName.equals("map3_06")) {
            GameData.doubleJumpOwned = true;
            message = GameData.doubleJumpText;
        }
        GameData.panel.showFloatingText(message);
    }

    private void hitBlockFromBelow() {
        GameData.contactX = position.intPart + width;
        GameData.contactY = verticalPosition.intPart + height/2;
        GameData.hitCode = 1;
        applyHit();
    }

    private void triggerBump() {
        onDefeat();
    }

    private void collectCoin() {
        if(cooldown < GameData.panel.maxHealth) {
            cooldown++;
        }
        GameData.panel.showStatus(1);
    }

    private static void clearTile(int xPos, int yPos) {
        if (Character.isLowerCase(GameData.panel.mapGrid[xPos][yPos])) {
            GameData.panel.mapGrid[xPos][yPos] = '-';
        } else {
            GameData.panel.mapGrid[xPos][yPos] = '.';
        }
    }

    public final void tick(int deltaMs) {
        stateTimer += deltaMs;
        if(stateTimer > 100000) {
            stateTimer -= 50000;
        }
        if(hitTimer >= deltaMs) {
            hitTimer -= deltaMs;
        } else {
            hitTimer = 0;
        }
        frameTime += deltaMs;
        frameRemainder = frameTime - frameDurations[frameIndex];
        while (frameRemainder > 0) {
            frameIndex = (frameIndex + 1) % frameCount;
            if (frameRemainder > frameDurations[frameIndex]) {
                frameRemainder -= frameDurations[frameIndex];
            } else {
                frameTime = frameRemainder;
                frameRemainder = 0;
            }
        }
        setFrame(frameIndex);

        updateAI();

        GameData.currentVelocity.copyFrom(velocity);
        GameData.currentVelocity.scale(deltaMs);
        position.add(GameData.currentVelocity);

        if(phase == 1) {
            GameData.currentVelocity.copyFrom(acceleration);
            GameData.currentVelocity.scale(deltaMs);
            verticalPosition.add(GameData.currentVelocity);
            if( type == 19 ) {
                if( velocity.value > 0 ) {
                    if (GameData.panel.mapGrid[position.intPart/20 + 1][(verticalPosition.intPart + spriteOffsetY)/20] != '%' ) {
                        velocity.set(0, (int)-velocity.value);
                    }
                } else {
                    if (GameData.panel.mapGrid[(position.intPart - 1)/20][(verticalPosition.intPart + spriteOffsetY)/20] != '%' ) {
                        velocity.set(0, (int)-velocity.value);
                    }
                }
            } else if( type == 23 ) {
                if(velocity.value > 0) {
                    if(!GameData.panel.isSolidAt((position.intPart + width - 5)/20, (verticalPosition.intPart + height + 1)/20)) {
                        velocity.set(0,0);
                        position.set(((position.intPart + width - 5)/20) * 20 - width + 5, 0);
                    }
                } else if(velocity.value < 0){
                    if(!GameData.panel.isSolidAt((position.intPart + 5)/20, (verticalPosition.intPart + height + 1)/20)) {
                        velocity.set(0,0);
                        position.set((((position.intPart + 5)/20) + 1) * 20 - 5, 0);
                    }
                }
            } else if( type == 18 ) {
                if(GameData.panel.cameraSprite.type != 0) {
                    if(velocity.value != 0) {
                        if(position.intPart < GameData.panel.scrollX) {
                            stopSliding();
                            position.set(GameData.panel.scrollX, 0);
                        }
                        if(position.intPart - GameData.panel.scrollX + width > GameData.canvas.screenWidth) {
                            stopSliding();
                            position.set(GameData.panel.scrollX + GameData.canvas.screenWidth - width, 0);
                        }
                    }
                }
                if(velocity.value > GameData.fallMax.value ) {
                    velocity.copyFrom(GameData.fallMax);
                } else if(velocity.value < -GameData.fallMax.value) {
                    velocity.set(0, (int)-GameData.fallMax.value );
                }
                if(state == 1) {
                    // Friction is GameData.currentVelocity.set(0, 1) scaled by deltaMs / 3, applied
                    // against the motion. Integer division gives no friction for deltaMs below 3,
                    // and speeds within ±25 stop.
                    if(velocity.value < 25 && velocity.value > -25 ) {
                        stopSliding();
                    } else {
                        GameData.currentVelocity.set(0,1);
                        if(velocity.value > 0) {
                            GameData.currentVelocity.scale(-deltaMs/3);
                        } else {
                            GameData.currentVelocity.scale(deltaMs/3);
                        }
                        velocity.add(GameData.currentVelocity);
                    }
                    if(velocity.value > 0) {
                        if (GameData.panel.isSolidAt( (position.intPart + width)/20, verticalPosition.intPart/20 ) == true) {
                            stopSliding();
                            position.set( ((position.intPart + width)/20) * 20 - width, 0);
                        }
                    } else {
                        if (GameData.panel.isSolidAt( position.intPart/20, verticalPosition.intPart/20 ) == true) {
                            stopSliding();
                            position.set( ((position.intPart/20) + 1 ) * 20, 0);
                        }
                    }
                }
            }
        } else if(phase == 0) {
            if(!grounded) {
                groundPosition.copyFrom(verticalPosition);
                verticalPosition.copyFrom(prevPosition);
                GameData.currentVelocity.copyFrom(acceleration);
                GameData.currentVelocity.scale(fallTime);
                verticalPosition.add(GameData.currentVelocity);
                GameData.currentVelocity.copyFrom(GameData.gravityWeak);
                GameData.targetVelocity.set(0, 5000);
                GameData.currentVelocity.multiply(GameData.targetVelocity);
                GameData.currentVelocity.scale(fallTime * fallTime);
                verticalPosition.add(GameData.currentVelocity);
                fallTime += deltaMs;
                if(fallTime > 100 || state == 7) {
                    int startTile = tileX(0);
                    int endTile = tileX(2);
                    int bottomY = tileY(2);
                    int topY = (groundPosition.intPart + height)/20;
                    for (int i = topY + 1; i <= bottomY; i++) {
                        if (i < 0 || i >= GameData.panel.mapRows) {
                            continue;
                        }
                        if (GameData.panel.isSolidAt(startTile, i) || GameData.panel.isSolidAt(endTile, i)) {
                            verticalPosition.set(i * 20 - height, 0);
                            switch (type) {
                                case 0: {
                                    GameScreen.playSound(2);
                                    if (state == 7) {
                                        startMoving();
                                    } else  if (state == 13) {
                                        startMoving();
                                        idle();
                                        state = 13;
                                        bodySprite.setVisible(false);
                                        overlaySprite.setVisible(false);
                                        velocity.set(0, 0);
                                        setFrames(GameData.panel.deathFrames, GameData.panel.deathDelays);
                                    } else {
                                        startMoving();
                                    }
                                    break;
                                }
                                case 1: {
                                    if (state == 13) {
                                        setImage(GameData.panel.tileImage, 30, 40);
                                        width = 30;
                                        height = 40;
                                        setFrames(GameData.panel.landFrames, GameData.panel.landDelays);
                                        velocity.set(0, 0);
                                        grounded = true;
                                        break;
                                    } else {
                                        startMoving();
                                        break;
                                    }
                                }
                                case 2: {
                                    if (state == 13) {
                                        setFrames(GameData.panel.shootFrames, GameData.panel.shootDelays);
                                        velocity.set(0, 0);
                                        grounded = true;
                                        break;
                                    } else {
                                        startMoving();
                                        break;
                                    }
                                }
                                case 3: {
                                    fireBolt();
                                    break;
                                }
                                case 4:
                                case 5:
                                case 10:
                                case 13: {
                                    break;
                                }
                                case 22: {
                                    markSolid(position.intPart, verticalPosition.intPart);
                                    startMoving();
                                    phase = 1;
                                    GameData.panel.heroSprite.startMoving();
                                    GameData.panel.heroSprite.idle();
                                    break;
                                }
                                default:
                                    startMoving();
                            }
                            break;
                        }
                    }
                }
            } else {
                int startTile = tileX(0);
                int endTile = tileX(2);
                int bottomY = tileY(2);
                if (bottomY >= 0 && bottomY < GameData.panel.mapRows && endTile >= 0 && endTile < GameData.panel.mapCols && startTile >= 0 && startTile < GameData.panel.mapCols && !GameData.panel.isSolidAt(endTile, bottomY)
                        && !GameData.panel.isSolidAt(startTile, bottomY)) {
                    updateState();
                }
            }
            if( type == 53 || type == 55 ) {
                boolean found = false;
                for (int i = 0; i < 1 && found == false; i ++) {
                    GameData.tileProbe[i] = tileAt(i, 2);
                    switch (GameData.tileProbe[i]) {
                        case '^': {
                            release();
                            GameData.panel.queueTile('^', tileX(i), tileY(2));
                            GameData.panel.mapGrid[tileX(i)][tileY(2)] = '-';
                            found = true;
                            break;
                        }
                        case '>': {
                            GameData.panel.queueTile('>', tileX(i), tileY(2));
                            release();
                            GameData.panel.mapGrid[tileX(i)][tileY(2)] = '-';
                            acceleration.copyFrom(GameData.springLift);
                            velocity.add(GameData.springPush);
                            found = true;
                            break;
                        }
                        case '<': {
                            GameData.panel.queueTile('<', tileX(i), tileY(2));
                            if ((Math.abs(GameData.panel.random.nextInt()) % 2) > 0) {
                                settle();
                            }
                            GameData.panel.mapGrid[tileX(i)][tileY(2)] = '-';
                            found = true;
                            break;
                        }
                    }
                }
            }
        } else { //carried by owner
            position.set(owner.position.intPart + acceleration.intPart, 0);
        }
        if(type == 0 && hitTimer == 0) {
            int trackX = tileX(1);
            if( trackX < GameData.panel.mapCols ) {
                switch (GameData.panel.mapGrid[trackX][0]) {
                    case 'C': {
                        GameData.panel.mapGrid[trackX][0] = '.';
                        GameScene2.showOverlay(trackX, GameData.panel.mapRows - 1);
                        GameData.panel.queueTile('C', trackX, 0);
                        break;
                    }
                    case 'X': {
                        GameData.panel.mapGrid[trackX][0] = '.';
                        GameData.panel.cameraFrozen = true;
                        GameData.panel.startAmbush();
                        GameData.panel.queueTile('X', trackX, 0);
                        break;
                    }
                }
            }
            // Only slots 1 and 4 of GameData.tileProbe (middle column; top and middle rows, as k * 3 + i)
            // are refreshed here. Cells are upper-cased so lower-case variants act the same.
            for(int i = 1; i < 2; i++) {
                for(int k = 0; k < 2; k ++) {
                    GameData.tileProbe[k*3 + i] = Character.toUpperCase(tileAt(i, k));
                }
            }
            int firstCell;
            if(state == 1 && frameIndex <= 1) {
                firstCell = 3;
            } else {
                firstCell = 0;
            }
            for(int i = firstCell; i < 9; i++) {
                switch (GameData.tileProbe[i]) {
                    case 'K': {
                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3);
                        GameData.panel.heroLives += 3;
                        GameData.panel.setWorldTile(GameData.panel.frontLayers, xPos, yPos, 0);
                        clearTile(xPos, yPos);
                        GameData.panel.queueTile('K', xPos, yPos);
                        break;
                    }
                    case 'N': {
                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3);
                        GameData.panel.heroCoins += 2;
                        GameData.panel.setWorldTile(GameData.panel.frontLayers, xPos, yPos, 0);
                        clearTile(xPos, yPos);
                        GameData.panel.queueTile('N', xPos, yPos);
                        break;
                    }
                    case 'H': {
                        Actor coin = new Actor((byte) 8);
                        coin.position.set(position.intPart + width, 0);
                        coin.verticalPosition.set(verticalPosition.intPart + height/2, 0);
                        GameData.panel.addSprite(coin);

                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3);
                        if(xPos >= 0 && xPos < GameData.panel.mapCols && yPos >= 0 && yPos < GameData.panel.mapRows) {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, xPos, yPos, 0);
                            clearTile(xPos, yPos);
                            GameData.panel.queueTile('H', xPos, yPos);
                            collectCoin();
                        }
                        break;
                    }
                    case 'V': {
                        int yPos = tileY(i / 3);
                        if (grounded && yPos > verticalPosition.intPart / 20 && phase != 3) {
                            triggerBump();
                        }
                        break;
                    }
                    case 'F': {
                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3) + 1;
                        if(GameData.panel.isSolidAt(xPos,yPos)) {
                            if (grounded && yPos - 1 > verticalPosition.intPart/20 && phase != 3) {
                                hitBlockFromBelow();
                            }
                        } else {
                            hitBlockFromBelow();
                        }
                        break;
                    }
                    case 'B': {
                        if(!grounded) {
                            break;
                        }
                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3);
                        clearTile(xPos, yPos);
                        GameData.panel.saveProgress(true);
                        GameData.panel.pendingCount = 0;
                        GameData.panel.hudDirty = true;
                        break;
                    }
                    case '@': {
                        int xPos = tileX(i % 3);
                        int yPos = tileY(i / 3);
                        if(xPos >= 0 && xPos < GameData.panel.mapCols && yPos >= 0 && yPos < GameData.panel.mapRows) {
                            GameData.panel.setWorldTile(GameData.panel.frontLayers, xPos, yPos, 0);
                            clearTile(xPos, yPos);
                            GameData.panel.queueTile('@', xPos, yPos);
                            grantShrineItem();
                            GameData.panel.maxMana = 99;
                        }
                        break;
                    }
                }
            }
        }
        updateVisuals();
        switch (type) {
            case 0: { //hero
                // Falling below mapHeight switches the hero to phase 1 and defeats it.
                if( verticalPosition.intPart > GameData.mapHeight ) {
                    phase = 1;
                    acceleration.set(0,0);
                    onDefeat();
                }
                break;
            }

        }
        updateInteractions();
    }

    /**
     * Sets what a hit by this actor does. GameData.hitCode is read as in applyHit. GameData.knockbackSpeed and
     * GameData.knockbackLift become the velocity and launch speed a defeated target gets in onDefeat. Types
     * 18 to 23 also store themselves in contactSprite for applyHit.
     */
    private void setInteraction() {
        switch (type) {
            case 10 :
            case 5 :
            case 13 : {
                GameData.hitCode = 1;
                break;
            }

            case 17 : {
                GameData.hitCode = 2;
                break;
            }

            case 20 :
            case 19 :
            case 18 : {
                GameData.hitCode = -1;
                GameData.panel.contactSprite = this;
                break;
            }

            case 22 :
            case 21: {
                GameData.hitCode = -2;
                GameData.panel.contactSprite = this;
                break;
            }

            case 23: {
                GameData.hitCode = -3;
                GameData.panel.contactSprite = this;
                break;
            }

            case 14 : {
                GameData.hitCode = 0;
                break;
            }

            case 1 :
            case 2 : {
                GameData.hitCode = 2;
                GameData.knockbackSpeed = -12;
                break;
            }

            case 6 : {
                GameData.hitCode = 3;
                break;
            }

            case 0 : { //hero
                GameData.hitCode = 2;
                switch (state) {
                    case 2:
                    case 11: {
                        GameData.knockbackSpeed = (facingLeft) ? -1125 : 1125;
                        GameData.knockbackLift = -875;
                        break;
                    }
                    case 3: {
                        GameData.knockbackSpeed = (facingLeft) ? 625 : -625;
                        GameData.knockbackLift = -1750;
                        break;
                    }
                    case 4: {
                        GameData.knockbackSpeed = (facingLeft) ? 625 : -625;
                        GameData.knockbackLift = 1750;
                        break;
                    }

                }
                break;
            }
            case 4 : {
                GameData.hitCode = 1;
                GameData.knockbackSpeed = velocity.intPart;
                GameData.knockbackLift = acceleration.intPart;
                break;
            }

            case 55 : {
                GameData.hitCode = 2;
                break;
            }
        }
    }

    /**
     * Tests this actor's hit box against the target's full width and height. It calls
     * setInteraction first. It always leaves the midpoint of the two box centres in GameData.contactX
     * and GameData.contactY for applyHit and its effects, even when nothing overlaps. Facing left
     * mirrors the hit box about the actor, so its right edge is position + width - offsetX.
     */
    private boolean overlaps(Actor enemy) {
        setInteraction();
        if(facingLeft) {
            GameData.contactX = position.intPart + width - offsetX - (hitWidth/2) + enemy.position.intPart + (enemy.width/2);
            GameData.contactY = verticalPosition.intPart + offsetY + (hitHeight/2) + enemy.verticalPosition.intPart + (enemy.height/2);
            GameData.contactX = GameData.contactX / 2;
            GameData.contactY = GameData.contactY / 2;
            if((verticalPosition.intPart + offsetY + (hitHeight) >= enemy.verticalPosition.intPart && verticalPosition.intPart + offsetY < enemy.verticalPosition.intPart + enemy.height) && (position.intPart + width - offsetX >= enemy.position.intPart && position.intPart + width - offsetX - hitWidth  < enemy.position.intPart + enemy.width)) {
                return true;
            }
        } else {
            GameData.contactX = position.intPart + offsetX + (hitWidth/2) + enemy.position.intPart + (enemy.width/2);
            GameData.contactY = verticalPosition.intPart + offsetY + (hitHeight/2) + enemy.verticalPosition.intPart + (enemy.height/2);
            GameData.contactX = GameData.contactX / 2;
            GameData.contactY = GameData.contactY / 2;
            if((verticalPosition.intPart + offsetY + (hitHeight) >= enemy.verticalPosition.intPart && verticalPosition.intPart + offsetY < enemy.verticalPosition.intPart + enemy.height) && (position.intPart + offsetX + hitWidth >= enemy.position.intPart && position.intPart + offsetX < enemy.position.intPart + enemy.width)) {
                return true;
            }
        }
        return false;
    }

    private boolean overlapsFromAbove(Actor enemy) {
        if(enemy.state != 1 && enemy.state != 11 && enemy.state != 12) {
            return overlaps(enemy);
        }
        setInteraction();
        if(facingLeft) {
            GameData.contactX = position.intPart + width - offsetX - (hitWidth/2) + enemy.position.intPart + (enemy.width/2);
            GameData.contactY = verticalPosition.intPart + offsetY + (hitHeight/2) + enemy.verticalPosition.intPart + (enemy.height/2);
            GameData.contactX = GameData.contactX / 2;
            GameData.contactY = GameData.contactY / 2;
            if((verticalPosition.intPart + offsetY + (hitHeight) >= enemy.verticalPosition.intPart + enemy.height/2 && verticalPosition.intPart + offsetY < enemy.verticalPosition.intPart + enemy.height) && (position.intPart + width - offsetX >= enemy.position.intPart && position.intPart + width - offsetX - hitWidth  < enemy.position.intPart + enemy.width)) {
                return true;
            }
        } else {
            GameData.contactX = position.intPart + offsetX + (hitWidth/2) + enemy.position.intPart + (enemy.width/2);
            GameData.contactY = verticalPosition.intPart + offsetY + (hitHeight/2) + enemy.verticalPosition.intPart + (enemy.height/2);
            GameData.contactX = GameData.contactX / 2;
            GameData.contactY = GameData.contactY / 2;
            if((verticalPosition.intPart + offsetY + (hitHeight) >= enemy.verticalPosition.intPart + enemy.height/2 && verticalPosition.intPart + offsetY < enemy.verticalPosition.intPart + enemy.height) && (position.intPart + offsetX + hitWidth >= enemy.position.intPart && position.intPart + offsetX < enemy.position.intPart + enemy.width)) {
                return true;
            }
        }
        return false;
    }

    private void updateInteractions() {
        if(team == 3) return;
        if( !active ) return;
        switch(team) {
            case 0 :
            case 5 : {
                if(GameData.panel.heroSprite.hitTimer != 0) break;
                if(overlapsFromAbove(GameData.panel.heroSprite)) {
                    GameData.panel.heroSprite.applyHit();
                    if( type == 13 ) {
                        setFrames(GameData.panel.throwFramesAlt, GameData.panel.throwDelays);
                        state = 7;
                    }
                }
                break;
            }

            case 1 :
            case 4 : {
                Actor sprite = GameData.panel.lastSprite;
                while (sprite != null) {
                    if(sprite.team == 0 && sprite.hitTimer <= 0){
                        if( sprite.type == 1 ) {
                            if(overlapsFromAbove(sprite)) {
                                if( type == 4 ) {
                                    // A type 4 shot hitting a type 1 whose extraSprite shows frame
                                    // 0 is deflected when the target is in state 1 or the contact
                                    // is in the target's top 20 pixels. GameData.hitCode 0 makes the hit
                                    // harmless. The shot becomes inert (team 3), switches to phase
                                    // 0 and turns back at half speed.
                                    if (sprite.extraSprite.getFrame() == 0) {
                                        if (sprite.state == 1 || GameData.contactY < sprite.verticalPosition.intPart + 20) {
                                            GameData.hitCode = 0;
                                            team = 3;
                                            phase = 0;
                                            velocity.set(0, (int) -velocity.value / 2);
                                        }
                                    }
                                }
                                sprite.applyHit();
                            }
                        } else {
                            if (overlaps(sprite)) {
                                sprite.applyHit();
                            }
                        }
                    }
                    sprite = sprite.next;
                }
                break;
            }

            case 2 : {
                Actor sprite = GameData.panel.lastSprite;
                while (sprite != null) {
                    if( sprite.team <= 1 && (sprite.team == 1 || sprite.team == 0) && (sprite.hitTimer <= 0 || type == 18) ){
                        if(overlaps(sprite)) {
                            if(type == 6) {
                                GameData.knockbackSpeed = sprite.position.intPart + (sprite.width/2) - GameData.contactX;
                                GameData.knockbackLift = (sprite.verticalPosition.intPart + (sprite.height/2)) - GameData.contactY;
                                if(GameData.knockbackSpeed != 0) {
                                    GameData.knockbackSpeed = (GameData.knockbackSpeed / Math.abs(GameData.knockbackSpeed) ) * 1000;
                                }
                                if(GameData.knockbackLift != 0) {
                                    GameData.knockbackLift = (GameData.knockbackLift / Math.abs(GameData.knockbackLift) ) * 2875;
                                }
                            }
                            sprite.applyHit();
                        }
                    }
                    sprite = sprite.next;
                }
                break;
            }
        }
    }
    public final Actor findNearestTarget() {
        lane = 0;

        int smallestDistance = Integer.MAX_VALUE;
        Actor target = null;
        Actor sprite = GameData.panel.lastSprite.next;
        while (sprite != null) {
            if(sprite.type == 5  || sprite.type == 10 || sprite.type == 1 ||  sprite.type == 2 || sprite.type == 13 || sprite.type == 4 || sprite.type == 53) {
                if (sprite.state != 13) {
                    if (sprite.state != 7) {
                        if(sprite.team == 0) {
                            int xPos = sprite.getX() - (GameData.panel.heroSprite.getX() + GameData.panel.heroSprite.getWidth());
                            if (xPos <= 160) {
                                int yPos = sprite.verticalPosition.intPart - GameData.panel.heroSprite.verticalPosition.intPart;
                                int score = (xPos * xPos + (yPos * yPos)) * 100;
                                if (score < smallestDistance) {
                                    smallestDistance = score;
                                    target = sprite;
                                }
                            }
                        }
                    }
                }
            }
            sprite = sprite.next;
        }
        if(target != null) {
            int heroYMid = GameData.panel.heroSprite.verticalPosition.intPart + (GameData.panel.heroSprite.height/2);
            int heroYMin = GameData.panel.heroSprite.verticalPosition.intPart;
            int targetYMin = target.verticalPosition.intPart;
            int targetYMax = target.verticalPosition.intPart + target.height;
            int margin = target.height/2;
            if(target.type == 1 && target.state == 1) {
                targetYMin = target.verticalPosition.intPart + target.height/2;
                margin = target.height/4;
            }
            if (targetYMax < heroYMin + margin ) {
                lane = 1;
            } else if( targetYMin > heroYMid - margin ) {
                lane = 2;
            } else if(heroYMin + margin < targetYMax  || heroYMid - margin > targetYMin ) {
                lane = 0;
            }
        }

        return target;
    }
    private void setKillExp() {
        switch(type) {
            case 0: {//hero
                GameData.killExp = 0;
                break;
            }
            case 5 :
            case 10 : {
                GameData.killExp = 2;
                break;
            }

            case 53 : {
                if(GameData.panel.paused) {
                    GameData.killExp = 0;
                } else {
                    GameData.killExp = 50;
                }

                break;
            }

            case 2 :
                GameData.killExp = 3;
                break;

            case 1 :
                GameData.killExp = 5;
                break;

            default:
                GameData.killExp = 1;
                break;
        }
    }
}
