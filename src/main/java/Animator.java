// Plays one of a player's or the ball's animations frame by frame.
public final class Animator {
    // Frames of each of the 70 animations that Player plays, by number: 0-7 running in the eight
    // directions, then the actions, dives, set pieces and celebrations.
    public static final byte[] FRAME_COUNTS = {
        4, 4, 4, 4, 4, 4, 4, 4,
        6, 6, 4, 6, 6, 6, 6, 8, 8, 8, 8, 4, 4,
        4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3,
        4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3,
        5, 5, 5, 5, 5, 5, 5, 5,
        6, 6, 4, 4, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6
    };
    public int animation;
    public int frame;
    public boolean finished;

    // starts animation n from its first frame
    public final void play(int n) {
        animation = n;
        frame = 0;
        finished = false;
    }

    // loops the animation
    public final void cycle() {
        // Wraps to frame 0 after the last one, so an animation of 4 frames runs 0, 1, 2, 3, 0 and
        // so on.
        frame = (frame + 1) % FRAME_COUNTS[animation];
    }

    // plays the animation once; finished is set on its last frame
    public final void advance() {
        // On the last frame the frame stays put and finished is set; both stay that way until play
        // starts an animation again.
        if (frame < FRAME_COUNTS[animation] - 1) {
            frame++;
        }
        else {
            finished = true;
        }
    }
}
