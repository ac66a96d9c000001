package unnamed;

/* The player's sprite. */
public final class Hero extends GridSprite {
    boolean actionKey;

    Hero(Level level, String imageName) {
        super(level, imageName);
    }

    /* Stops any step and forgets the action key. */
    final void reset() {
        movingUp = movingDown = movingLeft = movingRight = false;
        stepRemaining = 0;
        actionKey = false;
    }
}
