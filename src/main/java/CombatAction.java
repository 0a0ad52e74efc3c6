/**
 * Animates one missile sprite for a hero or an enemy: startAction arms it, and each update moves
 * it and tests for hits. On every sprite timer tick, update picks a frame from frameTable by kind
 * and side and moves the sprite along the side's direction. It deactivates the missile once it
 * leaves the screen or has hit, then asks the LevelScene for a hit, using battle.tryHitWithMissile
 * for kind 0 and battle.tryHitHeroWithMissile otherwise. getHitArea shrinks the sprite bounds to a
 * thin strip near the bottom for those tests.
 */
public class CombatAction {
    public LevelScene battle;
    public Sprite sprite;
    /**
     * Rows are indexed by kind 0 to 3 and columns by side 0 or 1.
     */
    private static final byte[][] frameTable;
    private boolean dealsHits;
    private int duration;
    private int kind;
    public int side;
    private int power;
    private boolean triggered = false;

    private CombatAction() {
    }

    public CombatAction(LevelScene battle, Sprite sprite) {
        this.battle = battle;
        this.sprite = sprite;
        this.sprite.loaded = false;
    }

    public void startAction(int kind, int x, int y, int side, int power, boolean dealsHits) {
        sprite.loaded = true;
        sprite.setPosition(x, y);
        this.kind = kind;
        this.side = side;
        this.power = power;
        triggered = false;
        this.dealsHits = dealsHits;
        if (kind == 0) {
            if (battle.getHero().mastered[2]) {
                duration = 15;
            } else {
                duration = 12;
            }
        } else if (kind == 4) {
            duration = 15;
        } else {
            // For example, level 5 gives a duration of 7 + 2 = 9. The duration is handed to
            // moveWithinScreen on every tick.
            duration = 7 + battle.level / 2;
        }
    }

    public void update() {
        if (sprite.advanceTimer()) {
            sprite.setFrameAndMode(frameTable[kind][side], 0);
            int moveResult = -1;
            if (side == 0) {
                moveResult = sprite.moveWithinScreen(2, duration);
            } else if (side == 1) {
                moveResult = sprite.moveWithinScreen(1, duration);
            }

            // triggered holds the hit result from the previous tick. A kind 0 missile therefore
            // keeps flying after a hit while the hero has mastered[2].
            if (moveResult == -1) {
                deactivate();
            } else if (kind != 0 && triggered) {
                deactivate();
            } else if (kind == 0 && triggered && !battle.getHero().mastered[2]) {
                deactivate();
            }

            // Hit tests run after any deactivation, so a missile stopped on this tick still gets
            // one last test.
            if (dealsHits) {
                if (kind == 0) {
                    triggered = battle.tryHitWithMissile(this, 1, power);
                } else {
                    int damageMode;
                    // Values above 70 pick damage mode 1, a knockback.
                    if (MM.randomRange(0, 100) > 70) {
                        damageMode = 1;
                    } else {
                        damageMode = 0;
                    }
                    triggered = battle.tryHitHeroWithMissile(this, damageMode, power);
                }
            }
        }
    }

    public boolean isActive() {
        return sprite.loaded;
    }

    public void deactivate() {
        sprite.loaded = false;
    }

    public Rect getHitArea() {
        Rect area = sprite.getBounds();
        int offset = 0;
        // Kind 0 uses a 13 by 7 box, 9 pixels above the bottom and shifted 13 right for side 1.
        if (kind == 0) {
            int shift;
            if (side == 0) {
                shift = 0;
            } else {
                shift = 13;
            }
            area.set(area.x + shift, area.y + area.height - 9, 13, 7);
        } else {
            if (side == 0) {
                switch (kind) {
                    case 1:
                    case 2:
                        offset = 10;
                        break;
                    case 3:
                        offset = 10;
                        break;
                }
            } else {
                offset = 0;
            }
            // For example, bounds of x 100, y 50, width 40 and height 30 for kind 2, side 0 give
            // (110, 75, 30, 5).
            area.set(area.x + offset, area.y + area.height - 5, area.width - 10, 5);
        }
        return area;
    }

    static {
        frameTable = new byte[][]{{0, 1}, {2, 3}, {4, 4}, {5, 5}};
    }
}
