/*
 * Models every moving body on the pitch with one class: outfield players, the keeper at team index
 * 10, and the ball, which is also a Player whose holder field names the player in possession. Each
 * frame, update drives an outfield player, updateKeeper a keeper and updatePhysics the ball. Each
 * of them switches on the integer state, sets velX/velY in 1/256-pixel units, adds them to
 * fixX/fixY, derives posX/posY, applies any pendingState, resets frame when the state changed and
 * then picks an animation. Kicks go through shootBall, throwTo, crossTo and launch on the ball;
 * these clear set-piece flags and give the kicker a short timed action. Match-wide state lives in
 * static GameCanvas fields, and loadTrigTables must run before any angle or distance helper is
 * used.
 */
import javax.microedition.lcdui.Image;

public final class Player {

    /**
     * Set-piece approach angles on the 256-step circle, indexed [ball x >= 150][ball y >= 220].
     * State 8 copies one into angle, and state 13 then places the taker cosOf(angle), sinOf(angle)
     * fixed-point units back from the ball; a ball spot at x 200, y 100 selects offsets[1][0] =
     * 112.
     */
    public static final int[][] offsets = new int[][] {
        {
            16, -16
        }, {
            112, 144
        }
    };
    /**
     * Slot in the team array; 10 marks the keeper in updateTargets, passTo, tryTakeBall and
     * updateAnimation, and a negative value selects the ball's animation branch.
     */
    public int index;
    public int team;
    /**
     * Facing of the attacking direction: 0 for GameCanvas.bottomTeam, which attacks toward y 0,
     * and 4 for the other team; it is used as the default facing and as the launch direction.
     */
    public int side;
    public Player opponents[];
    public Player teamMates[];
    public int homeX;
    public int homeY;
    public int targetX;
    public int targetY;
    /**
     * Behaviour code switched on by update and updateKeeper. 0 is free play and 1 means holding
     * the ball; -1 is a timed action from startAction, -5 is down after a foul and -3 means three
     * or more fouls. Some numbers, such as 2, 10, 11 and 13, mean different things for keepers and
     * outfield players.
     */
    public int state;
    public int score;
    /**
     * Highest evaluatePosition score found so far; findBestDirection only raises it, and passTo
     * and kickOutOfPlay halve it.
     */
    public int bestScore;
    /**
     * Score from evaluatePosition(true), taken every third frame by the holder;
     * findBestReceiver(…, true) ranks mates by it.
     */
    public int gradedScore;
    public boolean goalKickReady;
    /**
     * Whole-pixel position, equal to fixX >> 8 after each update; any teleport must set both, as
     * setPos and setPosition do.
     */
    public int posX;
    public int posY;
    /**
     * Velocity in 1/256 pixel per frame, added to fixX/fixY; 256 moves one pixel each frame.
     */
    public int velX;
    public int velY;
    /**
     * Position in 1/256 pixel units; the source of truth from which posX/posY are recomputed every
     * frame.
     */
    public int fixX;
    public int fixY;
    public int prevState;
    /**
     * Queued state, or -100 for none. It is applied only after this frame's movement, so
     * handleAction can request header states 18 or 19 without breaking the state currently
     * running.
     */
    public int pendingState;
    public boolean searching;
    public int angle;
    /**
     * Frames spent in the current state. A change of state resets it to 0 before the closing
     * increment, so the new state's code first runs with frame 1.
     */
    public int frame;
    public int dir;
    public int prevDir;
    public int displayDir;
    public int lastStep;
    public int sameDirFrames;
    public int repeatCount;
    public boolean lockedAim;
    public int foulCount;
    /**
     * A single bit (1, 2, 4, 8 or 16) given by tackle to each free-kick wall member; 0 means no
     * wall duty. Members OR it into GameCanvas.wallMask once they stand still.
     */
    public byte wallBit;
    public byte role;
    public byte maxEnergy;
    public byte speedStat;
    public byte powerStat;
    public byte stamina;
    public byte agility;
    public byte bonus;
    /**
     * Modulus for the computer's random pass and shot checks; a smaller value makes those checks
     * fire more often.
     */
    public byte shotChance;
    public int playerId;
    public boolean downed;
    public int pauseTimer;
    public int effectFlags;
    public int effectTimer;
    public int actionType;
    public boolean curling;
    public int spin;
    public boolean stateChanged;
    /**
     * Countdown for the timed states (-1, -2, -5, 5, 20, and the keeper's 1), decremented by the
     * state code itself.
     */
    public int timer;
    public int bonusTimer;
    public int boostTimer;
    public int passCooldown;
    public Player ball;
    public boolean keeperPass;
    public static GameCanvas game;
    /**
     * Used on the ball instance: the player in possession, or null when the ball is loose.
     */
    public Player holder;
    public Player lastHolder;
    public boolean atTarget;
    public int kickCooldown;
    public int nearestDistance;
    /**
     * Vertical speed in 1/256 pixel per frame; a negative value raises height, since each frame
     * subtracts jumpVel from height.
     */
    public int jumpVel;
    /**
     * Height above the ground in 1/256 pixel; 6144 is 24 pixels.
     */
    public int height;
    public boolean ballBehind;
    public boolean sprinting;
    public boolean wasRunning;
    public Animator animator;
    public Image sprite;
    public byte frameData[];
    public String playerName;
    /**
     * Maps a direction 0 to 7 onto the offset inside each eight-frame animation block, so
     * direction 0 plays block frame 5.
     */
    public int[] frameMap;
    public Player bestPass;
    public Player nearestMate;
    public Player nearestOpponent;
    public Player nearestUserPlayer;
    public Player freeMate;
    public int speed;
    public int dodgeTimer;
    public boolean breakaway;
    /**
     * Quadrant tables of 64 shorts each, filled by loadTrigTables and read by sinOf, cosOf,
     * angleOf and approxDistance.
     */
    private static short sinTable[];
    private static short cosTable[];
    private static short tanTable[];

    /**
     * Only wires the canvas and slot index; setPlayer, reset or placeOnField must run before the
     * first update. The canvas is stored in the static game field, so the most recently
     * constructed Player decides which canvas all instances use.
     */
    public Player(GameCanvas gameCanvas, int i) {
        bonusTimer = 0;
        boostTimer = 0;
        goalKickReady = false;
        frameMap = new int[] {
            5, 6, 7, 0, 1, 2, 3, 4
        };
        keeperPass = false;
        game      = gameCanvas;
        index     = i;
    }

    /**
     * Stats arrive on a 0 to 100 scale and are divided by 4 into the 0 to 25 range used by the
     * play code. Repeat calls with the same name are ignored, so stats do not reset
     * mid-match.
     */
    public final void setPlayer(String name, int stats[], int teamIndex) {
        if (name.equals(playerName)) {
            return;
        }
        playerName  = name;
        // Each stat is shifted right by 2, so 100 becomes 25 and 99 becomes 24.
        speedStat = (byte) (stats[0] >> 2);
        powerStat = (byte) (stats[1] >> 2);
        maxEnergy = (byte) (stats[2] >> 2);
        stamina   = (byte) (stats[3] >> 2);
        agility   = (byte) (stats[4] >> 2);
        playerId   = stats[6];
        foulCount   = 0;
        pauseTimer    = 0;
        downed    = false;
        // A computer-run squad outside game type 4 gets a negative bonus. It shrinks as
        // BattleSolver.round rises: precedence gives -((14 - round) >> 1), so round 4 yields -5
        // and round 14 yields 0. updateStats later adds the bonus to the stat bases.
        if (!GameCanvas.instance.solver.pairSlots[teamIndex].isUserSquad() && game.gameType != 4) {
            bonus = (byte) -(14 - BattleSolver.round >> 1);
        } else {
            bonus = 0;
        }
        // A difficulty outside 0 to 2 leaves shotChance as it was.
        switch (game.difficulty) {
            case 0:
                shotChance = 4;
                break;
            case 1:
                shotChance = 2;
                break;
            case 2:
                shotChance = 1;
                break;
        }
    }

    /**
     * Assigns home spot, team arrays and attacking side. When fromOutside is true and the player
     * is not in state -3, it also restarts the player in state 4 off the left touchline. The x
     * there, (index + 1) * 12 - 150, is negative for every index 0 to 10 (index 10 gives -18),
     * which makes state 4 walk the player on.
     */
    public final void reset(int newHomeX, int newHomeY, byte newRole, int newTeam, boolean fromOutside) {
        repeatCount = 0;
        // A lastStep far from any direction makes the first celebration turn in updateAnimation
        // always play a new animation, because dir - lastStep stays above 7 even after one wrap.
        lastStep = -1000;
        if (fromOutside && state != -3) {
            state = 4;
            pendingState = -100;
            atTarget = false;
            lockedAim = false;
            wallBit  = 0;
            role = newRole;
        }
        boostTimer = 0;
        teamMates = GameCanvas.teams[newTeam];
        opponents = GameCanvas.teams[1 - newTeam];
        homeX = newHomeX;
        homeY = newHomeY;
        team = newTeam;
        // The bottom team's home y is mirrored around the pitch height 440, so one formation table
        // serves both ends.
        if (GameCanvas.bottomTeam == team) {
            side = 0;
            targetY = 440 - newHomeY;
        } else {
            side = 4;
            targetY = newHomeY;
        }
        if (fromOutside && state != -3) {
            posY = mirrorY(208);
            // The bottom team appears at y 232 and the other team at 208, either side of halfway.
            posX = (index + 1) * 12 - 150;
            fixX = posX << 8;
            fixY = posY << 8;
            pauseTimer = 0;
        }
    }

    /**
     * Scores how good the current posX/posY is; a higher score is better. findBestDirection calls
     * it at probe positions and the holder uses it for gradedScore. As a side effect it refreshes
     * nearestDistance, nearestMate and nearestOpponent. With flag true and matchClock at 75 or
     * less, the team's tactic shapes the score in the middle of the pitch.
     */
    public final int evaluatePosition(boolean flag) {
        int positionScore;
        if (game.matchClock <= 75 && flag) {
            positionScore = 0;
            // mirrorY(posY) is the distance from the player's own goal line, so values above 330
            // are within 110 pixels of the goal being attacked, and the score is simply that
            // progress.
            if (mirrorY(posY) > 330) {
                positionScore = mirrorY(posY);
            } else {
                switch (GameCanvas.tactics[team]) {
                    default:
                        break;
                    case 0:
                        // Tactic 0 peaks at 440 when raw posY is 165 and drops 2 per pixel away
                        // from it. Tactics 1 to 3 halve that and add a horizontal term.
                        positionScore = 440 - (Math.abs(165 - posY) << 1);
                        break;
                    case 1:
                        // Precedence gives (440 - 2*|165 - posY|) >> 1, and tactic 1 then adds 300
                        // - posX, which favours the left side.
                        positionScore = 440 - (Math.abs(165 - posY) << 1) >> 1;
                        positionScore += 300 - posX;
                        break;
                    case 2:
                        positionScore = 440 - (Math.abs(165 - posY) << 1) >> 1;
                        positionScore += posX;
                        break;
                    case 3:
                        positionScore = 440 - (Math.abs(165 - posY) << 1) >> 1;
                        // Shift precedence gives (220 - |220 - posX|) << 1, which peaks at x 220;
                        // x 150 adds (220 - 70) * 2 = 300.
                        positionScore += 220 - Math.abs(220 - posX) << 1;
                        break;
                }
            }
        } else {
            positionScore = mirrorY(posY);
        }
        // The position score is scaled by (2300 + attackBias) / 440 on top of a base of 1000. A
        // score of 220 with bias 0 gives 1000 + 220 * 2300 / 440 = 2150.
        int fitness = 1000 + positionScore * (2300 + GameCanvas.attackBias[team]) / 440;
        int distanceToBall;
        // Being within 96 pixels of the ball adds up to 96 * 1100 / 440 = 240. For the holder the
        // term is always applied, so a holder more than 96 pixels from the ball is penalised.
        if ((distanceToBall = 96 - distanceTo(ball)) > 0 || ball.holder == this) {
            fitness += distanceToBall * 1100 / 440;
        }
        // Non-holders within 32 pixels of the ball lose 800, which keeps teammates from bunching
        // on it.
        if (distanceTo(ball) < 32 && ball.holder != this) {
            fitness -= 800;
        }
        // The nearest-pressure distance starts from opponent 0 without the 160 cap applied in the
        // loop.
        nearestDistance = distanceTo(opponents[0]);
        int distanceToMate;
        // A zero distance means the set-piece taker is this player, so 10000 makes any other mate
        // nearer.
        if ((distanceToMate = distanceTo(teamMates[GameCanvas.setPieceTakers[team][0]])) == 0) {
            distanceToMate = 10000;
        }
        nearestMate = teamMates[GameCanvas.setPieceTakers[team][0]];
        int minDistance = -1;
        // Only slots 0 to 9 are scanned, so neither keeper counts as nearest opponent or nearest
        // mate here.
        for (int i = 0; i < 10; i++) {
            // Opponents in state -3 are ignored as possible markers.
            if (opponents[i].state == -3) {
                continue;
            }
            int opponentDistance = distanceTo(opponents[i]);
            if (minDistance == -1 || opponentDistance < minDistance) {
                nearestOpponent = opponents[i];
                minDistance     = opponentDistance;
            }
            int adjustedOpponentDistance = opponentDistance;
            if (adjustedOpponentDistance > 160) {
                adjustedOpponentDistance = 160;
            }
            // An opponent counts as pressure only if its velY differs from this player's, so one
            // running the same way at the same vertical speed is ignored.
            if (opponents[i].velY != velY) {
                nearestDistance = Math.min(adjustedOpponentDistance, nearestDistance);
            }
            int teamMateDistance;
            if ((teamMateDistance = distanceTo(teamMates[i])) != 0 && teamMateDistance < distanceToMate) {
                distanceToMate = teamMateDistance;
                nearestMate = teamMates[i];
            }
        }

        int distanceBonus;
        // Free space weighs (1000 + defenceBias) / 440 per pixel while holding (state 1) and (3000
        // + defenceBias) / 880 otherwise. With bias 0, a distance of 100 adds 227 or 340.
        if (state == 1) {
            distanceBonus = nearestDistance * (1000 + GameCanvas.defenceBias[team]) / 440;
        } else {
            distanceBonus = nearestDistance * (3000 + GameCanvas.defenceBias[team]) / 880;
        }
        return fitness + distanceBonus;
    }

    /**
     * Moves the player toward its formation spot with a plain speed step on each axis. The spot
     * itself is refreshed only on selected frames, and wall members keep the target tackle gave
     * them.
     */
    public final void steerToTarget() {
        // Each player refreshes its target on the frame whose frame % 10 equals its index, which
        // spreads the work over ten frames. Wall members (non-zero wallBit) keep the target that
        // tackle assigned.
        if (wallBit == 0 && frame % 10 == index) {
            if (GameCanvas.bottomTeam == team) {
                // The team's formation anchor is offset by home x and by home y scaled by
                // formationSpread percent; for the bottom team the offsets are subtracted,
                // mirroring the shape.
                targetX = GameCanvas.formationX[team] - homeX;
                targetY = GameCanvas.formationY[team] - homeY * GameCanvas.formationSpread[team] / 100;
                // Role 0 is clamped to halfway (y 220) so its target never falls in its own half,
                // which is y above 220 for the bottom team and below 220 for the other.
                if (role == 0 && targetY > 220) {
                    targetY = 220;
                }
            } else {
                targetX = GameCanvas.formationX[team] + homeX;
                targetY = GameCanvas.formationY[team] + homeY * GameCanvas.formationSpread[team] / 100;
                if (role == 0 && targetY < 220) {
                    targetY = 220;
                }
            }
            // posX is borrowed temporarily so distanceSquared can test the target spot. The spot
            // moves 32 pixels away from the ball, up to five times, until it is more than 48
            // pixels away (2304 = 48 squared), and posX is then restored.
            if (GameCanvas.freeKick) {
                // Keep clear of the ball during a free kick
                int savedX = posX;
                posX = targetX;
                for (int tries = 0; tries < 5 && distanceSquared(ball) <= 2304; tries++) {
                    if (ball.posX >= posX) {
                        posX -= 32;
                    } else {
                        posX += 32;
                    }
                }

                targetX = posX;
                posX = savedX;
            }
            // The target is clamped to x 6 to 294 so no one walks off a 300-pixel-wide pitch.
            targetX = Math.max(6, targetX);
            targetX = Math.min(294, targetX);
        }
        // Normal players get a 4-unit dead zone to avoid jitter. Wall players (non-zero wallBit)
        // need an exact position.
        if (Math.abs(posX - targetX) > (wallBit == 0 ? 4 : 0)) {
            if (posX > targetX) {
                velX = -speed;
            } else if (posX < targetX) {
                velX = speed;
            }
        } else {
            velX = 0;
        }
        if (Math.abs(posY - targetY) > (wallBit == 0 ? 4 : 0)) {
            if (posY > targetY) {
                velY = -speed;
            } else if (posY < targetY) {
                velY = speed;
            }
        } else {
            velY = 0;
        }
        // Diagonal moves get cut to 70 percent on each axis.
        dampVelocity();
        // When animation is skipped, a diagonal mover is placed four frames of velocity short of
        // its target, so it arrives almost at once.
        if (game.skipAnimation && velX != 0 && velY != 0 && state != 0 && GameCanvas.matchPhase != 8) {
            fixX = (targetX << 8) - velX * 4;
            fixY = (targetY << 8) - velY * 4;
        }
    }

    /**
     * A random gate for the computer's pass decision. It always says yes beyond progress 427, that
     * is, within 13 pixels of the attacked goal line.
     */
    public final boolean shouldPass() {
        if (mirrorY(posY) > 427) {
            return true;
        }
        if (team == game.humanTeam) {
            // The human-side AI uses 16 / ((tier + 1) * 5): tier 0 gives 3, so one roll in 3
            // passes, while tiers 1 and 2 give 1, so every roll passes.
            int i = (game.tier + 1) * 5;
            // The roll is drawn before the own-half test, so the solver's random sequence advances
            // on every call.
            int j = GameCanvas.instance.solver.nextRandom() % (16 / i);
            // A holder within 110 pixels of its own goal line always passes.
            if (mirrorY(posY) < 110 && state == 1) {
                return true;
            }
            if (j == 0) {
                return true;
            }
        } else if (GameCanvas.instance.solver.nextRandom() % shotChance == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shot gate with the same deep-area shortcut. For the human side it is certain with 5 or more
     * of boost type 1 and otherwise one roll in 180; the computer fires about one roll in 3 *
     * shotChance.
     */
    public final boolean shouldShoot() {
        if (mirrorY(posY) > 427) {
            return true;
        }
        if (team == game.humanTeam) {
            if (game.boosts[game.humanTeam][1] >= 5) {
                return true;
            }
            if (game.boosts[game.humanTeam][1] >= 1) {
                if (GameCanvas.instance.solver.nextRandom() % 180 == 0) {
                    return true;
                }
            } else if (GameCanvas.instance.solver.nextRandom() % 180 == 0) {
                return true;
            }
        } else if (GameCanvas.instance.solver.nextRandom() % (shotChance * 3) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs one frame for an outfield player. It counts down cooldowns and refreshes stats, runs
     * the state's behaviour to set velocity and targets, moves the fixed-point position, and
     * applies the queued state. It then settles facing and animation. oldPosX, oldPosY, oldFixX
     * and oldFixY keep the start-of-frame position, which is used for facing and for detecting
     * movement.
     */
    public final void update() {
        if (dodgeTimer > 0) {
            dodgeTimer--;
        }
        if (passCooldown > 0) {
            passCooldown--;
        }
        if (kickCooldown > 0) {
            kickCooldown--;
        }
        updateStats();
        int oldPosX = posX;
        int oldPosY = posY;
        int oldFixX = fixX;
        int oldFixY = fixY;
        prevDir = dir;
        // Three fouls force state -3 on every frame, so no other state can hold.
        if (foulCount >= 3) {
            state = -3;
        }
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        switch (state) {
            // The fouled player walks to the ball (within 4 pixels, or at once when animation is
            // skipped). It then becomes the state 13 free-kick taker with frame 0; everyone else
            // in this state only keeps formation.
            case -7:
                steerToTarget();
                if (this == GameCanvas.fouledPlayer) {
                    targetX = ball.posX;
                    targetY = ball.posY;
                    velX    = 0;
                    velY    = 0;
                    // The 4-pixel window means the 1068-per-frame approach, about 4 pixels a
                    // frame, cannot skip past the arrival test.
                    if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.skipAnimation) {
                        atTarget = true;
                        posX = targetX;
                        posY = targetY;
                        fixX = posX << 8;
                        fixY = posY << 8;
                        GameCanvas.resetSetPiece(0);
                        state = 13;
                        timer = 23;
                        frame = 0;
                        GameCanvas.freeKick = true;
                    } else {
                        approachTarget(3, 1068);
                    }
                }
                break;
            case -6:
                steerToTarget();
                break;
            case -5:
                // While down after a foul, each frame rolls randomInt(100). A zero injures the
                // player: for a user squad the solver records it by playerId, and for other squads
                // only the downed flag is set.
                int roll = GameCanvas.instance.randomInt(100);
                if (roll == 0) {
                    if (GameCanvas.instance.solver.pairSlots[team].isUserSquad()) {
                        GameCanvas.instance.solver.injure(playerId);
                        downed = true;
                    } else {
                        downed = true;
                    }
                }
                timer--;
                if (timer <= 0) {
                    state = 0;
                }
                break;
            case -3:
                // Leaves at 712 per frame toward x below 0, steering back into the y band 212 to
                // 228.
                velX    = -712;
                velY    = 0;
                if (posY < 212) {
                    velY = 712;
                }
                if (posY > 228) {
                    velY = -712;
                }
                break;
            case -2:
                // Waiting for a pass set up by throwTo or crossTo. The player stops once anyone
                // holds the ball and tries to take it each frame. While timer is positive it runs
                // to the predicted meeting point; after that it chases the ball itself.
                if (ball.holder != null) {
                    state = 0;
                } else {
                    ball.tryTakeBall(this);
                }
                if (timer <= 0) {
                    targetX = ball.posX;
                    targetY = ball.posY;
                }
                velX = 0;
                velY    = 0;
                // The target is clamped to x 8 to 292, and a 3-pixel dead band stops jitter once
                // the player is level with it.
                if (targetX < 8) {
                    targetX = 8;
                }
                if (targetX > 292) {
                    targetX = 292;
                }
                if (targetX < posX - 3) {
                    velX = -speed;
                }
                if (targetX > posX + 3) {
                    velX    = speed;
                }
                if (targetY < posY - 3) {
                    velY = -speed;
                }
                if (targetY > posY + 3) {
                    velY    = speed;
                }
                // Once it has the ball, the player carries it straight toward the goal it attacks
                // (negative y for side 0).
                if (ball.holder == this) {
                    velX    = 0;
                    velY = side != 0 ? speed : -speed;
                }
                timer--;
                break;
            case -1:
                // Timed action from startAction. Action type 9 keeps trying to collect the ball.
                // Types below 0, 1 and 3, and any type in its last 3 frames, stand still; other
                // types keep their velocity.
                if (actionType == 9) {
                    velY = 0;
                    velX = 0;
                    if (ball.tryTakeBall(this)) {
                        state = 1;
                    }
                } else if (timer <= 3 || actionType < 0 || actionType == 3 || actionType == 1) {
                    velX = 0;
                    velY    = 0;
                }
                timer--;
                if (timer <= 0) {
                    state = 0;
                }
                break;
            case 0:
                lockedAim = false;
                // A non-zero wallBit marks a free-kick wall member whose bit is in wallMask. Wall
                // duty ends once the free kick is no longer pending.
                if (wallBit > 0) {
                    dir = directionTo(ball.posX, ball.posY);
                    if (!GameCanvas.freeKick) {
                        wallBit = 0;
                    }
                    // Zero velocity here is left over from the previous frame's steering, so a
                    // member that has stopped sets its bit. Any member still moving clears the
                    // whole mask, and state 13 keeps waiting for the value 31 again.
                    if (velX == 0 && velY == 0) {
                        // Mark this wall player as in place
                        if ((GameCanvas.wallMask & wallBit) == 0 && velX == 0 && velY == 0) {
                            GameCanvas.wallMask |= wallBit;
                        }
                        steerToTarget();
                    } else {
                        GameCanvas.wallMask = 0;
                        steerToTarget();
                    }
                } else {
                    steerToTarget();
                }
                break;
            case 1:
                // Taking possession cancels the teammate keeper's bonusTimer.
                teamMates[10].bonusTimer = 0;
                game.onBallChange();
                ball.effectFlags = 0;
                // While passCooldown runs after a fresh take, the holder stands still. The ball
                // sits half the usual distance in front, along displayDir.
                if (passCooldown > 0) {
                    velX = 0;
                    velY    = 0;
                    ball.setPos(posX - (cosOf((displayDir + 2) * 32) >> 9), posY - (sinOf((displayDir + 2) * 32) >> 9));
                } else {
                    // A kickoff holder immediately plays the ball to set-piece taker 0 with power
                    // 1280 and accuracy 25, then clears the kickoff flags and message.
                    if (GameCanvas.kickoffPass) {
                        GameCanvas.setDelay(5);
                        int taker = GameCanvas.setPieceTakers[team][0];
                        ball.throwTo(teamMates[taker], 1280, 25, 0, true);
                        dir = directionTo(teamMates[taker].posX, teamMates[taker].posY);
                        GameCanvas.kickoffPass = false;
                        GameCanvas.scoringTeam = -1;
                        game.matchMessage = null;
                        break;
                    }
                    // Scans slots 0 to 9 for role 1 or 2. Each candidate is taken, and the scan
                    // stops when randomInt(3) & 3 is 0, so otherwise the last role 1 or 2 player
                    // found receives the pass, at power ten times the distance.
                    if (GameCanvas.wingPass) {
                        Player player = null;
                        for (int i = 0; i < 10; i++) {
                            if (teamMates[i].role == 1 || teamMates[i].role == 2) {
                                player = teamMates[i];
                                if ((game.randomInt(3) & 3) == 0) {
                                    break;
                                }
                            }
                        }

                        ball.throwTo(player, distanceTo(player) * 10, 25, 1, false);
                        dir = directionTo(player.posX, player.posY);
                        GameCanvas.wingPass = false;
                        break;
                    }
                    // Losing the ball to a tackle or a kick drops the player back to free play.
                    if (ball.holder != this) {
                        state = 0;
                        break;
                    }
                    // The ball is kept 1/256 of the trig value in front of the player; (dir + 2) *
                    // 32 turns a direction index into a 256-step angle.
                    ball.setPos(posX - (cosOf((dir + 2) * 32) >> 8), posY - (sinOf((dir + 2) * 32) >> 8));
                    // The best teammate is ranked by gradedScore. The holder is in state 1, so it
                    // is never chosen itself.
                    bestPass = findBestReceiver(teamMates, true);
                    score  = bestScore;
                    // Velocity is reflected near the pitch edges (10 to 290 across, 10 to 430
                    // along) so the dribbler turns back inside.
                    if (posX < 10 && velX < 0) {
                        velX *= -1;
                    }
                    if (posX > 290 && velX > 0) {
                        velX *= -1;
                    }
                    if (posY < 10 && velY < 0) {
                        velY *= -1;
                    }
                    if (posY > 430 && velY > 0) {
                        velY *= -1;
                    }
                    // Every third frame the holder re-scores the position. findBestDirection
                    // overwrites velocity, but the new direction is kept only on every ninth
                    // frame, which limits zig-zagging.
                    if (frame % 3 == 0) {
                        int savedVelX = velX;
                        int savedVelY = velY;
                        score     = findBestDirection();
                        gradedScore = evaluatePosition(true);
                        if (frame % 9 != 0) {
                            velX = savedVelX;
                            velY    = savedVelY;
                        }
                        // Within 110 pixels of the attacked goal, 1000 is added to the holder's
                        // score, so a pass is less likely to beat keeping the ball.
                        if (getProgress() < 110) {
                            score += 1000;
                        }
                    }
                    // After 10 frames of holding, a teammate with a better bestScore prompts a
                    // pass if shouldPass agrees. Otherwise frame restarts at 0, which delays the
                    // next comparison by another 10 frames.
                    if (frame > 10 && bestPass != null && score < bestPass.bestScore) {
                        if (shouldPass()) {
                            passTo(bestPass, true, false, 2);
                            break;
                        }
                        frame = 0;
                        break;
                    }
                    // A shot needs shouldShoot plus either progress under 44, or progress under 88
                    // with an opponent within 48 pixels (the nearestDistance test) or the opposing
                    // keeper within 32 pixels (1024).
                    if (shouldShoot() && (getProgress() < 88 && (nearestDistance < 48 && velY != nearestDistance || distanceSquared(opponents[10]) < 1024) || getProgress() < 44)) {
                        // From the wide channels (x below 60 or above 240) the shot is a square
                        // ball across to x 150 at the holder's own y.
                        if (posX < 60 || posX > 240) {
                            ball.shootBall(150, posY, speedStat * 176 + 2048 + game.randomInt(1024), powerStat, 1, true, 0);
                            break;
                        }
                        if (team == game.humanTeam) {
                            kickTo(speedStat * 54 + 2048 - game.randomInt(512), 6, 0, true, 0);
                        } else {
                            kickTo(speedStat * 54 + 2048 - game.randomInt(512), 1, 0, true, 0);
                        }
                    }
                }
                break;
            case 2:
                // Pressing (entered through handleAction case 10). It ends once a teammate has the
                // ball.
                if (ball.holder != null && ball.holder.team == team) {
                    state = 0;
                } else {
                    // Every third frame the direction is re-aimed at the ball, with a 2-pixel (512
                    // fixed-point) dead band. Each axis falls back to a slow 64 drift when the
                    // ball is level with the player.
                    if (frame % 3 == 0) {
                        velX = 64;
                        velY    = 64;
                        if (ball.fixX < fixX - 512) {
                            velX = -speed;
                        }
                        if (ball.fixX > fixX + 512) {
                            velX    = speed;
                        }
                        if (ball.fixY < fixY - 512) {
                            velY = -speed;
                        }
                        if (ball.fixY > fixY + 512) {
                            velY    = speed;
                        }
                        dampVelocity();
                    }
                    // The take is tried first. Otherwise a sliding tackle starts only if every one
                    // of these holds: the ball is below 24 pixels, within 32 pixels and held; velY
                    // and facing differ from the holder's; shouldPass agrees; and a one-in-100
                    // roll succeeds.
                    if (ball.tryTakeBall(this));
                    else if (ball.height >> 8 < 24 && distanceSquared(ball) <= 1024 && ball.holder != null && ball.velY >> 9 != velY >> 9 && ball.holder.dir != dir && shouldPass() && GameCanvas.rng.nextInt() % 100 == 0) {
                        startTackle(true);
                    }
                }
                break;
            // Walk-on and kickoff positioning. Both velocity components are zeroed, then set again
            // only toward the mirrored home spot.
            case 4:
                velX = 0;
                velY    = 0;
                int baseY = homeY;
                if (GameCanvas.bottomTeam == team) {
                    targetX = 300 - homeX;
                    targetY = 440 - baseY;
                } else {
                    targetX = homeX;
                    targetY = baseY;
                }
                // On the kickoff team, taker 1 goes to the centre spot (x 150) and taker 0 to x
                // 174. Both stand 6 pixels on their own side of halfway.
                if (GameCanvas.attackingTeam == teamMates && (index == GameCanvas.setPieceTakers[team][0] || index == GameCanvas.setPieceTakers[team][1])) {
                    targetY = 220 + (team == GameCanvas.bottomTeam ? 6 : -6);
                    if (index == GameCanvas.setPieceTakers[team][1]) {
                        targetX = 150;
                    }
                    if (index == GameCanvas.setPieceTakers[team][0]) {
                        targetX = 174;
                    }
                }
                // Players still off the left edge walk straight in at 712 per frame before normal
                // approach takes over.
                if (posX < 0) {
                    velX = 712;
                    if (game.skipAnimation) {
                        fixX = targetX << 8;
                        fixY = targetY << 8;
                    }
                } else {
                    approachTarget(2, 712);
                }
                if (game.skipAnimation) {
                    fixX = targetX << 8;
                    fixY = targetY << 8;
                }
                // Arrival is within 3 pixels. The kickoff taker 1 is snapped exactly to the spot
                // and given the ball.
                if ((Math.abs(targetX - posX) < 3 && Math.abs(targetY - posY) < 3)) {
                    if (GameCanvas.attackingTeam == teamMates && index == GameCanvas.setPieceTakers[team][1]) {
                        fixX        = targetX << 8;
                        fixY        = targetY << 8;
                        ball.holder = this;
                    }
                    atTarget = true;
                }
                break;
            case 5:
            case 20:
                int savedState = state;
                // A tackle connects when the ball is within 8 pixels (64 squared), the tackle is
                // past its first frame and the other team is not frozen.
                if (distanceSquared(ball) <= 64 && frame > 0 && !GameCanvas.frozenTeams[1 - team]) {
                    if (ball.holder != null && ball.holder.team != team) {
                        // In a standing tackle (state 5), if the holder faces the same way or one
                        // step either side, the challenge is from behind and becomes a foul
                        // through tackle. Otherwise the holder is stunned for 40 frames and the
                        // ball is won.
                        if ((ball.holder.dir == dir || ball.holder.dir == (dir + 1 & 7) || ball.holder.dir == (dir - 1 & 7)) && state != 20) {
                            ball.holder.startAction(40, 1);
                            tackle(ball.holder);
                            break;
                        } else {
                            ball.holder.startAction(40, 1);
                            ball.holder = null;
                            ball.tryTakeBall(this);
                            if (ball.holder != null) {
                                // The new holder leaves with the average of its velocity and the
                                // tackler's.
                                ball.holder.velX = ball.holder.velX + velX >> 1;
                                ball.holder.velY = ball.holder.velY + velY >> 1;
                            }
                        }
                    } else {
                        ball.tryTakeBall(this);
                    }
                }
                // tryTakeBall sets state 1, so the tackle state is restored and the slide runs its
                // full timer.
                state = savedState;
                if (ball.holder == this) {
                    ball.setPos(posX - (cosOf((dir + 2) * 32) >> 8), posY - (sinOf((dir + 2) * 32) >> 8));
                }
                timer--;
                // When the timer ends, speed drops to a quarter. A tackler that won the ball
                // switches to holding with a 40-frame kick cooldown; otherwise it recovers for 16
                // frames.
                if (timer <= 0) {
                    velX >>= 2;
                    velY        >>= 2;
                    if (ball.holder == this) {
                        state = 1;
                        GameCanvas.onPossession();
                        kickCooldown = 40;
                    } else {
                        startAction(16, 3);
                    }
                }
                break;
            case 6:
                // Set-piece taker 3 of the attacking team walks to one pixel beside the ball. It
                // then lifts the ball to 24 pixels (6144) and moves to state 7, clearing
                // cornerPending; the rest of the team keeps formation.
                steerToTarget();
                if (teamMates == GameCanvas.attackingTeam && index == GameCanvas.setPieceTakers[team][3]) {
                    targetX = ball.posX > 0 ? ball.posX + 1 : ball.posX - 1;
                    targetY = ball.posY;
                    velX    = 0;
                    velY    = 0;
                    if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.skipAnimation) {
                        posX        = targetX;
                        posY        = targetY;
                        fixX        = posX << 8;
                        fixY        = posY << 8;
                        ball.height = 6144;
                        state   = 7;
                        GameCanvas.cornerPending = false;
                    } else {
                        approachTarget(3, 1068);
                        dampVelocity();
                    }
                }
                break;
            case 7:
                // Holds the raised ball facing the nearest mate. It crosses after 5 frames for the
                // computer or 35 for the human side.
                ball.holder = this;
                dir         = directionTo(nearestMate.posX, nearestMate.posY);
                ball.height = 6144;
                if (frame > (team != game.humanTeam ? 5 : 35)) {
                    // ball.holder was set to this player just above, so the test asks whether this
                    // player is the keeper. The keeper drops the ball to the ground and crosses
                    // only once within 6 pixels of it.
                    if (ball.holder.index == 10) {
                        ball.height = 0;
                        if (distanceSquared(ball) < 36) {
                            ball.crossTo(nearestMate, 512 + distanceTo(nearestMate) * 12);
                            break;
                        }
                    } else {
                        ball.crossTo(nearestMate, 512 + distanceTo(nearestMate) * 12);
                    }
                    GameCanvas.resetSetPiece(0);
                    startAction(6, 4);
                }
                break;
            case 8:
                steerToTarget();
                // Set-piece taker 2 walks to the ball, holds it with aim locked, and takes the
                // angle from offsets. It then faces the point x 150 at y 73 or 367 in the half
                // where the ball lies.
                if (teamMates == GameCanvas.attackingTeam && index == GameCanvas.setPieceTakers[team][2]) {
                    targetX = ball.posX;
                    targetY = ball.posY;
                    velX    = 0;
                    velY    = 0;
                    if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.skipAnimation) {
                        posX        = targetX;
                        posY        = targetY;
                        fixX        = posX << 8;
                        fixY        = posY << 8;
                        lockedAim = true;
                        ball.holder = this;
                        state   = 9;
                        angle = offsets[GameCanvas.ballSpotX >= 150 ? 1 : 0][GameCanvas.ballSpotY >= 220 ? 1 : 0];
                        dir = directionTo(150, ball.posY >= 220 ? 367 : 73);
                    } else {
                        approachTarget(2, 1068);
                        dampVelocity();
                    }
                }
                break;
            case 9:
                // After 5 frames for the computer or 25 for the human, the taker kicks toward
                // (150, 73 or 367). Power 4800 is passed with the capped flag, so shootBall limits
                // it to 2816.
                if (frame > (team == game.humanTeam ? 25 : 5)) {
                    int goalY = ball.posY >= 220 ? 367 : 73;
                    GameCanvas.resetSetPiece(0);
                    ball.shootBall(150, goalY, 4800, 6, 1, true, 0);
                    lockedAim = false;
                    GameCanvas.goalKickPending = false;
                    startAction(8, 0);
                }
                break;
            case 10:
                // The penalty taker lines up at x 150, 79 pixels short of the goal it attacks
                // (mirrorY(361)).
                if (teamMates == GameCanvas.attackingTeam && index == GameCanvas.penaltyTaker) {
                    targetX  = 150;
                    targetY = mirrorY(361);
                } else if (GameCanvas.matchPhase == 1) {
                    targetX  = homeX;
                    if (GameCanvas.bottomTeam == team) {
                        targetY = 214;
                    } else {
                        targetY = 220;
                    }
                } else {
                    targetX  = mirrorX(homeX);
                    targetY = mirrorY(homeY + 40 + 12);
                }
                velX = 0;
                velY    = 0;
                if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.skipAnimation) {
                    atTarget = true;
                    posX        = targetX;
                    posY        = targetY;
                    fixX    = posX << 8;
                    fixY    = posY << 8;
                } else {
                    approachTarget(2, 712);
                }
                break;
            case 11:
                // On frame 1 the penalty is struck toward GameCanvas.aimX with a random arc 0 or
                // 1. Outside a shootout every other player in a non-negative state is released to
                // free play.
                if (frame == 1) {
                    atTarget = false;
                    ball.holder = this;
                    ball.setPos(posX - (cosOf(dir + 2 << 5) >> 8), posY - (sinOf(dir + 2 << 5) >> 8));
                    kickTo(2560, 0, Math.abs(GameCanvas.instance.randomInt(2)), false, 0);
                    if (!GameCanvas.penaltyShootout) {
                        for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                            for (int playerIdx = 0; playerIdx < 10; playerIdx++) {
                                if ((teamIdx != team || playerIdx != index) && GameCanvas.teams[teamIdx][playerIdx].state >= 0) {
                                    GameCanvas.teams[teamIdx][playerIdx].state = 0;
                                }
                            }
                        }
                    }
                    dir = 0;
                }
                // On frame 15 the shootout moves to its next kick; in open play the taker returns
                // to free play.
                if (frame == 15) {
                    if (GameCanvas.matchPhase == 1) {
                        game.finishPenalty();
                    } else {
                        state = 0;
                    }
                }
                break;
            // Free-kick taker, re-asserted every frame: it holds the ball, the ball is kept still,
            // and the taker sits cosOf(angle), sinOf(angle) fixed-point units from the ball.
            case 13:
                ball.holder = this;
                GameCanvas.attackingTeam = teamMates;
                lockedAim = true;
                GameCanvas.freeKick = true;
                fixX        = ball.fixX - cosOf(angle);
                fixY        = ball.fixY - sinOf(angle);
                dir         = directionTo(ball.posX, ball.posY);
                ball.velX = 0;
                ball.velY = 0;
                // Within 146 pixels of the attacked goal line with a wall formed, the taker waits
                // up to 50 frames for wallMask to reach 31, meaning all five members are in place.
                // frame is held at 0 meanwhile, so the kick countdown does not start.
                if (GameCanvas.wallActive && 440 - mirrorY(posY) <= 146) {
                    // Wait until the wall has lined up
                    if (GameCanvas.wallTimer < 50) {
                        if (GameCanvas.wallMask < 31) {
                            frame = 0;
                            GameCanvas.wallTimer++;
                            break;
                        }
                        GameCanvas.wallTimer = 50;
                    }
                    // If a boost is armed for the human side, it is spent on this kick: only slot
                    // 0 when boostSingle is set, otherwise slots 0 to 3. It stays armed only when
                    // boostKept is set.
                    if (team == game.humanTeam && game.boostArmed) {
                        if (game.boostSingle) {
                            game.boosts[team][0] = 0;
                        } else {
                            for (int k = 0; k < 4; k++) {
                                game.boosts[team][k] = 0;
                            }

                        }
                        if (!game.boostKept) {
                            game.boostArmed = false;
                        }
                    }
                }
                if (frame > (team != game.humanTeam ? 5 : 35)) {
                    ball.holder = this;
                    // evaluatePosition is called for its side effect of refreshing nearestMate.
                    evaluatePosition(false);
                    // The test is progress above 176/256 of the pitch. Integer division makes it
                    // hold from mirrorY(posY) = 305, since 305 * 256 / 440 = 177.
                    if ((mirrorY(posY) << 8) / 440 > 176) {
                        int shotX;
                        if (posX < 150) {
                            // The curling shot aims 21 pixels to the far side of centre: x 171
                            // from the left half, x 129 from the right. Its spin equals the ball's
                            // own horizontal velocity.
                            shotX = 171;
                        } else {
                            shotX = 129;
                        }
                        ball.shootBall(shotX, mirrorY(440), speedStat * 94 + 2560, speedStat, 0, true, 0);
                        ball.curling = true;
                        ball.spin   = ball.velX;
                    } else {
                        // Otherwise the taker passes to bestPass if it is within about 146 pixels
                        // (21511 squared distance), else to the nearest mate.
                        if (bestPass != null && distanceSquared(bestPass) < 21511) {
                            ball.throwTo(bestPass, 768 + distanceTo(bestPass) * 8, powerStat, 0, true);
                        } else if (nearestMate != null) {
                            ball.throwTo(nearestMate, 768 + distanceTo(nearestMate) * 8, powerStat, 0, true);
                        }
                        game.playFeedback(team, (byte) 0, (byte) (30 * powerStat / 25), false);
                        if ((effectFlags & 2) != 0) {
                            for (int k = 0; k < 5; k++) {
                                game.spawnParticle(fixX + (game.randomInt(5) << 8), posY + game.randomInt(5), 0, -256 - game.randomInt(128), -256 - game.randomInt(128), 0, 0x808080, -1);
                                game.spawnParticle(fixX + (game.randomInt(5) << 8), posY + game.randomInt(5), 0, 256 + game.randomInt(128), -256 - game.randomInt(128), 0, 0x808080, -1);
                                game.spawnParticle(fixX + (game.randomInt(5) << 8), posY + game.randomInt(5), 0, 0, 256 + game.randomInt(128), 0, 0x808080, -1);
                            }

                            ball.effectFlags |= 2;
                        }
                    }
                    lockedAim = false;
                    GameCanvas.wallMask = 0;
                    GameCanvas.wallActive = false;
                }
                break;
            // Jumping headers (18 and 19). Height and jumpVel are integrated in updateKeeper. The
            // state ends on landing (height 0).
            case 18:
                if (frame == 1) {
                    jumpVel = -4608;
                    height = 1;
                    // ballBehind records whether the ball is closer to the player's own goal,
                    // which picks the header animation.
                    ballBehind = mirrorY(ball.posY) < mirrorY(posY);
                }
                if (ball.tryTakeBall(this)) {
                    // A header that connects is aimed with aim 0 (toward GameCanvas.aimX), or with
                    // aim 2 beyond progress 427, and marks effect bit 0x1000 on the ball.
                    kickTo(speedStat * 54 + 2048 - game.randomInt(512), mirrorY(posY) < 427 ? 0 : 2, 0, false, -2);
                    ball.effectFlags |= 0x1000;
                }
                if (height == 0) {
                    state = 0;
                    ballBehind = false;
                }
                break;
            case 19:
                if (frame == 1) {
                    jumpVel = -4608;
                    height = 1;
                    ballBehind = mirrorY(ball.posY) < mirrorY(posY);
                }
                if (ball.tryTakeBall(this)) {
                    kickTo(speedStat * 54 + 2048 - game.randomInt(512), mirrorY(posY) > 427 ? 0 : 2, 0, false, -2);
                    ball.effectFlags |= 0x1000;
                }
                // This variant also runs forward at 1280 per frame: mirrorY turns it into -840
                // (upward) for the bottom team and +1280 for the other.
                velY = mirrorY(1280);
                if (height == 0) {
                    state = 0;
                    ballBehind = false;
                }
                break;
        }
        if (wallBit != 0) {
            // During wall placement (non-zero wallBit), the step is clamped so the player lands
            // exactly on the target instead of overshooting and oscillating.
            if (Math.abs((targetX << 8) - fixX) < Math.abs(velX)) {
                fixX = targetX << 8;
            } else {
                fixX += velX;
            }
            if (Math.abs((targetY << 8) - fixY) < Math.abs(velY)) {
                fixY = targetY << 8;
            } else {
                fixY += velY;
            }
        } else {
            fixX += velX;
            fixY += velY;
        }
        // A pressing player that passed the ball's coordinate this frame is snapped onto it, so it
        // does not overshoot and swing back and forth.
        if (state == 2) {
            if (((oldFixX <= ball.fixX && fixX >= ball.fixX) || (oldFixX >= ball.fixX && fixX <= ball.fixX))) {
                fixX = ball.fixX;
            }
            if (((oldFixY <= ball.fixY && fixY >= ball.fixY) || (oldFixY >= ball.fixY && fixY <= ball.fixY))) {
                fixY = ball.fixY;
            }
        }
        posX = fixX >> 8;
        posY = fixY >> 8;
        stateChanged = false;
        // A queued state wins over whatever the switch chose this frame.
        if (pendingState != -100 && pendingState != state) {
            state = pendingState;
            pendingState = -100;
        }
        if (state != prevState) {
            frame = 0;
            stateChanged    = true;
            prevState = state;
        }
        // In state 4, a walker faces right (2) while entering. Once in place it faces its
        // opponent's half: 0 for the bottom team and 4 for the other.
        if (state == 4) {
            if (atTarget) {
                dir = 4;
                if (GameCanvas.bottomTeam == team) {
                    dir = 0;
                }
            } else {
                dir = 2;
            }
        }
        // Facing follows the movement just made, except in states that set dir themselves.
        if (state != -1 && state != 7 && state != 13) {
            dir = computeDirection(dir, oldPosX, oldPosY, posX, posY);
        }
        if (state == 10 && atTarget) {
            dir = directionTo(ball.posX, ball.posY);
        }
        if (state == 9 && stateChanged) {
            dir = directionTo(150, ball.posY >= 220 ? 367 : 73);
        }
        // Standing still in these states makes the player face the ball.
        if (state == 0 || state == 4 || state == 8 || state == 6 || state == 13) {
            if (oldFixX == fixX && oldFixY == fixY) {
                dir = directionTo(ball.posX, ball.posY);
            }
        }
        frame++;
        // Only positive components reach the 712 sprint threshold here.
        sprinting = velX >= 712 || velY >= 712;
        updateAnimation(oldFixX != fixX || oldFixY != fixY);
    }

    /**
     * Sets velocity toward the target only on axes beyond the tolerance and leaves the rest
     * untouched, so callers zero velX/velY first.
     */
    private void approachTarget(int tolerance, int speed) {
        if (posX > targetX + tolerance) {
            velX = -speed;
        }
        if (posX < targetX - tolerance) {
            velX = speed;
        }
        if (posY > targetY + tolerance) {
            velY = -speed;
        }
        if (posY < targetY - tolerance) {
            velY = speed;
        }
    }

    /**
     * Aims velocity at the ball through angleOf, cosOf and sinOf and starts a 10-frame tackle.
     * flag true picks state 5 at twice the speed of the state 20 tackle (shift 8 instead of 9).
     */
    public final void startTackle(boolean flag) {
        int i = ball.posX - posX;
        int j = ball.posY - posY;
        int k = angleOf(j, i);
        velX = (1200 * (cosOf(k) >> 2)) >> (flag ? 8 : 9);
        velY = (1200 * (sinOf(k) >> 2)) >> (flag ? 8 : 9);
        timer      = 10;
        state      = flag ? 5 : 20;
        pauseTimer = 0;
    }

    /**
     * Distance to the goal this player attacks: y 0 for the bottom team and y 440 for the other,
     * so smaller means closer to scoring.
     */
    public final int getProgress() {
        if (GameCanvas.bottomTeam == team) {
            return posY;
        }
        return 440 - posY;
    }

    /**
     * Starts from a straight run toward the attacked goal. It probes 8 pixels right, left, down
     * and up with evaluatePosition(false) and switches the velocity component whenever a probe
     * beats bestScore. The position is restored afterwards, but the probes leave nearestMate and
     * related fields from the last probe. The return value is the last probe's score (8 pixels
     * toward y 0), not the best one.
     */
    public final int findBestDirection() {
        int oldPosX = posX;
        int oldPosY = posY;
        velX = 0;
        if (side == 0) {
            velY = -speed;
        } else {
            velY = speed;
        }
        int score;
        posX += 8;
        if ((score = evaluatePosition(false)) > bestScore) {
            velX    = speed;
            bestScore = score;
        }
        posX -= 16;
        if ((score = evaluatePosition(false)) > bestScore) {
            velX    = -speed;
            bestScore = score;
        }
        posX = oldPosX;
        posY += 8;
        if ((score = evaluatePosition(false)) > bestScore) {
            velY    = speed;
            bestScore = score;
        }
        posY -= 16;
        if ((score = evaluatePosition(false)) > bestScore) {
            velY    = -speed;
            bestScore = score;
        }
        posY = oldPosY;
        // Within 32 pixels of either touchline, speed is added inward.
        if (posX < 32) {
            velX += speed;
        }
        if (posX > 268) {
            velX -= speed;
        }
        return score;
    }

    /**
     * Picks the candidate index 0 to 9 in free play (state 0) with the highest gradedScore (flag
     * true) or bestScore. Scores of -10000 or below never win, and null is returned when none
     * qualifies. The player at that index is returned from teamMates, not candidates.
     */
    public final Player findBestReceiver(Player candidates[], boolean flag) {
        int i = -1;
        int j = -10000;
        for (int k = 0; k < 10; k++) {
            int scoreValue = flag ? candidates[k].gradedScore : candidates[k].bestScore;
            if (candidates[k].state == 0 && scoreValue > j) {
                j = scoreValue;
                i = k;
            }
        }

        if (i == -1) {
            return null;
        } else {
            return teamMates[i];
        }
    }

    /**
     * Keeper contact check, returning true when the keeper ends up holding the ball. Reach is 6
     * pixels, or 12 pixels during bonusTimer or for a pass meant for the keeper, and the ball must
     * be less than 24 pixels above the keeper's height.
     */
    public final boolean trySave() {
        boolean flag = false;
        if (ball.posY < 0 || ball.posY >= 440) {
            return false;
        }
        int i = (bonusTimer > 0 || ball.keeperPass) ? 12 : 6;
        // A keeper paused by an earlier freeze can still act during bonusTimer or for a keeper
        // pass.
        if (pauseTimer == 0 || bonusTimer > 0 || ball.keeperPass) {
            if (distanceSquared(ball) <= i * i && ball.height < height + 6144) {
                // During bonusTimer the keeper always punches the ball toward y 110 or 330, with
                // random accuracy and arc.
                if (bonusTimer > 0) {
                    ball.shootBall(150, posY < 220 ? 110 : 330, 768, GameCanvas.instance.solver.nextRandom() % 25, GameCanvas.instance.solver.nextRandom() & 1, false, 0);
                    game.onBallChange();
                    game.playFeedback(team, (byte) 5, (byte) 5, true);
                    bonusTimer = 0;
                } else {
                    int deficit = 10;
                    if (team == game.humanTeam) {
                        if (team == 0) {
                            // For the human side, deficit is (1 + ((2 - difficulty) << 1)) times
                            // the goals it trails by. At difficulty 0, trailing by 7 gives 5 * 7 =
                            // 35. The computer side always uses 10.
                            deficit = (1 + (2 - game.difficulty << 1)) * (game.awayGoals - game.homeGoals);
                        } else {
                            deficit = (1 + (2 - game.difficulty << 1)) * (game.homeGoals - game.awayGoals);
                        }
                    }
                    int level = (team == game.humanTeam) ? game.tier : 0;
                    // roll is 0 to 2, and the human keeper freezes when roll is below tier: never
                    // at tier 0, and on two rolls in three at tier 2.
                    int roll = Math.abs(GameCanvas.instance.solver.nextRandom() % 3);
                    if (keeperPass) {
                        catchBall();
                        flag = true;
                    } else if (roll < level) {
                        pauseTimer = 35;
                    } else {
                        // An extra draw keeps the solver's random sequence in step whichever
                        // branch follows.
                        GameCanvas.instance.solver.nextRandom();
                        if (ball.holder != null) {
                            catchBall();
                            game.onBallChange();
                            flag = true;
                        } else if (33 < deficit) {
                            pauseTimer = 35;
                        } else {
                            GameCanvas.lastAttackingTeam = teamMates;
                            GameCanvas.attackingTeam = teamMates;
                            // A fast shot (vertical speed above 2048) is parried half the time. It
                            // goes over the goal line to a random x that is pushed 40 pixels out
                            // of the central band 130 to 170; otherwise the keeper catches it.
                            if (Math.abs(ball.velY) > 2048 && game.randomInt(2) != 0) {
                                int clearX;
                                if ((clearX = game.randomInt(300)) > 130 && clearX < 170) {
                                    if (clearX > 150) {
                                        clearX += 40;
                                    } else {
                                        clearX -= 40;
                                    }
                                }
                                ball.shootBall(clearX, posY < 220 ? -10 : 450, 1024, 25, 2, false, 0);
                            } else {
                                catchBall();
                                flag = true;
                            }
                            game.onBallChange();
                            game.playFeedback(team, (byte) 10, (byte) 10, true);
                            pauseTimer = 15;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Gives the ball to this keeper and stops it at the keeper's feet. The 25-frame timer drives
     * the hold in updateKeeper state 1.
     */
    public final void catchBall() {
        ball.curling = false;
        ball.velX = 0;
        ball.velY    = 0;
        ball.fixX = posX << 8;
        ball.fixY = posY << 8;
        ball.posX = posX;
        ball.posY = posY;
        GameCanvas.lastAttackingTeam = teamMates;
        GameCanvas.attackingTeam = teamMates;
        ball.holder = this;
        timer      = 25;
        GameCanvas.onPossession();
    }

    /**
     * Sets up a keeper: role 3, centred on its own goal line (y 434 for the bottom team, 6
     * otherwise), facing up the pitch, in free play.
     */
    public final void placeOnField(int teamIndex) {
        role = 3;
        teamMates = GameCanvas.teams[teamIndex];
        opponents = GameCanvas.teams[1 - teamIndex];
        team   = teamIndex;
        targetX = 150;
        state     = 0;
        pendingState = -100;
        if (GameCanvas.bottomTeam == team) {
            side = 0;
            targetY = 434;
        } else {
            side = 4;
            targetY = 6;
        }
        posX = targetX;
        posY = targetY;
        fixX = posX << 8;
        fixY = posY << 8;
        dir = side;
    }

    /**
     * Keeper helper run every sixth frame and before a distribution. It resets the target to the
     * goal centre and finds the nearest mate and opponent by squared distance. While searching is
     * set, it instead picks freeMate for the next throw.
     */
    public final void updateTargets() {
        targetX = 150;
        if (GameCanvas.bottomTeam == team) {
            targetY = 434;
        } else {
            targetY = 6;
        }
        nearestMate = teamMates[0];
        if (nearestMate == this) {
            nearestMate = teamMates[1];
        }
        nearestOpponent = opponents[0];
        int opponentDist = distanceSquared(opponents[0]);
        int mateDist = distanceSquared(nearestMate);
        if (index == 10 && searching) {
            // Pick the least marked of the nearest wide, middle and central team mates
            Player wide    = teamMates[0];
            Player middle  = teamMates[0];
            Player central = teamMates[0];
            int wideDist = 1000000;
            int middleDist = 1000000;
            int centralDist = 1000000;
            for (int i = 0; i < 10; i++) {
                int dist = distanceSquared(teamMates[i]);
                int offset = Math.abs(150 - teamMates[i].posX);
                // Wide means more than 90 pixels from centre and middle means x 124 to 176.
                // Central means within 90 pixels, so every middle mate is also central.
                if (offset > 90 && dist < wideDist) {
                    wide     = teamMates[i];
                    wideDist = dist;
                }
                if (teamMates[i].posX > 123 && teamMates[i].posX < 177 && dist < middleDist) {
                    middle     = teamMates[i];
                    middleDist = dist;
                }
                if (offset < 90 && dist < centralDist) {
                    central     = teamMates[i];
                    centralDist = dist;
                }
                // searching is cleared inside the scan, so the pick happens once per hold.
                searching = false;
            }

            int wideMarkers = 0;
            int middleMarkers = 0;
            int centralMarkers = 0;
            for (int i = 0; i < 10; i++) {
                // Markers are opponents 0 to 9 within 256 pixels (65536 squared).
                if (wide.distanceSquared(opponents[i]) < 65536) {
                    wideMarkers++;
                }
                if (middle.distanceSquared(opponents[i]) < 65536) {
                    middleMarkers++;
                }
                if (central.distanceSquared(opponents[i]) < 65536) {
                    centralMarkers++;
                }
            }

            // Only choices with at most 2 markers qualify. Because of the >= tests, ties go to
            // central, then middle, then wide. With every choice over the limit freeMate stays
            // null, and keeper state 13 punts with launch instead.
            int fewest = 2;
            freeMate = null;
            if (fewest >= wideMarkers) {
                fewest   = wideMarkers;
                freeMate = wide;
            }
            if (fewest >= middleMarkers) {
                fewest   = middleMarkers;
                freeMate = middle;
            }
            if (fewest >= centralMarkers) {
                freeMate = central;
            }
            return;
        }
        for (int i = 0; i < 10; i++) {
            int dist;
            if ((dist = distanceSquared(opponents[i])) < opponentDist) {
                opponentDist    = dist;
                nearestOpponent = opponents[i];
            }
            if (teamMates[i] != this && (dist = distanceSquared(teamMates[i])) < mateDist) {
                mateDist    = dist;
                nearestMate = teamMates[i];
            }
        }
    }

    /**
     * Carries out an action code for this player and returns false only when action 20 finds the
     * player not downed. Codes 0 and 4 fall through into the pass group with throwType 1. Codes 1,
     * 2, 3 and 22 pass to receiver when one is given, and otherwise shoot.
     */
    public final boolean handleAction(short action, Player receiver) {
        boolean flag = true;
        int goalDistance = ball.approxDistance(150, mirrorY(440));
        int throwType = 0;
        boolean hurry    = false;
        switch (action) {
            case 0:
            case 4:
                throwType = 1;
            case 1:
            case 2:
            case 3:
            case 22:
                // From corner states 6 and 7 every pass becomes a hurried type 0.
                if (state == 6 || state == 7) {
                    throwType = 0;
                    hurry    = true;
                }
                boolean flag1 = true;
                if (receiver != null) {
                    // Passes under 110 pixels (flag1) get full accuracy. Action 2 is a type 3 pass
                    // that also sets the receiver's timer to 1.
                    flag1 = distanceTo(receiver) < 110;
                    if (action == 2) {
                        passTo(receiver, false, flag1, 3);
                    } else {
                        passTo(receiver, hurry | distanceTo(receiver) > 110, flag1, throwType);
                    }
                } else {
                    game.playFeedback(team, (byte) 10, (byte) 10, false);
                    // Without a receiver, action 3 plays the ball sideways to x 75 or 225 at the
                    // player's y. The others go to x 150, 73 pixels from the goal line being
                    // attacked.
                    if (action == 3) {
                        ball.shootBall(posX < 150 ? 225 : 75, posY, hurry ? speedStat * 26 : speedStat * 54 + 512, 2, 1, hurry, 0);
                    } else {
                        ball.shootBall(150, mirrorY(367), hurry ? speedStat * 26 : speedStat * 54 + 512, 2, 1, hurry, 0);
                    }
                }
                // Every teammate except the receiver is paused 15 frames so none cuts out the
                // ball. A distant receiver gets a random pause of up to 14 frames.
                for (int k = 0; k < 10; k++) {
                    if (teamMates[k] != receiver) {
                        teamMates[k].pauseTimer += 15;
                    } else if (!flag1 && action != 2) {
                        teamMates[k].pauseTimer += Math.abs(game.randomInt(15));
                    }
                }
                break;

            case 5:
                int shotPower;
                // A shot from within 110 pixels of goal uses speedStat * 54 + 2048; from further
                // out it uses half that, speedStat * 27 + 1024.
                if (goalDistance < 110) {
                    shotPower = speedStat * 54 + 2048;
                } else {
                    shotPower = speedStat * 27 + 1024;
                }
                kickTo(shotPower, 3, 0, false, 0);
                ball.effectFlags |= 0x400;
                ball.effectTimer = 15;
                break;

            case 6:
                // Aim 6 is used past progress 176 and aim 5 otherwise. The arc is 2 close to goal
                // and 0 beyond 110 pixels.
                kickTo(speedStat * 64 + 2560, getProgress() > 176 ? 6 : 5, goalDistance > 110 ? 0 : 2, false, 0);
                ball.effectFlags |= 0x200;
                ball.effectTimer = 30;
                break;

            case 7:
                // Headers are queued rather than set, so the current state finishes this frame.
                pendingState = 18;
                break;

            case 8:
                pendingState = 19;
                break;

            case 9:
                int kickPower = getProgress() < 28160 ? 3072 : 2048;
                ball.effectFlags |= 0x40;
                kickTo(kickPower, 4, 0, false, 0);
                game.playFeedback(team, (byte) 10, (byte) 10, true);
                ball.effectTimer = 10;
                break;

            case 10:
                // Only one presser per team: the first teammate already pressing is released.
                for (int k = 0; k < 10; k++) {
                    if (teamMates[k].state == 2) {
                        teamMates[k].state = 0;
                        break;
                    }
                }
                state = 2;
                game.pressTimers[team] = 30;
                break;

            case 11:
                startTackle(false);
                break;

            case 12:
                for (int k = 0; k < 4; k++) {
                    game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 0, 0, (game.muddyPitch ? -512 : -256) - game.randomInt(128), game.muddyPitch ? 0x4a4518 : 0x80af80, game.muddyPitch ? 4 : -1);
                }
                startTackle(true);
                break;

            case 13:
                // A clearance is allowed only from the player's own half. It lands 55 pixels past
                // halfway, at mirrorY(275).
                if (mirrorY(posY) < mirrorY(220)) {
                    game.playFeedback(team, (byte) 15, (byte) 15, false);
                    ball.shootBall(150, mirrorY(275), 1280, powerStat, 2, true, 0);
                }
                break;

            case 14:
                // Jump start and a 60-frame bonus during which updateStats maxes every stat and
                // trySave punches clear.
                jumpVel = -2048;
                bonusTimer    = 60;
                pauseTimer  = 0;
                state   = 2;
                break;

            case 17:
                foulCount = 0;
                break;

            case 20:
                if (downed) {
                    GameCanvas.instance.solver.heal(playerId);
                    downed = false;
                } else {
                    flag = false;
                }
                break;

            case 21:
                kickOutOfPlay(false);
                break;

            case 23:
                breakaway = true;
                game.onBreakaway(this);
                break;
        }
        return flag;
    }

    /**
     * Kind comes from throwType: 0 gives 1, 1 gives 0, 3 gives 3, and 2 or any other value picks 0
     * or 1 at random. A pass to the keeper always gets accuracy 25.
     */
    public final void passTo(Player receiver, boolean flag, boolean flag1, int throwType) {
        if (receiver.index == 10) {
            flag1 = true;
        }
        dir = directionTo(receiver.posX, receiver.posY);
        int kind;
        switch (throwType) {
            case 0:
                kind = 1;
                break;

            case 1:
                kind = 0;
                break;

            case 3:
                kind = 3;
                break;

            case 2:
            default:
                kind = GameCanvas.rng.nextInt() & 1;
                break;
        }
        // Power is 11 per pixel for a hurried pass and 18 otherwise, plus difficulty * 512 when
        // receiving for the favoured team, then clamped to 256 to 2048. An unhurried 100-pixel
        // pass gives 1800; a 150-pixel one gives 2700 and is capped at 2048.
        int power = flag ? distanceTo(receiver) * 11 : distanceTo(receiver) * 18;
        power += receiver.team == game.favouredTeam ? game.difficulty * 512 : 0;
        if (power > 2048) {
            power = 2048;
        } else if (power < 256) {
            power = 256;
        }
        ball.throwTo(receiver, power > 0 ? power : 1, flag1 ? 25 : powerStat, kind, flag);
        if (throwType == 3) {
            receiver.timer = 1;
        }
        game.onBallChange();
        game.playFeedback(team, (byte) 0, (byte) (30 * powerStat / 25), false);
        bestScore >>= 1;
        if ((effectFlags & 2) != 0) {
            for (int i = 0; i < 5; i++) {
                game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, -256 - game.randomInt(128), -256 - game.randomInt(128), 0, 0xc0c0c0, -1);
                game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 256 + game.randomInt(128), -256 - game.randomInt(128), 0, 0xc0c0c0, -1);
                game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 0, 256 + game.randomInt(128), 0, 0xc0c0c0, -1);
            }

            ball.effectFlags |= 2;
        }
    }

    /**
     * Shoots toward the goal line being attacked. aim chooses the target x, power the speed, arc
     * the lift and followAction the kicker's follow-through type. An armed single boost that has
     * not been used overrides aim with 6.
     */
    public final void kickTo(int power, int aim, int arc, boolean capped, int followAction) {
        int aimX = 0;
        if (!GameCanvas.instance.boostUsed && GameCanvas.instance.boostArmed && GameCanvas.instance.boostSingle) {
            aim = 6;
        }
        switch (aim) {
            default:
                // Default and aim 1 shoot at the centre when the keeper is further from the goal
                // than the shooter. Otherwise they aim 15 pixels to the side away from the keeper:
                // x 165 when the keeper is left of centre, 135 otherwise.
                if (mirrorY(opponents[10].posY) < mirrorY(posY)) {
                    aimX = 150;
                } else if (opponents[10].posX < 150) {
                    aimX = 165;
                } else {
                    aimX = 135;
                }
                break;
            case 0:
                aimX = GameCanvas.aimX;
                break;
            case 4:
                aimX = 150;
                break;
            case 5:
                if (Math.abs(game.randomInt(2)) == 0) {
                    aimX = GameCanvas.aimX;
                } else if (Math.abs(game.randomInt(2)) == 0) {
                    aimX = 158;
                } else {
                    aimX = 142;
                }
                break;
            case 6:
                // Aim 6 is a fixed-power shot at 25 to 74 pixels either side of centre.
                power = 1800;
                aimX  = 150;
                int spread = 25;
                if (Math.abs(game.randomInt(2)) == 0) {
                    aimX += spread + Math.abs(game.randomInt(50));
                } else {
                    aimX -= spread + Math.abs(game.randomInt(50));
                }
                break;
            case 2:
            case 3:
                if (mirrorY(opponents[10].posY) < mirrorY(posY)) {
                    aimX = 150;
                } else if (opponents[10].posX < 150) {
                    aimX = 164;
                } else {
                    aimX = 136;
                }
                break;
        }
        // An auto-shot team shoots straight at the goal centre with power from speedStat and
        // accuracy 0.
        if (GameCanvas.autoShot[team]) {
            ball.shootBall(150, mirrorY(440), speedStat * 94 + 1536, 0, arc, capped, followAction);
        } else {
            // Aims 2 and 5 get full accuracy; the rest use speedStat as accuracy, so slower
            // players spray their shots more.
            ball.shootBall(aimX, mirrorY(440), power, aim == 2 || aim == 5 ? 25 : speedStat, arc, capped, followAction);
            if ((effectFlags & 1) != 0) {
                for (int k = 0; k < 5; k++) {
                    game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, -256 - game.randomInt(128), -256 - game.randomInt(128), 0, 0xffffff, -1);
                    game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 256 + game.randomInt(128), -256 - game.randomInt(128), 0, 0xffffff, -1);
                    game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 0, 256 + game.randomInt(128), 0, 0xffffff, -1);
                }

                ball.effectFlags |= 1;
            }
        }
        ball.curling = false;
        // Aims 2 and 6 never curl. Other shots curl when the target is more than 90 pixels across
        // from the kicker. Aim 3 bends the ball toward centre with 25 times its velX; the rest get
        // a random multiple from -2 to 2.
        if (aim != 2 && aim != 6) {
            if (Math.abs(aimX - posX) > 90) {
                ball.curling = true;
            }
            if (aim == 3) {
                ball.spin = ball.velX * (aimX <= 150 ? 25 : -25);
            } else {
                ball.spin = ball.velX * (GameCanvas.rng.nextInt() % 3);
            }
        }
        game.playFeedback(team, (byte) 30, (byte) (30 * speedStat / 25), false);
        if (GameCanvas.frozenTeams[team]) {
            game.playFeedback(team, (byte) 0, (byte) 7, false);
        }
    }

    /**
     * Runs one frame for a keeper, with ball2 as the ball. It applies jump gravity and runs the
     * keeper state: guard, engage, catch, hold, distribute, dive or penalty. Then it moves the
     * keeper, applies the queued state and faces the ball unless the state fixes facing. The jump
     * integration also serves the header states that set jumpVel.
     */
    public final void updateKeeper(Player ball2) {
        if (dodgeTimer > 0) {
            dodgeTimer--;
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        if (boostTimer > 0) {
            boostTimer--;
        }
        updateStats();
        ball = ball2;
        frame++;
        prevDir = dir;
        int oldFixX = fixX;
        int oldFixY = fixY;
        if (frame % 6 == 2) {
            updateTargets();
        }
        // Gravity adds 1920 per frame up to 9216 before the height step. A jump started at -4608
        // therefore rises 2688, then 768, then falls.
        if (jumpVel < 9216) {
            jumpVel += 1920;
        }
        height -= jumpVel;
        if (height <= 0) {
            height = 0;
            jumpVel = 0;
            // Landing from a save jump (-4) returns the keeper to engaging (2).
            if (state == -4) {
                state = 2;
            }
        }
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        switch (state) {
            // The keeper returns to 5 pixels off its own line, tracking the ball across. Once
            // still it moves to state 15, which lines it up on the ball.
            case -6:
                velY = 0;
                velX = 0;
                if (ball.posX < posX - 2) {
                    velX = -speed - 32;
                }
                if (ball.posX > posX + 2) {
                    velX = speed + 32;
                }
                if (mirrorY(5) < posY - 2) {
                    velY = -speed - 32;
                }
                if (mirrorY(5) > posY + 2) {
                    velY = speed + 32;
                }
                if (velY == 0 && velX == 0) {
                    state = 15;
                }
                break;

            case -4:
            // Engaging: the keeper closes on the ball at speed + 32. When the ball is more than 24
            // pixels above it ((height + 24) << 8), it backs off at half speed instead.
            case 2:
                velX = 0;
                velY    = 0;
                if (ball.posX < posX - 2) {
                    velX = -speed - 32;
                }
                if (ball.posX > posX + 2) {
                    velX    = speed + 32;
                }
                if (ball.posY < posY - 2) {
                    velY = -speed - 32;
                }
                if (ball.posY > posY + 2) {
                    velY    = speed + 32;
                }
                if (ball.height > height + 24 << 8 && mirrorY(posY) > 8) {
                    if (posY > 220) {
                        velY = speed >> 1;
                    }
                    if (posY < 220) {
                        velY        = -speed >> 1;
                    }
                }
                dampVelocity();
                int ballDist = distanceSquared(ball);
                checkIntercept();
                if (!trySave()) {
                    // The keeper drops back to guarding when the ball is more than 90 pixels from
                    // its line, more than 80 pixels away, outside x 60 to 240, or a free kick is
                    // pending. It jumps when the ball is within 48 pixels but more than 48 pixels
                    // above it.
                    if (mirrorY(ball.posY) > 90 || ballDist > 6400 || ball.posX < 60 || ball.posX > 240 || GameCanvas.freeKick) {
                        state = 0;
                    } else if (ballDist <= 2304 && ball.height > height + 12288) {
                        jumpVel     = -2048;
                        state   = -4;
                    }
                }
                if (ball.holder == this) {
                    height = 0;
                    state = 1;
                }
                break;

            case -2:
                if (ball.holder != null) {
                    state = 0;
                } else if (trySave()) {
                    ball.shootBall(150, posY < 220 ? 110 : 330, 1536, GameCanvas.instance.solver.nextRandom() % 25, GameCanvas.instance.solver.nextRandom() & 1, false, 0);
                    game.onBallChange();
                    game.playFeedback(team, (byte) 10, (byte) 10, true);
                    bonusTimer = 0;
                    state   = 0;
                    break;
                }
                // The pass target is kept until timer drops below actionType / 4 or the ball comes
                // within 32 pixels; after that the keeper chases the ball.
                if (timer >= actionType >> 2 && distanceSquared(ball) >= 1024) {
                    ;
                } else {
                    targetX = ball.posX;
                    targetY = ball.posY;
                }
                velX = 0;
                velY    = 0;
                if (targetX < 8) {
                    targetX = 8;
                }
                if (targetX > 292) {
                    targetX = 292;
                }
                if (targetX < posX - 3) {
                    velX = -speed;
                }
                if (targetX > posX + 3) {
                    velX    = speed;
                }
                if (targetY < posY - 3) {
                    velY = -speed;
                }
                if (targetY > posY + 3) {
                    velY    = speed;
                }
                if (ball.holder == this) {
                    velX    = 0;
                    velY    = side != 0 ? speed : -speed;
                }
                timer--;
                break;

            case -1:
                timer--;
                if (timer <= 0) {
                    state = 0;
                }
                break;

            case 0:
                lockedAim = false;
                // Guarding steps on odd frames only. The keeper leans 10 pixels toward a ball more
                // than 20 pixels to either side of it.
                if ((frame & 1) == 1) {
                    velY = 0;
                    velX = 0;
                    int leadX = 0;
                    if (ball.posX > posX + 20) {
                        leadX = 10;
                    }
                    if (ball.posX < posX - 20) {
                        leadX = -10;
                    }
                    if (targetX + leadX < posX - 2) {
                        velX = -speed;
                    }
                    if (targetX + leadX > posX + 2) {
                        velX    = speed;
                    }
                    if (targetY < posY - 2) {
                        velY = -speed;
                    }
                    if (targetY > posY + 2) {
                        velY    = speed;
                    }
                }
                // It engages a loose or held ball within 90 pixels of its line, inside x 60 to
                // 240, within 80 pixels and with no free kick pending.
                if (mirrorY(ball.posY) < 90 && ball.posX >= 60 && ball.posX <= 240 && distanceSquared(ball) <= 6400 && !GameCanvas.freeKick) {
                    state = 2;
                }
                break;

            case 1:
                bonusTimer = 0;
                game.onBallChange();
                ball.effectFlags = 0;
                // A catch holds the ball for 25 frames, carried at height + 2688. Meanwhile the
                // keeper drifts to within x 132 to 168 and back toward its own line.
                if (frame == 1) {
                    timer = 25;
                }
                ball.holder = this;
                ball.curling  = false;
                ball.height      = height + 2560 + 128;
                velX = 0;
                velY = 0;
                if (posX < 132) {
                    velX = 256;
                }
                if (posX > 168) {
                    velX = -256;
                }
                if (posY > 40 && GameCanvas.bottomTeam != team) {
                    velY = -256;
                }
                if (posY < 400 && GameCanvas.bottomTeam == team) {
                    velY = 256;
                }
                timer--;
                // Once the hold has run, a ball within 6 pixels moves the keeper to distributing
                // (13), with searching set so updateTargets looks for a free mate.
                if (timer <= -1) {
                    if (distanceSquared(ball) <= 36) {
                        state = 13;
                    }
                    velY = 0;
                    velX = 0;
                    searching = true;
                }
                dir = side;
                ball.setPos(posX - (cosOf((dir + 2) * 32) >> 9), posY - (sinOf((dir + 2) * 32) >> 9));
                angle = 192 - side * 32;
                GameCanvas.attackingTeam = teamMates;
                break;

            case 10:
                // Penalty keeper. The defending keeper walks to 5 pixels off its own line and
                // faces the ball. In a shootout the attacking side's keeper waits at y 180; in
                // open play the attacking keeper simply returns to guarding.
                targetX = 150;
                if (GameCanvas.attackingTeam != teamMates) {
                    side = directionTo(ball.posX, ball.posY);
                    targetY = mirrorY(5);
                } else if (GameCanvas.penaltyShootout) {
                    targetY = 180;
                } else {
                    state = 0;
                }
                velX = 0;
                velY = 0;
                ball.height = 0;
                if (targetX < posX - 2) {
                    velX = -712;
                }
                if (targetX > posX + 2) {
                    velX = 712;
                }
                if (targetY < posY - 2) {
                    velY = -712;
                }
                if (targetY > posY + 2) {
                    velY = 712;
                }
                if ((Math.abs(targetX - posX) < 3 && Math.abs(targetY - posY) < 3) || game.skipAnimation) {
                    velX = 0;
                    velY    = 0;
                    posX        = targetX;
                    posY        = targetY;
                    fixX    = posX << 8;
                    fixY    = posY << 8;
                    if (GameCanvas.attackingTeam != teamMates) {
                        timer = -10;
                    }
                    dir = side;
                    // Once set and the ball is moving, the keeper dives toward GameCanvas.aimX:
                    // right when it is above 156, left when below 144, and straight otherwise.
                    if (teamMates != GameCanvas.attackingTeam && ball.velY != 0) {
                        state = 11;
                        velX        = 0;
                        if (GameCanvas.aimX > 156) {
                            velX = speed + 128;
                            dir         = 2;
                        } else if (GameCanvas.aimX < 144) {
                            velX = -speed - 256;
                        }
                        dir = 6;
                    }
                }
                break;

            case 11:
                // During bonusTimer, a diving shootout keeper that meets the ball within 12 pixels
                // of its line launches it back up the pitch.
                if (bonusTimer > 0 && ((team == GameCanvas.bottomTeam && ball.posY >= posY - 12) || (team != GameCanvas.bottomTeam && ball.posY <= posY + 12))) {
                    ball.holder = this;
                    ball.launch(side, 2560, powerStat, true, true);
                }
                if (frame == 5) {
                    velX = 0;
                    velY    = 0;
                    ball.tryTakeBall(this);
                }
                break;

            case 13:
                ball.height = 2816;
                int delay = 25;
                if (ball.holder != null) {
                    delay -= 20;
                }
                ball.holder = this;
                dir     = side;
                // The computer keeper kicks at once when goalKickReady is set and after 5 frames otherwise.
                // The human keeper waits 25 frames, or 5 if the ball already had a holder on
                // entry.
                if (frame > (team != game.humanTeam ? goalKickReady ? 0 : 5 : delay)) {
                    updateTargets();
                    // The throw goes to freeMate when the nearest mate has more than 64 pixels
                    // (4096 squared) of space from the nearest opponent; otherwise the keeper
                    // punts with launch.
                    if (freeMate != null && nearestOpponent != null && nearestMate.distanceSquared(nearestOpponent) > 4096) {
                        ball.throwTo(freeMate, 768 + distanceTo(freeMate) * 8, powerStat, 0, true);
                    } else {
                        ball.launch(side, 2560, powerStat, true, true);
                    }
                    velX     = 0;
                    velY     = 0;
                    lockedAim     = false;
                    goalKickReady = false;
                }
                break;

            case 14:
                velY = 0;
                // The dive jumps only if the ball is above the keeper on entry. Height is capped
                // at 26 pixels (6656), and a caught ball is carried 12 pixels ahead in the dive
                // direction.
                if (ball.height > height + 24 && frame == 1) {
                    jumpVel = -4608;
                }
                height = Math.min(height, 6656);
                if (!GameCanvas.frozenTeams[1 - team] && pauseTimer == 0) {
                    trySave();
                }
                if (ball.holder == this) {
                    ball.fixX = fixX + (velX > 0 ? 3072 : -3072);
                    ball.fixY = fixY;
                    ball.height  = height + 3072;
                }
                // When the dive animation finishes, the keeper holds if it caught the ball,
                // resumes diving in a shootout, or otherwise returns to guarding.
                if (animator.finished) {
                    if (ball.holder == this) {
                        state = 1;
                    } else if (GameCanvas.penaltyShootout) {
                        state = 11;
                    } else {
                        state = 0;
                    }
                }
                break;

            case 15:
                // The keeper lines up level with the ball at speed + 64. When aligned it takes the
                // ball, clears every pending set piece, and enters state 13 with goalKickReady, so
                // the computer kicks at once.
                velY = 0;
                if (ball.posY < posY - 2) {
                    velY = -speed - 64;
                }
                if (ball.posY > posY + 2) {
                    velY = speed + 64;
                }
                if (velY == 0) {
                    GameCanvas.resetSetPiece(0);
                    state         = 13;
                    searching     = true;
                    GameCanvas.cornerPending = false;
                    GameCanvas.throwInPending = false;
                    GameCanvas.goalKickPending = false;
                    goalKickReady = true;
                    ball.holder = this;
                }
                break;
        }
        fixX += velX;
        fixY += velY;
        posX = fixX >> 8;
        posY    = fixY >> 8;
        stateChanged = false;
        if (pendingState != -100 && pendingState != state) {
            state = pendingState;
            pendingState = -100;
        }
        if (prevState != state) {
            frame = 0;
            stateChanged    = true;
            prevState = state;
        }
        // Except in these states, the keeper always faces the ball.
        if (state != -1 && state != 7 && state != 1 && state != 13 && state != 10) {
            dir = directionTo(ball.posX, ball.posY);
        }
        updateAnimation(fixX != oldFixX || fixY != oldFixY);
    }

    /**
     * Decides whether a fast loose shot needs a dive (state 14). It is skipped when already
     * diving, when the ball is held, outside the keeper's own 110-pixel end, outside x 75 to 225,
     * or when the ball is already between the keeper and its goal.
     */
    public final void checkIntercept() {
        if (state == 14) {
            return;
        }
        if (ball.holder != null) {
            return;
        }
        if (GameCanvas.bottomTeam == team && ball.posY < 330 || GameCanvas.bottomTeam != team && ball.posY > 110) {
            return;
        }
        if (ball.posX < 75 || ball.posX >= 225) {
            return;
        }
        if (mirrorY(ball.posY) < mirrorY(posY)) {
            return;
        }
        // Only shots faster than 1600 per frame, within 75 pixels vertically and heading toward
        // this keeper's goal, are projected.
        if (Math.abs(ball.velY) > 1600 && Math.abs(posY - ball.posY) < 75 && ((GameCanvas.bottomTeam == team && ball.velY > 0) || (GameCanvas.bottomTeam != team && ball.velY < 0))) {
            // Project the ball forward until it reaches this player's line
            int i = 0;
            int j = ball.fixX;
            int k = ball.fixY;
            for (; i < 24; i++) {
                j += ball.velX;
                k += ball.velY;
                if ((ball.velY > 0 && k >> 8 >= posY) || (ball.velY < 0 && k >> 8 <= posY)) {
                    break;
                }
            }

            // A ball that does not reach the keeper's line within 24 frames needs no dive.
            if (i == 24) {
                return;
            }
            // If the keeper can walk to the crossing point in time, it does not dive. With i = 10
            // frames and speed 500, the reach is 10 * 500 >> 8 = 19 pixels.
            if (Math.abs(posX - (j >> 8)) < (i * speed >> 8)) {
                return;
            }
            state = 14;
            if (j >> 8 > posX) {
                velX = speed + 128;
                dir         = 2;
            } else {
                velX = -speed - 256;
                dir = 6;
            }
            velY    = 0;
            // The dive lasts at least 75 frames, or 10 per projected frame if that is longer.
            timer = Math.max(75, i * 10);
        }
    }

    /**
     * Records a foul by this player on victim. Same-team calls are ignored.
     */
    public final void tackle(Player victim) {
        if (team == victim.team) {
            return;
        }
        boolean flag = false;
        GameCanvas.lastFouler = this;
        GameCanvas.lastVictim = victim;
        // A user-squad fouler gets two fouls; any other squad gets one or two at random.
        foulCount++;
        if (GameCanvas.instance.solver.pairSlots[team].isUserSquad()) {
            foulCount++;
        } else if (!GameCanvas.instance.solver.pairSlots[team].isUserSquad()) {
            foulCount += (GameCanvas.instance.solver.nextRandom() & 1);
        }
        GameCanvas.resetSetPiece(0);
        GameCanvas.attackingTeam = victim.teamMates;
        GameCanvas.fouledPlayer         = victim;
        victim.timer = 20;
        // A foul within 90 pixels of the fouler's own goal line, between x 60 and 240, is a
        // penalty and adds one more foul to the fouler.
        if (mirrorY(victim.posY) < 90 && victim.posX > 60 && victim.posX < 240) {
            flag = true;
        }
        game.awardFreeKick(victim.teamMates, flag);
        if (flag) {
            GameCanvas.penaltyTaker = victim.index;
            foulCount++;
        } else {
            victim.angle = 192 - victim.side * 32;
            if (team == 0 && ball.holder == this) {
                ball.holder = null;
            }
        }
        // Three fouls record a send-off unless the team already has 3 send-offs, in which case the
        // count is held at 2.
        if (foulCount >= 3) {
            if (GameCanvas.sendOffs[team] < 3) {
                GameCanvas.sentOffPlayer[team] = index;
            } else {
                foulCount = 2;
            }
        }
        // The victim is knocked down for 6 frames (state -5), and the fouler stands in a 7-frame
        // action.
        victim.state   = -5;
        victim.velX = 0;
        victim.velY = 0;
        victim.frame = 0;
        victim.timer    = 6;
        startAction(7, 3);
        ball.holder = null;
        // A wall forms only for a free kick, not a penalty, within 146 pixels of the fouler's goal
        // line.
        if (flag || mirrorY(victim.posY) > 146) {
            return;
        }
        // Form a five-player wall between the ball and the goal
        int wall[] = new int[5];
        int count = 0;
        game.boostKept = game.boostArmed;
        GameCanvas.wallMask = 0;
        GameCanvas.wallTimer      = 0;
        byte bit = 1;
        // The wall takes the first five teammates with fewer than 3 fouls, never the final array
        // entry. With fewer than five available, no wall forms.
        for (int j = 0; j < teamMates.length - 1; j++) {
            if (teamMates[j].foulCount < 3) {
                wall[count] = teamMates[j].index;
                if (++count == 5) {
                    break;
                }
            }
        }

        if (count < 5) {
            GameCanvas.wallActive = false;
            return;
        }
        // Sorting wall members by x lets the bits run from 1 on the left to 16 on the right.
        for (int k = 0; k < wall.length; k++) {
            for (int m = 0; m < wall.length - 1; m++) {
                if (teamMates[wall[m]].posX > teamMates[wall[m + 1]].posX) {
                    int swap = wall[m];
                    wall[m]     = wall[m + 1];
                    wall[m + 1] = swap;
                }
            }
        }

        // The wall centre lies a third of the way from the fouled spot to the goal centre (x 150
        // on the fouler's goal line), with members 3 pixels apart across.
        int dx = 150 - GameCanvas.fouledPlayer.posX;
        int slope = dx != 0 ? (mirrorY(0) - GameCanvas.fouledPlayer.posY) / dx : 0;
        int wallX = GameCanvas.fouledPlayer.posX + (150 - GameCanvas.fouledPlayer.posX) / 3;
        int wallY = GameCanvas.fouledPlayer.posY + (mirrorY(0) - GameCanvas.fouledPlayer.posY) / 3;
        for (int k = -2; k < 3; k++) {
            int member = wall[k + 2];
            teamMates[member].wallBit  = bit;
            teamMates[member].targetX = wallX + k * 3;
            if (slope != 0) {
                // Integer division makes -1 / slope zero unless slope is 1 or -1, so otherwise
                // every member gets wallY.
                teamMates[member].targetY = -1 / slope * (k * 3) + wallY;
            } else {
                teamMates[member].targetY = wallY;
            }
            bit <<= 1;
        }

        GameCanvas.wallActive = true;
        if (victim.team == game.humanTeam) {
            game.boostArmed = true;
        }
    }

    /**
     * Puts the player in the timed action state -1 for i frames. j becomes actionType, which picks
     * the action's animation and its stop rules.
     */
    public final void startAction(int i, int j) {
        state    = -1;
        actionType = j;
        timer  = i;
    }

    /**
     * Chooses the animation frame from state, facing and whether the body moved (flag). dir is
     * changed only for display and is restored at the end, so game logic never sees the smoothing.
     */
    public final void updateAnimation(boolean flag) {
        int i = dir;
        sameDirFrames++;
        // Suppress small direction flickers
        if (prevDir != dir && sameDirFrames <= 12 && !stateChanged && state != 4 && !atTarget && frame != 1 && (Math.abs(prevDir - dir) <= 1 || Math.abs(prevDir - dir) >= 7)) {
            dir         = prevDir;
            sameDirFrames = 0;
        }
        displayDir = dir;
        // A negative index takes the simplest path: it turns with dir and cycles whenever speed is
        // above 0.
        if (index < 0) {
            if (prevDir != dir) {
                animator.play(0 + frameMap[dir]);
            }
            if (speed > 0) {
                animator.cycle();
            }
        } else if (index == 10) {
            if (state != 0 && state != 4 && state != 1) {
                // The distributing keeper plays the kick frame on frame 5 and otherwise the
                // standing frame for its end (19 or 20).
                if (state == 13) {
                    if (frame == 5) {
                        if (stateChanged) {
                            animator.play(dir < 1 || dir > 4 ? 9 : 8);
                        }
                    } else if (stateChanged) {
                        animator.play(19 + (team != GameCanvas.bottomTeam ? 0 : 1));
                    }
                    animator.advance();
                } else if (state == -1) {
                    if (stateChanged && actionType == 0) {
                        animator.play(dir < 1 || dir > 4 ? 9 : 8);
                    }
                    animator.advance();
                    animator.advance();
                } else if (state != 14 && state != 11) {
                    if (state == 10) {
                        if (team == GameCanvas.bottomTeam) {
                            animator.play(20);
                        } else {
                            animator.play(19);
                        }
                    } else if (state == -4) {
                        if (stateChanged) {
                            animator.play(10);
                        }
                        animator.advance();
                    } else {
                        if (stateChanged || prevDir != dir) {
                            animator.play(0 + frameMap[dir]);
                        }
                        if (flag) {
                            animator.cycle();
                        }
                    }
                } else {
                    // Dive frames are chosen once on entry: by which half the keeper is in, ball
                    // height (below 16 pixels, below 4096 pixels, or higher) and dive direction
                    // (velX beyond ±100).
                    if (stateChanged) {
                        if (posY < 220) {
                            if (ball.height < 4096) {
                                if (velX < -100) {
                                    animator.play(13);
                                } else if (velX > 100) {
                                    animator.play(11);
                                } else {
                                    animator.play(19);
                                }
                            } else if (ball.height < 0x100000) {
                                animator.play(10);
                            } else if (velX < -100) {
                                animator.play(14);
                            } else if (velX > 100) {
                                animator.play(12);
                            } else {
                                animator.play(19);
                            }
                        } else if (ball.height < 4096) {
                            if (velX < -100) {
                                animator.play(17);
                            } else if (velX > 100) {
                                animator.play(15);
                            } else {
                                animator.play(20);
                            }
                        } else if (ball.height < 0x100000) {
                            animator.play(10);
                        } else if (velX < -100) {
                            animator.play(18);
                        } else if (velX > 100) {
                            animator.play(16);
                        } else {
                            animator.play(20);
                        }
                    }
                    animator.advance();
                }
            } else if (flag) {
                if (stateChanged || prevDir != dir || !wasRunning) {
                    animator.play(0 + frameMap[dir]);
                }
                if (flag) {
                    animator.cycle();
                }
            } else {
                animator.play(dir < 1 || dir > 4 ? 20 : 19);
            }
        } else if (state == 5) {
            if (stateChanged || prevDir != dir) {
                animator.play(16 + frameMap[dir]);
            }
            animator.advance();
        } else if (state == 20) {
            if (stateChanged || prevDir != dir) {
                animator.play(32 + frameMap[dir]);
            }
            animator.advance();
        } else if (state == 7) {
            if (stateChanged) {
                animator.play(ball.posX >= 150 ? 57 : 56);
                animator.advance();
            }
            if (frame >= (team != game.humanTeam ? 5 : 35)) {
                animator.advance();
            }
        } else if (state == -5) {
            if (stateChanged) {
                animator.play(24 + frameMap[dir]);
            }
            animator.advance();
        } else if (state == -1) {
            if (stateChanged) {
                if (actionType == 0) {
                    animator.play(8 + frameMap[dir]);
                }
                if (actionType == 3) {
                    animator.play(48 + frameMap[dir]);
                }
                if (actionType == 5) {
                    animator.play(32 + frameMap[dir]);
                }
                if (actionType == -1) {
                    animator.play(40 + frameMap[dir]);
                }
                if (actionType == 6) {
                    animator.play(ball.posY >= 220 ? 67 : 66);
                }
                if (actionType == 7) {
                    animator.play(ball.posY >= 220 ? 69 : 68);
                }
                if (actionType == 8) {
                    animator.play(ball.posY >= 220 ? 59 : 58);
                }
                if (actionType == 4) {
                    animator.cycle();
                }
            }
            animator.advance();
        } else if (state == 18) {
            if (ballBehind) {
                animator.play(ball.posY >= 220 ? 59 : 58);
            } else {
                animator.play(ball.posY >= 220 ? 67 : 66);
            }
            animator.advance();
        } else if (state == 19) {
            animator.play(ball.posY >= 220 ? 69 : 68);
            animator.advance();
        } else if (flag) {
            if (stateChanged || prevDir != dir || !wasRunning) {
                // A celebrating scorer facing straight up or down plays one of three celebrations
                // by index % 3. In other directions the animation changes only after a turn of
                // more than one step or more than 4 repeats.
                if (state == 4 && team == GameCanvas.scoringTeam) {
                    if (dir == 0) {
                        animator.play(63 + index % 3);
                    } else if (dir == 4) {
                        animator.play(60 + index % 3);
                    } else {
                        int j = dir - lastStep;
                        if (j < 0) {
                            j += 8;
                        }
                        if (j > 7) {
                            j -= 8;
                        }
                        if (j <= 1 && repeatCount <= 3) {
                            repeatCount++;
                        } else {
                            repeatCount = 0;
                            lastStep = dir;
                            animator.play(0 + frameMap[dir]);
                        }
                    }
                } else {
                    animator.play(0 + frameMap[dir]);
                }
            }
            // Running cycles on every frame when sprinting and on alternate frames otherwise.
            if (sprinting || frame % 2 == 1) {
                animator.cycle();
            }
        } else {
            animator.play(48 + frameMap[dir]);
        }
        wasRunning = flag;
        dir    = i;
    }

    /**
     * Flips y for the bottom team, so callers can treat their own goal line as y 0 and the
     * attacked line as 440. mirrorY(5) is 435 for the bottom team and 5 for the other.
     */
    public final int mirrorY(int i) {
        if (team == GameCanvas.bottomTeam) {
            return 440 - i;
        }
        return i;
    }

    public final int mirrorX(int i) {
        if (team == GameCanvas.bottomTeam) {
            return 300 - i;
        }
        return i;
    }

    /**
     * Used on the ball: places it, stops it on the ground, clears effects and releases any holder
     * to free play.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY    = y;
        fixX = x << 8;
        fixY        = y << 8;
        velX = 0;
        velY        = 0;
        height         = 0;
        if (holder != null) {
            holder.state = 0;
        }
        holder = null;
        effectFlags = 0;
        curling   = false;
        spin  = 0;
    }

    public final int directionTo(int targetX, int targetY) {
        return computeDirection(0, posX, posY, targetX, targetY);
    }

    public final void setPos(int newX, int newY) {
        posX = newX;
        posY = newY;
        fixX = posX << 8;
        fixY    = posY << 8;
    }

    /**
     * Maps movement from one point to another onto eight directions, with 0 toward y 0 and 4
     * toward y 440. When dy is 0 it returns defaultDir even if dx is not zero, so a purely
     * horizontal move keeps the old facing.
     */
    public final int computeDirection(int defaultDir, int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dy == 0) {
            return defaultDir;
        }
        int dirIndex;
        dirIndex = angleOf(dy, dx);
        // Convert a 256-step angle into one of eight directions
        dirIndex = (dirIndex + 16 >> 5) + 2 & 7;
        return dirIndex;
    }

    /**
     * Scales diagonal velocity to 70 percent, so 712 becomes 498, and leaves single-axis moves
     * alone.
     */
    public final void dampVelocity() {
        if (velX != 0 && velY != 0) {
            velX = 7 * velX / 10;
            velY = 7 * velY / 10;
        }
    }

    /**
     * Used on the ball: kicks it in compass direction dir at power, with spread as the sideways
     * component for straight up (0) or down (4). The ball must have a holder, which is given a
     * 9-frame action and released. Lift equals power, doubled when reverse is set.
     */
    public final void launch(int dir, int power, int spread, boolean reverse, boolean flag) {
        if (flag && power > 2048) {
            power = 2048;
        }
        switch (dir) {
            case 0:
                velX  = spread;
                velY = -power;
                break;

            case 1:
                velX  = power;
                velY = -power;
                break;

            case 2:
                velX  = power;
                velY     = 0;
                break;

            case 3:
                velX  = power;
                velY     = power;
                break;

            case 4:
                velX  = spread;
                velY     = power;
                break;

            case 5:
                velX  = -power;
                velY     = power;
                break;

            case 6:
                velX  = -power;
                velY     = 0;
                break;

            case 7:
                velX  = -power;
                velY = -power;
                break;
        }
        // Small per-frame offsets keep repeated launches from being identical.
        velX  += frame % 7;
        velY     += frame % 5;
        dampVelocity();
        holder.startAction(9, 0);
        holder  = null;
        height     = 0;
        jumpVel = -power;
        if (reverse) {
            jumpVel -= power;
        }
    }

    /**
     * Used on the ball: passes to receiver, scaling power by 4/5 above 2048 when flag is set. The
     * ball's actionType is passed on as the kicker's follow-through. Receivers other than the
     * keeper switch to state -2 for 15 frames.
     */
    public final void throwTo(Player receiver, int power, int spread, int throwType, boolean flag) {
        if (flag && power > 2048) {
            power = power * 4 / 5;
        }
        shootBall(receiver.posX, receiver.posY, power, spread, throwType, flag, actionType);
        keeperPass = receiver.index == 10;
        if (!keeperPass) {
            receiver.actionType  = 5;
            receiver.state       = -2;
            receiver.timer  = 15;
        }
        // The meeting point is the ball's velocity times distance / 1400. At velX 1400 per frame
        // and 100 pixels distance, targetX lands 100 pixels along x from the ball.
        int i = distanceTo(receiver);
        receiver.targetX = posX + velX * i / 1400;
        receiver.targetY = posY + velY * i / 1400;
        // A receiver further up the pitch than the ball is flagged as a breakaway when none of
        // opponents 0 to 9 is level with or beyond it; the keeper is not checked.
        if (receiver.mirrorY(posY) < receiver.mirrorY(receiver.posY)) {
            boolean flag1 = true;
            for (int j = 0; flag1 && j < 10; j++) {
                if (receiver.mirrorY(receiver.opponents[j].posY) >= receiver.mirrorY(receiver.posY)) {
                    flag1 = false;
                }
            }
            if (flag1) {
                receiver.breakaway = true;
            }
        }
    }

    /**
     * Used on the ball: strikes it toward a point, clearing every pending set-piece flag. The
     * kicker gets a 9-frame action with followAction (skipped in a shootout) and is turned to face
     * the shot. arc 0 to 3 sets the lift; other values leave jumpVel unchanged.
     */
    public final void shootBall(int toX, int toY, int power, int accuracy, int arc, boolean capped, int followAction) {
        GameCanvas.cornerPending = false;
        GameCanvas.throwInPending = false;
        GameCanvas.goalKickPending = false;
        GameCanvas.freeKick = false;
        keeperPass = false;
        if (capped && power > 2816) {
            power = 2816;
        }
        if (GameCanvas.kickoffPass) {
            accuracy = 25;
        }
        int dx = toX - posX;
        int dy = toY - posY;
        // Lower accuracy adds a random deviation to the angle
        int direction = angleOf(dy, dx) + ((25 - Math.min(accuracy, 25)) * (GameCanvas.rng.nextInt() % 32) >> 7);
        velX = (cosOf(direction) >> 2) * power >> 8;
        velY = (sinOf(direction) >> 2) * power >> 8;
        // If the attacking team's first player is in a set-piece state (6 to 9), the set piece is
        // reset.
        switch (GameCanvas.attackingTeam[0].state) {
            case 6:
            case 7:
            case 8:
            case 9:
                GameCanvas.resetSetPiece(0);
                break;
            default:
                break;
        }
        if (holder != null) {
            playerId = holder.playerId;
            if (!GameCanvas.penaltyShootout) {
                holder.startAction(9, followAction);
            }
            holder.dir = holder.directionTo(posX + (velX >> 7), posY + (velY >> 7));
        }
        holder = null;
        height = 0;
        switch (arc) {
            case 0:
                jumpVel = -1024;
                break;
            case 1:
                jumpVel = -2360;
                break;
            case 2:
                jumpVel = -3096;
                break;
            case 3:
                jumpVel = -2500;
                break;
            default:
                break;
        }
    }

    /**
     * Used on the ball: lofted cross from about 24 pixels high, with power capped at 1536 and lift
     * half the power. The ball must have a holder. The target waits in state -2 with a timer of a
     * quarter of the distance, running to the predicted point.
     */
    public final void crossTo(Player target, int power) {
        GameCanvas.scoringTeam = -1;
        int targetX = target.posX;
        int targetY = target.posY;
        if (power > 1536) {
            power = 1536;
        }
        int i = targetX - posX;
        int j = targetY - posY;
        int k = angleOf(j, i);
        velX       = ((cosOf(k) >> 2) * power) >> 8;
        velY       = ((sinOf(k) >> 2) * power) >> 8;
        holder.dir = holder.directionTo(target.posX, target.posY);
        holder     = null;
        height        = 6120;
        jumpVel  = (-power) >> 1;
        target.state         = -2;
        int l = distanceTo(target);
        target.timer    = l >> 2;
        target.targetX  = posX + (velX * l) / 1400;
        target.targetY  = posY + (velY * l) / 1400;
    }

    /**
     * Per-frame ball movement. Friction is 15 per frame in the air above 150 height, and 55 on the
     * ground. Spin curves the ball while it is curling.
     */
    public final void updatePhysics() {
        prevDir = dir;
        if (holder != null) {
            lastHolder = holder;
        }
        frame++;
        if (effectTimer > 0) {
            effectTimer--;
            if (effectTimer == 0) {
                effectFlags = 0;
            }
        }
        int l = posX;
        int i = posY;
        fixX += velX;
        fixY += velY;
        posX = fixX >> 8;
        posY = fixY >> 8;
        // Friction is chosen by height before the step; velocities below it are zeroed, and spin
        // bends only the x velocity.
        int j = height > 150 ? 15 : 55;
        if (velX > 0) {
            velX -= j;
        }
        if (velX < 0) {
            velX += j;
        }
        if (velY > 0) {
            velY -= j;
        }
        if (velY < 0) {
            velY += j;
        }
        // A loose ball slower than 768 on both axes notifies the canvas every frame.
        if (Math.abs(velX) < 768 && Math.abs(velY) < 768 && holder == null) {
            game.onBallChange();
        }
        if (curling) {
            velX -= spin >> 5;
        }
        if (Math.abs(velX) < j && Math.abs(velY) < j) {
            velX = 0;
            velY    = 0;
        }
        dir = computeDirection(dir, l, i, posX, posY);
        // Ball gravity adds 320 per frame up to 1536, a lighter fall than the keepers' 1920.
        if (jumpVel < 1536) {
            jumpVel += 320;
        }
        height -= jumpVel;
        if (height < 0) {
            // Bounce off the ground
            curling = false;
            height   = 0;
            // Each bounce keeps 80 percent of the fall speed upward: landing at 1536 rebounds at
            // -1228. Bounces stronger than 768 throw up turf particles, and rebounds weaker than
            // 256 stop.
            jumpVel = -(jumpVel << 3) / 10;
            if (jumpVel < -768) {
                for (int k = 0; k < 3; k++) {
                    game.spawnParticle(fixX + (game.randomInt(5) << 8), fixY + (game.randomInt(5) << 8), 0, 0, 0, (game.muddyPitch ? -512 : -256) - game.randomInt(128), game.muddyPitch ? 0x4a4518 : 0x80af80, game.muddyPitch ? 4 : -1);
                }
            } else {
                if (jumpVel > -256) {
                    jumpVel = 0;
                }
            }
        }
        speed = Math.abs(velX) + Math.abs(velY);
        updateAnimation(true);
        int minDist = -1;
        // The human player nearest the ball is tracked among slots 0 to 9.
        for (int n = 0; n < 10; n++) {
            int dist = distanceSquared(GameCanvas.teams[game.humanTeam][n]);
            if (minDist == -1 || dist < minDist) {
                nearestUserPlayer = GameCanvas.teams[game.humanTeam][n];
                minDist = dist;
            }
        }

    }

    /**
     * Used on the ball: tries to give it to player and returns whether player now holds it. The
     * current holder is simply re-confirmed. A teammate's or keeper's ball cannot be taken, a held
     * ball only by a tackler (state 5 or 20), and a paused player gets nothing.
     */
    public final boolean tryTakeBall(Player player) {
        if (holder == player) {
            player.state = 1;
            GameCanvas.onPossession();
            return true;
        }
        if (holder != null && holder.team == player.team) {
            return false;
        }
        if (holder != null && player.state != 5 && player.state != 20) {
            return false;
        }
        if (holder != null && holder.index == 10) {
            return false;
        }
        if (player.pauseTimer > 0) {
            return false;
        }
        if (distanceSquared(player) < 64) {
            if (holder == null || holder.state != 5) {
                if (holder != null && player.state != 5 && player.state != 20 && player.stamina + GameCanvas.rng.nextInt() % 4 < holder.agility + GameCanvas.rng.nextInt() % 4) {
                    return false;
                }
                // The taker must reach the ball: its height plus 24 pixels must exceed the ball's
                // height in pixels, so a grounded player reaches balls below 24 pixels.
                if ((player.height >> 8) + 24 > (height >> 8)) {
                    if (holder != null) {
                        holder.startAction(5, -5);
                        holder.state = -5;
                    }
                    player.state = 1;
                    if (player.height > 0) {
                        // The new holder's pass cooldown is (25 - powerStat + roll) / 5 on the
                        // ground and / 3 in the air; powerStat 25 with a roll of 7 gives 1 frame.
                        player.passCooldown = (25 - player.powerStat + GameCanvas.instance.solver.nextRandom() % 10) / 3;
                    } else {
                        player.passCooldown = (25 - player.powerStat + GameCanvas.instance.solver.nextRandom() % 10) / 5;
                    }
                    velX = 0;
                    velY    = 0;
                    // A grounded take drops the ball and snaps it to whole pixels.
                    if (player.height == 0) {
                        height = 0;
                        fixX = posX << 8;
                        fixY = posY << 8;
                    }
                    if (player.breakaway) {
                        game.onBreakaway(player);
                    }
                    GameCanvas.attackingTeam = player.teamMates;
                    GameCanvas.lastAttackingTeam = player.teamMates;
                    holder = player;
                    GameCanvas.onPossession();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads three blocks of 64 big-endian shorts, at byte offsets 0, 128 and 256 of the resource.
     * It must run before sinOf, cosOf, angleOf, approxDistance or anything that steers.
     */
    public static final void loadTrigTables(GameCanvas game) {
        byte datums[] = game.loadResource("/Trig.bin");
        sinTable = new short[64];
        cosTable = new short[64];
        tanTable = new short[64];
        for (int l = 0; l < 64; l++) {
            sinTable[l] = (short) (((datums[l * 2] & 255) << 8) | (datums[l * 2 + 1] & 255));
            cosTable[l] = (short) (((datums[128 + l * 2] & 255) << 8) | (datums[l * 2 + 129] & 255));
            tanTable[l] =  (short) (((datums[256 + l * 2] & 255) << 8) | (datums[l * 2 + 257] & 255));
        }

    }

    /**
     * Angles run 0 to 255 around the circle and wrap through & 255. The second quadrant reads the
     * table backwards, and angles from 128 upward are negated.
     */
    public static final int sinOf(int i) {
        int j;
        i &= 255;
        if ((i & 64) == 0) {
            j = sinTable[i & 63];
        } else {
            j = sinTable[63 - (i & 63)];
        }
        if (i >= 128) {
            j = -j;
        }
        return j;
    }

    /**
     * Same folding as sinOf, with the sign flipped for angles 64 to 191.
     */
    public static final int cosOf(int i) {
        int j;
        i &= 255;
        if ((i & 64) == 0) {
            j = cosTable[i & 63];
        } else {
            j = cosTable[63 - (i & 63)];
        }
        if (i >= 64 && i < 192) {
            j = -j;
        }
        return j;
    }

    /**
     * Returns the 256-step angle of the vector (x = j, y = i). The ratio |i| * 1024 / |j| is
     * looked up in the tangent table, and the signs then select the quadrant. When j is 0 the
     * ratio is 99999.
     */
    public static final int angleOf(int i, int j) {
        int k = 99999;
        if (j != 0) {
            k = (i << 10) / j;
        }
        if (k < 0) {
            k = -k;
        }
        // Binary search in the tangent table
        int lo = 0;
        int mid = 32;
        int hi = 63;
        // This is a binary search over table indices 0 to 63. It stops when the bounds are
        // adjacent or the ratio equals an entry exactly. mid is the quadrant angle from 0 to 63.
        for (; lo < hi - 1; mid = lo + hi >> 1) {
            if (k > tanTable[mid]) {
                lo = mid;
                continue;
            }
            if (k < tanTable[mid]) {
                hi = mid;
            } else {
                break;
            }
        }

        // Quadrant fold: j < 0 mirrors to 128 - mid, both negative adds 128, and i < 0 with j >= 0
        // gives 256 - mid, wrapped so a mid of 0 stays 0.
        if (i >= 0) {
            if (j >= 0) {
                return mid;
            } else {
                return 128 - mid;
            }
        }
        if (j < 0) {
            return 128 + mid;
        } else {
            return 256 - mid & 255;
        }
    }

    /**
     * Exact squared pixel distance, used for range checks against squared constants (64 is 8
     * pixels, 1024 is 32).
     */
    public final int distanceSquared(Player player) {
        int i = posX - player.posX;
        int j = posY - player.posY;
        return i * i + j * j;
    }

    public final int distanceTo(Player player) {
        return approxDistance(player.posX, player.posY);
    }

    /**
     * Approximate pixel distance without a square root. Straight lines along an axis return the
     * exact gap. Otherwise the angle of the shorter side over the longer side is looked up in the
     * first half of the tangent table, and the longer side is divided by that angle's cosine
     * entry.
     */
    public final int approxDistance(int x, int y) {
        int i = Math.abs(posX - x);
        int j = Math.abs(posY - y);
        int l = 0;
        if (i == 0) {
            return j;
        }
        if (j == 0) {
            return i;
        }
        if (j < i) {
            l = i;
            i = j;
            j = l;
        }
        l = (i << 10) / j;
        int lo = 0;
        int mid = 16;
        int hi = 32;
        for (; lo < hi - 1; mid = lo + hi >> 1) {
            if (l > tanTable[mid]) {
                lo = mid;
                continue;
            }
            if (l < tanTable[mid]) {
                hi = mid;
            } else {
                break;
            }
        }

        return (j << 10) / cosTable[mid];
    }

    /**
     * Rebuilds stats from fixed bases plus a tier-scaled bonus on every call: full bonus at tier
     * 0, half at tier 1, none at tier 2. The stats stored by setPlayer are replaced here. It also
     * clears effectFlags and derives speed.
     */
    public final void updateStats() {
        effectFlags = 0;
        byte tierBonus = 0;
        switch (game.tier) {
            case 0:
                tierBonus = bonus;
                break;

            case 1:
                tierBonus = (byte) (bonus >> 1);
                break;

            case 2:
                tierBonus = 0;
                break;
        }
        // While the team's super timer runs, every stat gets the high base; otherwise boostTimer
        // raises only stamina and agility.
        if (game.superTimers[team] > 0) {
            maxEnergy = (byte) (30 + tierBonus);
            speedStat = (byte) (25 + tierBonus);
            powerStat = (byte) (25 + tierBonus);
            stamina   = (byte) (25 + tierBonus);
            agility   = (byte) (25 + tierBonus);
        } else {
            maxEnergy = (byte) (15 + tierBonus);
            speedStat = (byte) (15 + tierBonus);
            powerStat = (byte) (25 + tierBonus);
            stamina   = boostTimer > 0 ? (byte) (25 + tierBonus) : (byte) (12 + tierBonus);
            agility   = boostTimer > 0 ? (byte) (25 + tierBonus) : (byte) (15 + tierBonus);
        }
        // Stats are clamped to 1 to 25, with maxEnergy allowed up to 35.
        if (maxEnergy > 35) {
            maxEnergy = 35;
        }
        if (speedStat > 25) {
            speedStat = 25;
        }
        if (powerStat > 25) {
            powerStat = 25;
        }
        if (stamina > 25) {
            stamina = 25;
        }
        if (agility > 25) {
            agility = 25;
        }
        if (maxEnergy <= 1) {
            maxEnergy = 1;
        }
        if (speedStat <= 1) {
            speedStat = 1;
        }
        if (powerStat <= 1) {
            powerStat = 1;
        }
        if (stamina <= 1) {
            stamina = 1;
        }
        if (agility <= 1) {
            agility = 1;
        }
        // A handicapped team's outfield players get stamina 1; keepers (role 3) are exempt.
        if (game.handicap && role != 3 && game.handicapTeam != -1 && team == game.handicapTeam) {
            stamina = 1;
        }
        if (bonusTimer > 0) {
            maxEnergy = 30;
            speedStat = 25;
            powerStat = 25;
            stamina   = 25;
            agility   = 25;
        }
        // A downed player moves at a fixed 178.
        if (downed) {
            speed = 178;
            return;
        }
        // Carrying the ball costs speed outside a super timer: maxEnergy 15 gives 356 + 75 = 431
        // with the ball and 356 + 315 = 671 without.
        if (this == ball.holder && game.superTimers[team] <= 0) {
            speed = 356 + maxEnergy * 5;
        } else {
            speed = 356 + maxEnergy * 21;
        }
    }

    /**
     * Kicks the ball out of play at power 2500. With flag set it goes over the nearer goal line,
     * 40 pixels left or right of centre; otherwise it goes over the nearer touchline at the same
     * y. It also sets a 30-frame dodgeTimer.
     */
    public final void kickOutOfPlay(boolean flag) {
        int j;
        int k;
        if (flag) {
            j = posY >= 440 - posY ? 440 : 0;
            k = 150;
            if (game.randomInt(2) != 0) {
                k -= 40;
            } else {
                k += 40;
            }
        } else {
            k = posX >= 300 - posX ? 355 : -55;
            j = posY;
        }
        dir = directionTo(k, j);
        dodgeTimer    = 30;
        ball.shootBall(k, j, 2500, 0, 1, true, 0);
        bestScore >>= 1;
        game.playFeedback(team, (byte) 30, (byte) 30, false);
    }

}
