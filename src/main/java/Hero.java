/**
 * Player character built on Creature: it keeps level, experience, stat points and five skill
 * slots, and runs a per-tick action state machine. The input methods startWalk, startCombo,
 * startDash, queueAttack and startChain only set phase and phaseStep. takeTurn then advances one
 * step each time actor.advanceTimer reports a tick, picks the frame from the matching seq array
 * and calls endTurn to return to phase 0. hp holds four values: trySpend spends 0 and 1, 2 is
 * attack and 3 is defense. baseHp mirrors hp and maxHp/baseMaxHp are the caps. exportState and
 * importState copy progress to and from the shared MM.save.
 */
public class Hero extends Creature
{

    public Hero(LevelScene scene, Sprite sprite)
    {
        super(scene, sprite);
        // Each seq array lists frame numbers for actor.setFrameAndMode, indexed by phaseStep in
        // takeTurn; a phase ends when phaseStep reaches the array length.
        seqRest = new byte[] {
            0
        };
        seqStep = new byte[] {
            1, 0
        };
        seqDouble = new byte[] {
            2, 0, 3, 0
        };
        seqRecoil = new byte[] {
            4, 0
        };
        seqHurt = new byte[] {
            4, 5, 5, 5, 5, 5
        };
        seqDash = new byte[] {
            6, 0, 0
        };
        seqDashAttack = new byte[] {
            6, 3, 3
        };
        seqDragon = new byte[] {
            2, 7, 7, 8, 0
        };
        seqFlurry = new byte[] {
            2, 3, 3, 0
        };
        seqCombo = new byte[] {
            2, 0, 3, 0, 6, 3, 0, 2, 7, 7, 
            8
        };
        seqFinisher = new byte[] {
            2, 7, 7, 8, 3
        };
        // One row per skill slot, read through getStat. startChain spends column 0 as the HP cost
        // and column 1 as the MP cost, and getDamage sums column 0, column 1 and half of column 1,
        // e.g. row 1 at skill level 1 gives 10 + 20 + 10 = 40.
        levelTable = (new byte[][] {
            {
                0, 0, 0, 0
            }, {
                10, 20, 3, 1
            }, {
                12, 30, 3, 7
            }, {
                18, 45, 3, 3
            }, {
                0, 60, 3, 9
            }
        });
        maxLevel = 99;
        unlocked = (new boolean[] {
            true, false, false, false, false
        });
        mastered = (new boolean[] {
            false, false, false, false, false
        });
        queuedSkill = (new boolean[] {
            false, false, false, false, false
        });
        attackMode = 0;
        level = 1;
        // Level 1 start: maxHp[0] = 120, maxHp[1] = 100, attack hp[2] = 23, defense hp[3] = 12;
        // levelUp adds the same per-level steps of 20, 10, 8 and 4.
        maxHp[0] = 100 + level * 20;
        hp[0] = maxHp[0];
        maxHp[1] = 90 + level * 10;
        hp[1] = maxHp[1];
        hp[2] = 15 + level * 8;
        hp[3] = 8 + level * 4;
        // baseMaxHp mirrors maxHp and baseHp mirrors hp; levelUp, spendPoint and exportState
        // rely on the two pairs moving together.
        for(int i = 0; i < 2; i++)
            baseMaxHp[i] = maxHp[i];

        for(int i = 0; i < 4; i++)
            super.baseHp[i] = hp[i];

        exp = 0;
        // At level 1 this is 1*30 + 20 = 50.
        expToNext = calcExpToNext();
        points = 0;
        skillLevels = (new int[] {
            1, 1, 1, 1, 1
        });
        skillPoints = 0;
        // False, so chain skills started with costs paid deal their hits and effects; startChain
        // sets it per use.
        skipCost = false;
    }

    public final boolean canLevelUp()
    {
        return level < maxLevel;
    }

    public final void addExp(int amount)
    {
        exp += amount;
    }

    /**
     * Called after level has been incremented, so reaching level 2 sets the next threshold to 80.
     */
    private final int calcExpToNext()
    {
        return level * 30 + 20;
    }

    /**
     * Besides the threshold, levelling is refused at the cap and while hp[0] is 0 or below.
     */
    public final boolean hasEnoughExp()
    {
        return exp >= expToNext && level < maxLevel && hp[0] > 0;
    }

    /**
     * Does not check hasEnoughExp itself, so callers must. Surplus experience carries over: exp 70
     * against 50 gives level 2 with exp 20 and expToNext 80.
     */
    public void levelUp()
    {
        level++;
        exp -= expToNext;
        expToNext = calcExpToNext();
        // At the cap both counters are zeroed; calcExpBarWidth relies on this.
        if(level == maxLevel)
        {
            exp = 0;
            expToNext = 0;
        }
        // Each level raises both caps and refills hp[0] and hp[1] to them, keeping baseMaxHp and
        // baseHp in step with maxHp and hp.
        maxHp[0] += 20;
        hp[0] = maxHp[0];
        baseMaxHp[0] += 20;
        super.baseHp[0] = baseMaxHp[0];
        maxHp[1] += 10;
        hp[1] = maxHp[1];
        baseMaxHp[1] += 10;
        super.baseHp[1] = baseMaxHp[1];
        hp[2] += 8;
        super.baseHp[2] += 8;
        hp[3] += 4;
        super.baseHp[3] += 4;
        points += 3;
        skillPoints++;
        // Skill slots 1 to 4 unlock on reaching levels 2, 6, 12 and 20; slot 0 is unlocked from
        // the start.
        switch(level)
        {
        default:
            break;

        case 2: // '\002'
            unlocked[1] = true;
            break;

        case 6: // '\006'
            unlocked[2] = true;
            break;

        case 12: // '\f'
            unlocked[3] = true;
            break;

        case 20: // '\024'
            unlocked[4] = true;
            break;
        }
    }

    public int getStat(int skill, int column)
    {
        // Base value plus levelBonus for every skill level above 1, e.g. slot 2 at skill level 3:
        // column 0 is 12 + 2*6 = 24 and column 1 is 30 + 2*9 = 48.
        return levelTable[skill][column] + (skillLevels[skill] - 1) * levelBonus[skill][column];
    }

    public void upgradeSkill(int skill)
    {
        // Needs a spare skill point and an unlocked slot; skill levels stop at 20.
        if(skillPoints <= 0 || !unlocked[skill])
            return;
        if(skillLevels[skill] >= 20)
        {
            return;
        } else
        {
            skillLevels[skill]++;
            skillPoints--;
            // Reaching skill level 5 marks the slot mastered, which takeTurn and startChain read
            // for extra effects.
            if(skillLevels[skill] > 4)
                mastered[skill] = true;
            return;
        }
    }

    public void spendPoint(int stat)
    {
        if(points <= 0)
            return;
        // Stats 0 and 1 raise caps only, not current values; 2 and 3 raise attack and defense
        // directly. Any other stat value still consumes a point.
        switch(stat)
        {
        default:
            break;

        case 0: // '\0'
            maxHp[stat] += 12;
            baseMaxHp[stat] += 12;
            break;

        case 1: // '\001'
            maxHp[stat] += 10;
            baseMaxHp[stat] += 10;
            break;

        case 2: // '\002'
            hp[stat] += 4;
            super.baseHp[stat] += 4;
            break;

        case 3: // '\003'
            hp[stat] += 2;
            super.baseHp[stat] += 2;
            break;
        }
        points--;
    }

    private void regenMp()
    {
        if(hp[1] < maxHp[1])
            restoreMp(maxHp[1] * 4 / 100);
    }

    private void restoreHp(int delta)
    {
        // Adds then clamps to maxHp[0], so an oversized delta just fills to the cap.
        hp[0] += delta;
        if(hp[0] > maxHp[0])
            hp[0] = maxHp[0];
        context.repaintNeeded = true;
    }

    private void restoreMp(int delta)
    {
        hp[1] += delta;
        if(hp[1] > maxHp[1])
            hp[1] = maxHp[1];
        context.repaintNeeded = true;
    }

    private boolean trySpend(int hpCost, int mpCost)
    {
        // All-or-nothing: if either value is short nothing is deducted and false is returned.
        if(hp[1] < mpCost || hp[0] < hpCost)
        {
            return false;
        } else
        {
            hp[1] -= mpCost;
            hp[0] -= hpCost;
            context.repaintNeeded = true;
            return true;
        }
    }

    private void applyItem(int index)
    {
        // index comes from context.takeItemId; values outside 0 to 3 do nothing.
        switch(index)
        {
        case 0: // '\0'
            restoreHp(maxHp[0]);
            break;

        case 1: // '\001'
            restoreMp(maxHp[0]);
            break;

        case 2: // '\002'
            restoreHp(maxHp[0]);
            restoreMp(maxHp[0]);
            break;

        case 3: // '\003'
            // Temporary +30 attack, counted in bonusCount so exportState can take it back off
            // before saving.
            hp[2] += 30;
            bonusCount++;
            break;
        }
    }

    public int getDamage(int atk)
    {
        int value;
        // -1 gives raw attack, 0 gives attack plus 10 per skill level above 1, and slots 1 to 4
        // come from the skill table.
        switch(atk)
        {
        default:
            value = getStat(atk, 0) + getStat(atk, 1) + getStat(atk, 1) / 2;
            break;

        case 0: // '\0'
            value = hp[2] + (skillLevels[atk] - 1) * 10;
            break;

        case -1:
            value = hp[2];
            break;
        }
        return value;
    }

    protected final int getDefense()
    {
        return hp[3];
    }

    public GameSave exportState()
    {
        // Writes into the single shared MM.save object and returns that same object, so every
        // export overwrites the previous snapshot.
        GameSave gamedata = MM.save;
        gamedata.level = level;
        gamedata.exp = exp;
        gamedata.expToNext = expToNext;
        gamedata.points = points;
        System.arraycopy(skillLevels, 0, gamedata.skillLevels, 0, skillLevels.length);
        System.arraycopy(unlocked, 0, gamedata.unlocked, 0, unlocked.length);
        gamedata.skillPoints = skillPoints;
        // Saves the base caps rather than maxHp.
        System.arraycopy(baseMaxHp, 0, gamedata.stats, 0, maxHp.length);
        // Strips item bonuses from the live hero, e.g. two items remove 60 attack; the hero keeps
        // this change after the export.
        if(bonusCount > 0)
        {
            hp[2] -= bonusCount * 30;
            bonusCount = 0;
        }
        // With statusFlags present, MP is halved when flag 1 is set, and attack and defense are
        // restored from baseHp.
        if(context.statusFlags != null)
        {
            if(context.statusFlags[1] > 0)
                hp[1] /= 2;
            for(int i = 2; i < 4; i++)
                hp[i] = super.baseHp[i];

        }
        // Copied after the adjustments above, so the saved values are the stripped ones.
        System.arraycopy(hp, 0, gamedata.hpState, 0, hp.length);
        return gamedata;
    }

    public void importState(GameSave state)
    {
        level = state.level;
        exp = state.exp;
        expToNext = state.expToNext;
        points = state.points;
        System.arraycopy(state.skillLevels, 0, skillLevels, 0, skillLevels.length);
        // mastered is not saved, so it is rebuilt from skill levels using the same rule as
        // upgradeSkill (above 4).
        for(int i = 0; i < skillLevels.length; i++)
            if(skillLevels[i] > 4)
                mastered[i] = true;

        System.arraycopy(state.unlocked, 0, unlocked, 0, unlocked.length);
        skillPoints = state.skillPoints;
        // Saved maxima go into maxHp and are then mirrored into baseMaxHp. Saved current values
        // likewise fill hp and then baseHp.
        System.arraycopy(state.stats, 0, maxHp, 0, maxHp.length);
        System.arraycopy(state.hpState, 0, hp, 0, hp.length);
        System.arraycopy(maxHp, 0, baseMaxHp, 0, maxHp.length);
        System.arraycopy(hp, 0, super.baseHp, 0, hp.length);
        hp[0] = state.hpState[0];
        hp[1] = state.hpState[1];
        // A saved level of exactly 6 also forces slots 1 and 2 unlocked.
        if(level == 6)
        {
            unlocked[1] = true;
            unlocked[2] = true;
        }
    }

    protected void takeTurn()
    {
        // Nothing below runs between timer ticks; only the listener update at the end runs on
        // every call.
        if(super.actor.advanceTimer())
        {
            // flashing lasts 11 ticks: flashTimer counts up to 11 and then clears.
            if(flashing)
            {
                flashTimer++;
                if(flashTimer > 10)
                {
                    flashing = false;
                    flashTimer = 0;
                }
            }
            // A pending attack on a hero with no HP becomes a hurt, which sends it to phase 4
            // below.
            if(attacking && hp[0] <= 0)
            {
                attacking = false;
                super.hurt = true;
            }
            // Counts attacks taken: the first three go to recoil (phase 3), the fourth goes to the
            // longer hurt phase 4 and restarts the count.
            if(attacking && super.phase != 4)
            {
                stepTimer++;
                if(stepTimer > 3)
                {
                    super.phase = 4;
                    stepTimer = 0;
                } else
                {
                    super.phase = 3;
                }
                phaseStep = 0;
                attacking = false;
            }
            if(super.hurt && super.phase != 4)
            {
                super.phase = 4;
                phaseStep = 0;
                super.hurt = false;
            }
            // advance the current action by one animation step
            switch(super.phase)
            {
            case 1: // '\001'
                // A return of 0 from the move flips paused. startWalk sets it true, so the flip
                // makes it false and the walk ends through endTurn below.
                if(super.actor.moveWithinScreen(super.dir, 6) == 0)
                    super.paused = !super.paused;
                super.actor.setFrameAndMode(seqStep[phaseStep], facing);
                // Alternates phaseStep between 0 and 1 to loop the two-frame step sequence.
                if(phaseStep == 0)
                    phaseStep++;
                else
                if(phaseStep == 1)
                    phaseStep = 0;
                pickUpItem();
                if(!super.paused)
                    endTurn();
                break;

            case 0: // '\0'
                super.actor.setFrameAndMode(seqRest[phaseStep], facing);
                pickUpItem();
                break;

            case 2: // '\002'
                // repeatHit redirects to phase 6; this tick still shows the double-strike frame
                // below.
                if(repeatHit)
                {
                    super.phase = 6;
                    phaseStep = 0;
                    repeatHit = false;
                }
                super.actor.setFrameAndMode(seqDouble[phaseStep], facing);
                if(phaseStep == 0)
                {
                    // Hits land on steps 0 and 2, and each successful hit regains some MP through
                    // regenMp.
                    if(context.tryHitMonster(0, 3, getDamage(-1)))
                        regenMp();
                } else
                if(phaseStep == 2)
                {
                    if(context.tryHitMonster(1, 0, getDamage(-1)))
                        regenMp();
                    // Nudges 1 px toward the facing side, using the same dir mapping as startWalk
                    // (dir 2 for facing 0, dir 1 for facing 1).
                    if(facing == 0)
                        super.actor.moveWithinScreen(2, 1);
                    else
                    if(facing == 1)
                        super.actor.moveWithinScreen(1, 1);
                }
                phaseStep++;
                try
                {
                    // Mode 0 ends after two steps (one hit); mode 1, set by a second startCombo
                    // during the strike, runs all four steps and both hits.
                    switch(attackMode)
                    {
                    case 0: // '\0'
                        if(phaseStep == 2)
                            endTurn();
                        break;

                    case 1: // '\001'
                        if(phaseStep == 4)
                            endTurn();
                        break;
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("atk cnt exception");
                }
                break;

            case 3: // '\003'
                super.actor.setFrameAndMode(seqRecoil[phaseStep], facing);
                // On the first step the hero is pushed away from the facing side by attacker
                // pixels, then the recoil ends after two steps.
                if(phaseStep == 0)
                    if(facing == 0)
                        super.actor.moveWithinScreen(1, attacker);
                    else
                    if(facing == 1)
                        super.actor.moveWithinScreen(2, attacker);
                phaseStep++;
                if(phaseStep == 2)
                    endTurn();
                break;

            case 4: // '\004'
                // Only the first 6 steps, the length of seqHurt, animate. Steps 6 to 9 are a pause
                // before the outcome at step 10.
                if(phaseStep < 6)
                {
                    switch(phaseStep)
                    {
                    case 2: // '\002'
                        // Bounce of up 8, down 8, up 5, down 5, which leaves y where it started.
                        super.actor.setY(super.actor.position.y - 8);
                        break;

                    case 3: // '\003'
                        super.actor.setY(super.actor.position.y + 8);
                        break;

                    case 4: // '\004'
                        super.actor.setY(super.actor.position.y - 5);
                        break;

                    case 5: // '\005'
                        super.actor.setY(super.actor.position.y + 5);
                        break;
                    }
                    super.actor.setFrameAndMode(seqHurt[phaseStep], facing);
                    // Pushed back 6 px on each of the six animated steps, 36 px in total.
                    if(facing == 0)
                        super.actor.moveWithinScreen(1, 6);
                    else
                    if(facing == 1)
                        super.actor.moveWithinScreen(2, 6);
                }
                phaseStep++;
                // At step 10 a hero with no HP moves to the death phase; otherwise control returns
                // with the flashing period started.
                if(phaseStep == 10)
                    if(hp[0] <= 0)
                    {
                        super.phase = 10;
                        phaseStep = 0;
                    } else
                    {
                        flashing = true;
                        endTurn();
                    }
                break;

            case 5: // '\005'
                try
                {
                    if(phaseStep == 0)
                    {
                        // Step 0 lunges 50 px toward the facing side.
                        if(facing == 0)
                            super.actor.moveWithinScreen(2, 50);
                        else
                        if(facing == 1)
                            super.actor.moveWithinScreen(1, 50);
                        super.actor.setFrameAndMode(seqDash[phaseStep], facing);
                    } else
                    if(phaseStep == 1)
                    {
                        // queuedAttack, set by queueAttack, swaps in the attacking frame at step
                        // 1, and a mastered slot 0 also pushes monsters.
                        if(queuedAttack)
                        {
                            if(mastered[0])
                                context.pushMonsters(facing);
                            super.actor.setFrameAndMode(seqDashAttack[phaseStep], facing);
                            queuedAttack = false;
                        } else
                        {
                            super.actor.setFrameAndMode(seqDash[phaseStep], facing);
                            dashPending = false;
                        }
                    }
                    phaseStep++;
                    // Ends after the 3 entries of seqDash. seqDashAttack is the same length, so it
                    // is only read at step 1.
                    if(phaseStep == seqDash.length)
                    {
                        // Always leaves dashPending false when the dash ends.
                        if(dashPending)
                            dashPending = !dashPending;
                        endTurn();
                    }
                }
                catch(Exception ex) { }
                break;

            case 6: // '\006'
                try
                {
                    super.actor.setFrameAndMode(seqDragon[phaseStep], facing);
                    // The hit is skipped when the chain was force-triggered.
                    if(phaseStep == 1 && !skipCost)
                        context.tryHitMonster(1, 10, getDamage(1));
                    phaseStep++;
                    if(phaseStep == seqDragon.length)
                    {
                        // 2 - facing maps facing 0 to dir 2 and facing 1 to dir 1, so this is a 21
                        // px step toward the facing side.
                        super.actor.moveWithinScreen(2 - facing, 21);
                        // A queued repeat, set by startChain when slot 1 is mastered, replays the
                        // phase facing the other way instead of ending.
                        if(queuedSkill[1])
                            toggleFacing(1);
                        else
                            endTurn();
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("dragon excep.............");
                }
                break;

            case 7: // '\007'
                super.actor.setFrameAndMode(seqFlurry[phaseStep], facing);
                // Damage for slot 2 is sent to the listener at step 1; the flag is false when the
                // chain was force-triggered.
                if(phaseStep == 1)
                    notifyListener(0, getDamage(2), !skipCost);
                phaseStep++;
                if(phaseStep == seqFlurry.length)
                    endTurn();
                break;

            case 8: // '\b'
                super.actor.setFrameAndMode(seqCombo[phaseStep], facing);
                // Step 4 of the eleven-frame sequence lunges 50 px toward the facing side.
                if(phaseStep == 4)
                    if(facing == 0)
                        super.actor.moveWithinScreen(2, 50);
                    else
                    if(facing == 1)
                        super.actor.moveWithinScreen(1, 50);
                phaseStep++;
                if(phaseStep == seqCombo.length)
                {
                    super.actor.moveWithinScreen(2 - facing, 21);
                    if(queuedSkill[3])
                        toggleFacing(3);
                    else
                        endTurn();
                }
                break;

            case 9: // '\t'
                // finishing stays true for the whole finisher and is cleared only when it ends.
                context.finishing = true;
                super.actor.setFrameAndMode(seqFinisher[phaseStep], facing);
                if(phaseStep == 1 | phaseStep == 2)
                {
                    if(!skipCost)
                    {
                        context.tryHitMonster(1, 10, getDamage(4));
                        // Rises 15 and then 10 px (20 - step*5). Step 4 lowers the risen hero by
                        // the same 25.
                        super.actor.setY(super.actor.position.y - (20 - phaseStep * 5));
                    }
                } else
                if(phaseStep == 3)
                {
                    // A mastered slot 4 selects drop variant 1 instead of 0.
                    if(!skipCost)
                        if(mastered[4])
                            context.dropEffects(1);
                        else
                            context.dropEffects(0);
                } else
                if(phaseStep == 4 && !skipCost)
                    super.actor.setY(super.actor.position.y + 25);
                phaseStep++;
                if(phaseStep == seqFinisher.length)
                {
                    endTurn();
                    context.finishing = false;
                }
                break;

            case 10: // '\n'
                // onHeroDeath runs once: phaseStep is then pinned at 1, so later ticks do nothing
                // in this phase.
                if(phaseStep == 0)
                {
                    context.onHeroDeath();
                    super.actor.loaded = false;
                }
                phaseStep = 1;
                break;
            }
        }
        if(listener.isActive())
            listener.update();
    }

    private void pickUpItem()
    {
        applyItem(context.takeItemId());
    }

    public int startCombo(int value)
    {
        // Starting from idle opens phase 2 with the given mode; while active, a call can raise the
        // mode from 0 to 1 only. Always returns 1.
        if(!super.active)
        {
            super.phase = 2;
            phaseStep = 0;
            super.active = true;
            super.paused = false;
            attackMode = value;
        } else
        if(attackMode < 1)
            attackMode++;
        return 1;
    }

    public int startWalk(int direction)
    {
        // A walk starts only when the hero is neither paused nor active; otherwise only direction
        // and facing change and -1 is returned.
        if(!super.paused && !super.active)
        {
            super.phase = 1;
            phaseStep = 0;
            super.dir = direction;
            if(super.dir == 2)
                facing = 0;
            else
            if(super.dir == 1)
                facing = 1;
            super.paused = true;
            super.active = false;
            return super.dir;
        } else
        {
            super.dir = direction;
            if(super.dir == 2)
                facing = 0;
            else
            if(super.dir == 1)
                facing = 1;
            return -1;
        }
    }

    public void startDash(int direction)
    {
        // Starts at once whatever the current phase; direction is a facing (0 or 1), mapped to dir
        // 2 or 1.
        dashPending = true;
        super.phase = 5;
        phaseStep = 0;
        if(direction == 0)
            super.dir = 2;
        else
        if(direction == 1)
            super.dir = 1;
        facing = (byte)direction;
    }

    public void queueAttack(int value, int channel)
    {
        // Needs slot 0 unlocked. channel becomes the starting phaseStep, so 1 jumps straight to
        // the attacking step of the dash.
        if(!unlocked[0])
            return;
        try
        {
            super.phase = 5;
            phaseStep = channel;
            queuedAttack = true;
        }
        catch(Exception ex) { }
    }

    public void startChain(int slot, boolean forceTrigger)
    {
        // Slot 0 to 3 runs skill slot + 1 in phase 6 + slot (6 to 9). Unless forced, the skill
        // must be unlocked and its costs paid, e.g. slot 0 at skill level 1 costs 10 of hp[0] and
        // 20 of hp[1].
        if(slot > 3)
            return;
        if(!forceTrigger)
        {
            if(!unlocked[slot + 1] || !trySpend(getStat(slot + 1, 0), getStat(slot + 1, 1)))
                return;
        }
        skipCost = forceTrigger;
        super.phase = (byte)(6 + slot);
        phaseStep = 0;
        // A mastered slot 1 or slot 3 queues one mirrored repeat of phase 6 or phase 8.
        if(mastered[1] && slot == 0)
            queuedSkill[slot + 1] = true;
        else
        if(mastered[3] && slot == 2)
            queuedSkill[slot + 1] = true;
    }

    public void endTurn()
    {
        try
        {
            // Returns to the rest frame and phase 0, clears paused and active, and resets
            // attackMode so the next combo starts fresh.
            super.actor.setFrameAndMode(seqRest[0], facing);
            super.phase = 0;
            phaseStep = 0;
            super.paused = false;
            super.active = false;
            attackMode = 0;
        }
        catch(Exception ex) { }
    }

    private void toggleFacing(int index)
    {
        switch(index)
        {
        case 1: // '\001'
            // abs(facing - 1) flips 0 and 1, so the repeat runs the other way.
            facing = (byte)Math.abs(facing - 1);
            super.actor.setFrameAndMode(seqDragon[0], facing);
            super.phase = 6;
            phaseStep = 0;
            queuedSkill[1] = false;
            break;

        case 3: // '\003'
            facing = (byte)Math.abs(facing - 1);
            super.actor.setFrameAndMode(seqDragon[0], facing);
            super.phase = 8;
            phaseStep = 0;
            queuedSkill[3] = false;
            break;
        }
    }

    public int calcExpBarWidth(int width)
    {
        // At the level cap both values are zero, and 0 is returned without calling safeScale.
        if(exp == expToNext && exp == 0)
            return 0;
        else
            return GameCanvas.safeScale(exp, expToNext, width);
    }

    protected Rect getAttackBox(int range)
    {
        Rect box = super.actor.getBounds();
        // Wide ranges extend the box left by range and upward from the bottom edge, e.g. 32 gives
        // a box 64 tall. Ranges up to 10 use a 7 px strip ending 2 px above the bottom, 20 px
        // narrower and shifted 20 px right when facing 0.
        if(range > 10)
        {
            if(range == 32)
                box.set(box.x - range, box.y + box.height - range, box.width + range, range + 32);
            else
                box.set(box.x - range, box.y + box.height - range, box.width + range, range + 10);
        } else
        {
            int i;
            if(facing == 0)
                i = 20;
            else
                i = 0;
            box.set(box.x + i, box.y + box.height - 9, box.width - 20, 7);
        }
        return box;
    }

    protected Rect hitRect()
    {
        Rect box = super.actor.getBounds();
        // While hurt (phase 4) the hit area is a zero-size rectangle.
        if(super.phase == 4)
            box.set(0, 0, 0, 0);
        else
            box.set(box.x, box.y + box.height - 10, box.width, 10);
        return box;
    }

    public Rect bodyRect()
    {
        Rect box = super.actor.getBounds();
        // Same bottom 10 px strip as hitRect, but not emptied during the hurt phase.
        box.set(box.x, box.y + box.height - 10, box.width, 10);
        return box;
    }

    private final byte seqRest[];
    private final byte seqStep[];
    private final byte seqDouble[];
    private final byte seqRecoil[];
    private final byte seqHurt[];
    private final byte seqDash[];
    private final byte seqDashAttack[];
    private final byte seqDragon[];
    private final byte seqFlurry[];
    private final byte seqCombo[];
    private final byte seqFinisher[];
    /**
     * 0 ends a double strike after one hit and 1 after both; startCombo sets it and endTurn resets
     * it.
     */
    private int attackMode;
    public final byte levelTable[][];
    public int level;
    /**
     * 99; at this level hasEnoughExp stays false and canLevelUp false.
     */
    private final byte maxLevel;
    public int exp;
    public int expToNext;
    public int points;
    public int skillLevels[];
    public int skillPoints;
    /**
     * Number of attack items applied since the last export, each worth 30 attack.
     */
    private int bonusCount;
    public boolean queuedAttack;
    public boolean unlocked[];
    public boolean mastered[];
    private boolean queuedSkill[];
    /**
     * Per-skill-level increase for columns 0 and 1 of levelTable, added by getStat.
     */
    private static final byte levelBonus[][] = {
        {
            0, 0
        }, {
            4, 6
        }, {
            6, 9
        }, {
            8, 12
        }, {
            0, 20
        }
    };
    public boolean repeatHit;
    private int flashTimer;
    /**
     * Counts attacks taken toward the fourth one, which triggers the hurt phase.
     */
    private int stepTimer;
    public boolean flashing;
    private boolean dashPending;
    /**
     * True while a force-triggered chain runs, which suppresses its hits, rises and drops.
     */
    public boolean skipCost;
}
