/*
 * Drives one hero's level, stat, skill, MP and damage rules directly, without the running game.
 * JUnit makes a new instance for each test method, so each test starts from a fresh hero.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HeroTest {
    private final Hero hero = new Hero(new LevelScene(), null);

    @Test
    void levelUpCarriesExpOverRaisesStatsAndUnlocksSkills() {
        // At level 1 the next level needs 50, so 65 exp leaves 15 over, and the goal for level 3
        // is 80.
        hero.exp = 65;
        hero.levelUp();
        assertEquals(2, hero.level);
        assertEquals(15, hero.exp);
        assertEquals(80, hero.expToNext);
        assertEquals(140, hero.maxHp[0]);
        assertEquals(110, hero.hp[1]);
        assertEquals(3, hero.points);
        assertEquals(1, hero.skillPoints);
        assertTrue(hero.unlocked[1]);
        assertFalse(hero.unlocked[2]);
        // Skill 2 unlocks only on reaching level 6, one past this level 5.
        hero.level = 5;
        hero.levelUp();
        assertTrue(hero.unlocked[2]);
        // Reaching level 99 zeroes both exp and its goal, and the bar then has width 0.
        hero.level = 98;
        hero.levelUp();
        assertEquals(0, hero.exp);
        assertEquals(0, hero.expToNext);
        assertEquals(0, hero.calcExpBarWidth(90));
    }

    @Test
    void aSavedHeroOfLevelFiveKeepsSkillTwoLocked() {
        GameSave save = new GameSave();
        save.level = 5;
        save.unlocked[1] = true;
        // A hero imported at level 5 keeps skill 2 locked, as levelUp unlocks it only at level 6.
        hero.importState(save);
        assertTrue(hero.unlocked[1]);
        assertFalse(hero.unlocked[2]);
    }

    @Test
    void spendPointRaisesOneStatWhileAPointIsLeft() {
        hero.points = 1;
        hero.spendPoint(2);
        assertEquals(23 + 4, hero.hp[2]);
        assertEquals(0, hero.points);
        // No point is left, so hp[3] stays at its starting 12.
        hero.spendPoint(3);
        assertEquals(12, hero.hp[3]);
    }

    @Test
    void upgradeSkillNeedsAPointAndAnUnlockedSkillAndMastersFromLevelFive() {
        hero.upgradeSkill(0);
        assertEquals(1, hero.skillLevels[0]);
        // Skill 1 is still locked, so this upgrade leaves it at 1 and spends neither point;
        // raising skill 0 from 4 to 5 spends one point and masters the skill.
        hero.skillPoints = 2;
        hero.upgradeSkill(1);
        assertEquals(1, hero.skillLevels[1]);
        hero.skillLevels[0] = 4;
        hero.upgradeSkill(0);
        assertEquals(5, hero.skillLevels[0]);
        assertTrue(hero.mastered[0]);
        assertEquals(1, hero.skillPoints);
    }

    @Test
    void startChainIsRefusedWhenLockedOrShortOfMpAndOtherwisePaid() {
        hero.startChain(1, false);
        assertEquals(0, hero.phase);
        hero.unlocked[2] = true;
        // Chain 1 needs skill 2 unlocked and 30 MP: at 29 it is refused with nothing paid, and at
        // 30 it costs all 30 MP plus 12 HP.
        hero.hp[1] = 29;
        hero.startChain(1, false);
        assertEquals(0, hero.phase);
        assertEquals(29, hero.hp[1]);
        assertEquals(120, hero.hp[0]);
        hero.hp[1] = 30;
        hero.startChain(1, false);
        assertEquals(7, hero.phase);
        assertEquals(0, hero.hp[1]);
        assertEquals(120 - 12, hero.hp[0]);
    }

    @Test
    void damageIsNeverBelowOne() {
        hero.hp[3] = 100;
        // With hp[3] at 100 the blow still takes 1 HP; with hp[3] at 8 it takes between 24 and 28.
        hero.applyDamage(20);
        assertEquals(119, hero.hp[0]);
        hero.hp[3] = 8;
        hero.applyDamage(20);
        assertTrue(hero.hp[0] <= 119 - 24 && hero.hp[0] >= 119 - 28);
    }
}
