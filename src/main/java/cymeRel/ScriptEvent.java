/*
 * Holds one step of a cutscene, linked to the following step through next. LevelLoader calls fire
 * once when the step starts, then calls advance with each update's delta and isDone until it
 * returns true. The step's type picks both the action started in fire and the completion test in
 * isDone. The argument is an Integer for positional, timed and key steps, and a String for a
 * dialog. Positions are compared as offsets from the owning loader's originX, with script units
 * scaled by 20/16.
 */
package cymeRel;

final class ScriptEvent {
    Actor target;
    byte type;
    Object argument;
    /**
     * This is the sum of the deltas since creation. It is reset to 0 when a type 9 step fires.
     */
    int counter;
    ScriptEvent next;
    private final LevelLoader owner;

    public ScriptEvent(LevelLoader owner, Actor target, byte eventType, Object arg) {
        this.owner = owner;
        this.counter = 0;
        this.next = null;
        this.target = target;
        this.type = eventType;
        this.argument = arg;
        // Events are built while the script loads, so these stops happen at load time for each
        // event, not when the event fires.
        if (target.type == 0) {//目标是玩家时让主角停下
            if (GameData.panel.heroSprite.phase == 3) {
                GameData.panel.heroSprite.owner.velocity.set(0, 0);
            } else {
                GameData.panel.heroSprite.idle();
            }
        } else if (target.type == 1) {
            target.idle();
        }
    }
	//初始化剧情事件，并让目标先停下

    public final void fire() {
        switch (this.type) {
            case 3:
                // The hero's move starts without a direction check. In phase 3 the owner's
                // velocity is set to GameData.speedSlow instead.
                if (this.target.type == 0) {
                    if (this.target.phase == 3) {
                        this.target.owner.velocity.copyFrom(GameData.speedSlow);
                    } else {
                        this.target.state = 0;
                        this.target.startMoving();
                    }
                } else {
                    boolean moveRight;
                    // Position is measured from the loader's origin. When the test holds, the
                    // actor moves in its current facing; otherwise it turns first. The test scales
                    // the argument by 20/16, as isDone does.
                    if (this.target.facingLeft) {
                        // Example: with originX 100 and argument 32 (40 pixels), a left-facing
                        // actor at 130 has offset 30 < 40 and keeps its facing. At 150 it flips
                        // first.
                        moveRight = this.target.position.intPart - this.owner.originX < ((Integer) this.argument).intValue() * 20 / 16;
                    } else {
                        moveRight = this.target.position.intPart - this.owner.originX > ((Integer) this.argument).intValue() * 20 / 16;
                    } 
					if (moveRight) {
						this.target.state = 0;
						this.target.startMoving();
					} else {
						this.target.state = 0;
						this.target.flipFacing();
						this.target.startMoving();
					}
				} 
                break;
            case 7:
                // The dialog opens only while the loader's waitCounter is 0. The current scene is
                // stored in nextScene before the dialog replaces it, and isDone waits for the
                // panel to be the scene again.
                if (this.owner.waitCounter == 0) {
                    this.target.animateSign();
                    GameData.canvas.nextScene = GameData.canvas.scene;
                    Dialog dialogScene = new Dialog();
                    dialogScene.setText(this.argument.toString());
                    GameData.canvas.scene = dialogScene;
                }
                break;

            case 4:
            case 11:
                this.target.release();
                break;
            case 8:
                this.target.settle();
                break;
            case 9:
                this.target.onDefeat();
                // The counter restarts so that the 500 checked in isDone is measured from the
                // defeat.
                this.counter = 0;
                break;
            case 10:
                // The hero starts action 0, while other actors are only activated. In both cases
                // isDone waits for state 0.
                if (this.target.type == 0) {
                    this.target.startAction(0);
                } else {
                    this.target.active = true;
                }
                break;
            case 12:
                this.target.startDive();
                break;
            case 13:
                this.target.prepareAttack();
                break;
            case 14:
                // Types 14 and 15 and types 50 to 54 have no case in isDone. They therefore finish
                // at once, and the next event fires in the same update.
                GameData.panel.cameraFrozen = true;
                break;
            case 15:
                GameData.panel.cameraSprite = this.target;
                GameData.panel.cameraPanning = true;
                GameData.panel.panFrames = 12;
                break;
            case 16:
                this.target.active = false;
                break;
            case 17:
                LevelLoader.digitPending = true;
                // Only the last decimal digit is used, mapped to its character code ('0' is 48).
                // For example, argument 1203 gives digit 3 and code 51. The whole argument also
                // sets the duration in isDone.
                LevelLoader.digitCode = ((Integer) this.argument).intValue() % 10;
                switch (LevelLoader.digitCode) {
                case 0:
                    LevelLoader.digitCode = 48;
                    break;
                case 1:
                    LevelLoader.digitCode = 49;
                    break;
                case 2:
                    LevelLoader.digitCode = 50;
                    break;
                case 3:
                    LevelLoader.digitCode = 51;
                    break;
                case 4:
                    LevelLoader.digitCode = 52;
                    break;
                case 5:
                    LevelLoader.digitCode = 53;
                    break;
                case 6:
                    LevelLoader.digitCode = 54;
                    break;
                case 7:
                    LevelLoader.digitCode = 55;
                    break;
                case 8:
                    LevelLoader.digitCode = 56;
                    break;
                case 9:
                    LevelLoader.digitCode = 57;
                    break;
                }
                break;
			case 50:
				GameData.panel.enterSpecialMode();
				break;
			case 51:
				GameData.panel.enterNormalMode();
				break;
			case 52:
				GameData.panel.bgTheme = 0;
				break;
			case 53:
				GameData.panel.bgTheme = 1;
				break;
			case 54:
				GameData.panel.bgTheme = 2;
				GameData.panel.enterMode1();
				break;
        }
    }//在给定的目标上触发脚本事件

    public final void advance(int delta) {
        this.counter += delta;
    }

    public final boolean isDone() {
        switch (this.type) {
            case 0:
            case 11:
                // Type 0 (waits, including unknown actions) and type 11 finish once the summed
                // delta exceeds the argument.
                if (this.counter > ((Integer) this.argument).intValue()) {
                    return true;
                }
                break;
            case 3:
                if (this.target.type == 0) {
                    // The hero's move ends when its offset exceeds the scaled argument. With
                    // originX 100 and argument 32, that is a position past 140; the hero is then
                    // stopped.
                    if (this.target.position.intPart - this.owner.originX > ((Integer) this.argument).intValue() * 20 / 16) {
                        if (this.target.phase == 3) {
                            this.target.owner.velocity.set(0, 0);
                        } else {
                            this.target.idle();
                        }
                        return true;
                    }
                    break;
                }
                // For other actors the test depends on facing. Left-facing actors finish when the
                // offset exceeds the target, and others when it falls below it; both are idled on
                // completion.
                if (this.target.facingLeft) {
                    if (this.target.position.intPart - this.owner.originX > ((Integer) this.argument).intValue() * 20 / 16) {
                        this.target.idle();
                        return true;
                    }
                    break;
                }
                if (this.target.position.intPart - this.owner.originX < ((Integer) this.argument).intValue() * 20 / 16) {
                    this.target.idle();
                    return true;
                }
                break;

            case 4:
            case 8:
                // Jumps and drops end when the actor is grounded.
                if (this.target.grounded) {
                    this.target.idle();
                    return true;
                }
                break;
            case 7:
                // The dialog step ends when the panel is the active scene again, and then its
                // speaker is stopped.
                if (GameData.canvas.scene == GameData.panel) {
                    if (this.target.type == 0) {
                        if (GameData.panel.heroSprite.phase == 3) {
                            GameData.panel.heroSprite.owner.velocity.set(0, 0);
                        } else {
                            GameData.panel.heroSprite.idle();
                        }
                    } else {
                        this.target.idle();
                    }
                    return true;
                }
                break;
            case 9:
                if (this.counter > 500) {
                    return true;
                }
                break;
            case 10:
            case 16:
                if (this.target.state == 0) {
                    return true;
                }
                break;
            case 12:
            case 13:
                // Types 12 and 13 use the same position tests as a move but do not idle the actor.
                if (this.target.type == 0) {
                    if (this.target.position.intPart - this.owner.originX > ((Integer) this.argument).intValue() * 20 / 16) {
                        return true;
                    }
                    break;
                }
                if (this.target.facingLeft) {
                    if (this.target.position.intPart - this.owner.originX > ((Integer) this.argument).intValue() * 20 / 16) {
                        return true;
                    }
                    break;
                }
                if (this.target.position.intPart - this.owner.originX < ((Integer) this.argument).intValue() * 20 / 16) {
                    return true;
                }
                break;

            case 17:
                // The counter is scaled by 10. Argument 1203 ends once the counter reaches 121
                // (1210 > 1203), and then digitPending is cleared.
                if (this.counter * 10 > ((Integer) this.argument).intValue()) {
                    LevelLoader.digitPending = false;
                    return true;
                }
                break;
            default:
                // Types with no completion test finish immediately.
                return true;
        }
        return false;
    }
}
