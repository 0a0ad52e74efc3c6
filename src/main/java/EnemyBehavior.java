/**
 * 游戏中的怪物
 */
public class EnemyBehavior extends Creature {

	private final byte spacing = 10;
	private int stance;
	private int unitType;

	// 动作阶段 phase: 0=待机 1=移动 2=攻击 3=受击 4=击退 5=死亡

	// 数值基数，按 (攻击类别 * 4 + 属性索引) 取值
	private static final short statBase[] = { 100, 7, 20, 15, 100, 7, 20, 15,
			100, 7, 20, 15, 150, 21, 25, 20 };
	// 数值随关卡的增量，索引同上
	private static final byte statGrowth[] = { 30, 4, 10, 8, 35, 8, 12, 8, 35,
			10, 12, 8, 45, 12, 14, 10 };
	// 怪物类型对应的攻击类别
	private static final byte attackIndex[] = new byte[] { 0, 1, 2, 1, 3, 0, 1,
			2, 3, 0, 1, 2, 3 };

	// 怪物类型对应的守势
	private static final byte stanceTable[] = new byte[] { 1, 0, 0, 0, 1, 0, 0,
			1, 0, 1, 0, 0, 0, 0 };
	// 各动作阶段的帧表
	private static final byte animFrames[][] = new byte[][] { new byte[] { 0 },
			new byte[] { 1, 0 }, new byte[] { 0, 2, 2, 2 },
			new byte[] { 1, 3 }, new byte[] { 1, 3, 4, 4, 4, 4 },
			new byte[] { 5, 0, 0, 0, 0, 2, 2 } };
	// 各动作阶段的帧数
	private static final byte animLength[] = new byte[] { 1, 2, 4, 2, 6 };
	/**
	 * Alternates the fallback move in chooseAction between the horizontal and vertical axis.
	 */
	private boolean dodgeToggle;
	/**
	 * Number of ticks a phase-1 move lasts; chooseAction sets it to 6 or 4, and updateFrame
	 * returns to phase 0 when phaseStep reaches it.
	 */
	private int moveSteps = 6;

	/**
	 * The hero's rect, refreshed by refreshTarget and on every move tick; chooseAction measures
	 * distance and side against it.
	 */
	private Rect target;

	public EnemyBehavior(LevelScene levelScene, Sprite frame, int type, int unitType) {
		super(levelScene, frame);
		this.unitType = unitType;
		this.applyType(type, unitType);
	}

	/**
	 * Health is computed once and used as both the maximum and the current value; magic, attack
	 * and defense go only into hp. The closing refreshTarget resets to phase 0 facing the hero, so
	 * the unit starts idle.
	 */
	public void applyType(int type, int unitType) {
		this.unitKind = type;
		stance = stanceTable[type];
		maxHp[Creature.HP_HEALTH] = computeStat(Creature.HP_HEALTH,
				context.level, type);
		this.hp[Creature.HP_HEALTH] = this.maxHp[Creature.HP_HEALTH];
		this.hp[Creature.HP_MAGIC] = computeStat(Creature.HP_MAGIC,
				context.level, type);
		this.hp[Creature.HP_ATTACK] = computeStat(Creature.HP_ATTACK,
				context.level, type);
		this.hp[Creature.HP_DEFENSE] = computeStat(Creature.HP_DEFENSE,
				context.level, type);
		refreshTarget();
	}

	/**
	 * 按属性索引、关卡和怪物类型计算初始数值
	 * 
	 * @param index
	 * @param level
	 * @param type
	 * @return
	 */
	private static int computeStat(int index, int level, int type) {
		// The value grows with the lap count as well as the level: every fold past level 23 adds
		// 23. For example, lap 1 at level 3 gives (23 + 3) / 2 = 13.
		int stageFactor =  (GameCanvas.getLapCount() * 23 + level) / 2;
		byte attackClass;
		// 特定关卡的特定类型使用最高攻击类别
		if (level == 3 && type == 0 || (level == 7 && type == 11)
				|| (level == 11 && type == 12) || (level == 15 && type == 4)) {
			attackClass = 3;
		} else {
			attackClass = attackIndex[type];
		}
		// The table slot is attack class * 4 + attribute index, so both must stay in 0..3. For
		// example, attribute 2 with class 3 reads slot 14: 25 + 14 * stageFactor.
		return statBase[index + (attackClass << 2)]
				+ statGrowth[index + (attackClass << 2)] * stageFactor;
	}

	/**
	 * 根据与主角的距离和相对位置选择下一个动作
	 * @param stance
	 */
	private void chooseAction(int stance) {
		// When no branch below picks an action, action stays 0 and the unit only re-aims at the
		// hero and stays idle.
		int action = 0;// 0=刷新目标;1=随机方向移动;2=攻击;3=按当前方向移动
		int stance2 = 0;
		int dis = distanceCost(this.actor.position,
				target);

		// stance2 is 0 when dir is 2 and the unit is left of the target, or when dir is 1 and it
		// is right of it; dirs 0 and 3 leave it 0.
		if (this.dir == 2) {
			stance2 = this.actor.position.x < target.x ? 0
					: 1;
		} else if (this.dir == 1) {
			stance2 = this.actor.position.x < target.x ? 1
					: 0;
		}

		int ranNum = MM.randomRange(0, 100);
		int tmpX = this.actor.position.x
				- target.x;
		int tmpY = this.actor.position.y
				- target.y;
		// dis is a squared-pixel cost: a hero 50 px to the side on the same row gives 2500, inside
		// 3000. For kinds 3, 6 and 10 the cost is dy * 500, so 3000 means within 6 px vertically.
		if (dis <= 3000 && context.getHeroStatus() == Creature.PHASE_HURT) {

			action = 3;

			if (tmpX > 0) {
				this.dir = 2;
			} else {
				this.dir = Creature.DIR_LEFT;
			}

			this.moveSteps = 6;

		} else if (dis <= 1500 && stance2 == 0) {
			// Rolls above 10 attack only when the rows are within 8 px; a roll above 10 with a
			// larger vertical gap leaves action 0, so the unit just re-aims.
			if (ranNum > 10 && Math.abs(tmpY) < 8) {
				action = 2;
			} else if (ranNum <= 10) {
				action = 1;
				this.moveSteps = 6;
			}

		} else if (dis <= 8000 && dis >= 6000 && stance2 == 1) {
			if (ranNum > 40) {
				action = 3;

				if (Math.abs(tmpY) > 10) {
					if (tmpY > 0) {
						this.dir = 0;
					} else {
						this.dir = 3;
					}

				} else if (Math.abs(tmpX) > 10) {
					if (tmpX > 0) {
						this.dir = Creature.DIR_LEFT;
					} else {
						this.dir = 2;
					}

				}
				this.moveSteps = 4;
			}

		} else {
			// 随机交替沿水平或竖直方向移动
			if (MM.randomRange(1,6) > 3 * Math.abs(stance - 1)) {
				action = 3;

				if (this.dodgeToggle) {
					if (tmpX > 0) {
						this.dir = Creature.DIR_LEFT;
					} else {
						this.dir = 2;
					}

				} else {
					if (tmpY > 0) {
						this.dir = 0;
					} else {
						this.dir = 3;
					}
				}
				this.dodgeToggle = !this.dodgeToggle;
			}

			// 靠近屏幕左右边缘时转向
			if (this.actor.position.x < 10
					|| (this.actor.position.x + this.actor.position.width) > 176) {
				action = 3;
				if(tmpX > 0){
					this.dir = Creature.DIR_LEFT;
				}else{
					this.dir = 2;
				}
				this.moveSteps = 6;
			}
		}

		switch (action) {
		case 0:
			refreshTarget();
			break;
		case 1:
			startRandomMove();
			break;
		case 2:
			startAttack();
			break;
		case 3:
			startMove();
			break;
		default:
			break;
		}

	}

	private void startRandomMove() {
		this.phase = 1;
		this.phaseStep = 0;
		this.dir = MM.randomRange(0, 4);
	}

	private void startMove() {
		this.phase = 1;
		this.phaseStep = 0;
	}

	private void startAttack() {
		if (this.listener != null && (this.listener == null || this.listener.isActive())) {
			refreshTarget();
		} else {
			this.phase = 2;
			this.phaseStep = 0;
		}
	}

	/**
	 * A throw from getHeroRect is ignored and the last target is kept. The method always returns
	 * to phase 0 and shows the first idle frame facing the target.
	 */
	private void refreshTarget() {
		try {
			this.target = context.getHeroRect();
		} catch (Exception ex) {
		}

		this.phase = 0;
		this.facing = this.actor.position.x < target.x ? (byte)0
				: (byte)1;
		this.actor.setFrameAndMode(animFrames[phase][0],  this.facing);
	}

	protected void updateFrame() {
		// Logic runs only on ticks where advanceTimer returns true; the listener update at the end
		// is gated by the timer as well.
		if(this.actor.advanceTimer()){

		if (this.actor.loaded) {
            // A pending hit on a unit already at 0 health becomes a knockback, so the death check
            // at the end of phase 4 is reached.
            if (this.attacking && this.hp[Creature.HP_HEALTH] <= 0) {
                this.attacking = false;
                this.hurt = true;
            }
			// attacking wins when both flags are set; the chosen flag is cleared so the phase
			// starts only once.
			if (this.attacking) {
				this.phase = 3;
				this.phaseStep = 0;
				this.attacking = false;
			} else if (this.hurt) {
				this.phase = 4;
				this.phaseStep = 0;
				this.hurt = false;
			}

			switch (this.phase) {
			case 0:
				chooseAction(this.stance);
				break;

			case 1:
				target = this.context.getHeroRect();
				facing = this.actor.position.x < target.x ? (byte)0 : (byte)1;
				// The unit moves 4 px only while phaseStep is below moveSteps; frames alternate 1,
				// 0 through phaseStep % 2.
				if (this.phaseStep < this.moveSteps) {
					this.actor.moveWithMargin(this.dir, 4);
				}
				this.actor.setFrameAndMode(this.animFrames[this.phase]
						[this.phaseStep % 2], this.facing);
				this.phaseStep++;
                if(this.phaseStep == this.moveSteps){
					this.phase = 0;
					this.phaseStep = 0;
					this.actor.setFrameAndMode(this.animFrames[this.phase]
							[this.phaseStep], this.facing);
				}
				break;

			case 2:
				performAttack();
				break;

			case 3:
				this.actor.setFrameAndMode(animFrames[phase][phaseStep], facing);
				this.phaseStep++;
				// Plays animFrames[3] = {1, 3} over animLength[3] = 2 ticks, then idles.
				if (this.phaseStep == animLength[phase]) {

					this.phase = 0;
					this.phaseStep = 0;
				}
				break;

			case 4:
			    // Frames play for the 6 steps in animLength[4], but phaseStep counts on to 10, so
			    // the unit holds for 4 more ticks. The y shifts of -6, +6, -3 and +3 sum to zero,
			    // leaving y where it started.
			    if(phaseStep < animLength[phase]){
					// 击退时上下抖动
					switch (this.phaseStep) {
					case 2:
						this.actor.setY(this.actor.position.y - 6);
						break;
					case 3:
						this.actor.setY(this.actor.position.y + 6);
						break;
					case 4:
						this.actor.setY(this.actor.position.y - 3);
						break;
					case 5:
						this.actor.setY(this.actor.position.y + 3);
						break;
					default:
						break;
					}
					this.actor.setFrameAndMode(this.animFrames[this.phase]
							[this.phaseStep], this.facing);
					if (this.facing == 0) {
						// The unit is pushed 8 px on every frame but the last: direction 1 when
						// facing 0, direction 2 when facing 1. On step 1, spawnAt is called once
						// at the actor.
						if (this.phaseStep != (this.animLength[this.phase] - 1))
							this.actor.moveWithMargin(1, 8);
						if (this.phaseStep == 1) {
							this.context.spawnAt(this.actor, 0);
						}
					} else if (this.facing == 1) {
						if (this.phaseStep != (this.animLength[this.phase] - 1))this.actor.moveWithMargin(2, 8);
						if (this.phaseStep == 1){
							this.context.spawnAt(this.actor, 0);
						}
					}
				}
				this.phaseStep++;
				// At step 10, a unit with no health goes to phase 5; otherwise it returns to idle
				// on frame 0.
				if (phaseStep == 10) {
					if (this.hp[Creature.HP_HEALTH] <= 0) {
						this.phase = 5;
						this.phaseStep = 0;
					} else {
						this.phase = 0;
						this.phaseStep = 0;
						this.actor.setFrameAndMode(this.animFrames[this.phase]
								[this.phaseStep], this.facing);
					}
				}
				break;

			case 5:
				// Work happens only while phaseStep is 0, and the step is then pinned to 1, so the
				// drop, experience and respawn run once. For example, level 3 rewards 3 * 4 + 15 =
				// 27. A false return from updateMonsterSpawn unloads the sprite, which stops the
				// phase logic for it.
				if (this.phaseStep == 0) {
				    // 随机掉落道具
				    if(MM.randomRange(0, 25) > 12){
						int item = MM.randomRange(0, 4);
						this.context.addItem(this.actor.position.x + 10, this.actor.position.y + 15, item);
					}
					
                    if(context.lastHitIndex == this.unitType){
						this.context.lastHitIndex = -1;
						this.context.hitFlag = false;
					}

					this.context.rewardExp((this.context.level * 4) + 15);
					if(!this.context.updateMonsterSpawn(this))
					    this.actor.loaded = false;
				}

				this.phaseStep = 1;
				break;
			}
		}
		if (this.listener != null && this.listener.isActive()) this.listener.update();
		}
	}

	/**
	 * A 7 px strip ending 2 px above the bottom of the bounds, 25 px narrower, shifted 25 px right
	 * when facing 0. For example, bounds (0,0,40,30) facing 0 give (25,21,15,7).
	 */
	protected Rect getAttackBox(int index) {
		Rect rect = this.actor.getBounds();
		int ox = this.facing == 0 ? 25 : 0;
		rect.set(rect.x + ox, rect.y + rect.height - 9, rect.width - 25, 7);
		return rect;
	}

	/**
	 * Zero-size during phase 4, so a unit being knocked back has no body box. Otherwise it is a 10
	 * px strip at the bottom, 7 px narrower, offset 7 px when facing 1.
	 */
	protected Rect getBodyBox() {
		Rect rect = this.actor.getBounds();
		int ox = this.facing == 0 ? 0 : 7;
		if (this.phase == 4) {
			rect.set(0, 0, 0, 0);
		} else {
			rect.set(rect.x + ox, rect.y + rect.height - 10, rect.width - 7, 10);
		}
		return rect;
	}

	// 距离代价：类型 3、6、10 只看竖直距离
	private int distanceCost(Rect rect, Rect rect0) {
		// The other kinds use dx² + 5·dy², so vertical gaps weigh five times more; dx 30 and dy 10
		// give 900 + 500 = 1400, inside the 1500 attack band.
		if (this.unitKind == 3 || this.unitKind == 6
				|| this.unitKind == 10) {
			return Math.abs(rect.y - rect0.y) * 500;
		} else {
			return Math.abs(rect.x - rect0.x)
					* Math.abs(rect.x - rect0.x)
					+ (Math.abs(rect.y - rect0.y)
							* Math.abs(rect.y - rect0.y) * 5);
		}
	}

	private void performAttack() {
		try {

			this.actor.setFrameAndMode(animFrames[phase][phaseStep], facing);
			// The hit lands on step 2 of the attack, and only when context.canClose() is true.
			// Kinds 6, 3 and 10 start listener actions 1, 2 and 3; all other kinds call tryHitHero
			// with 9 and the attack stat.
			if (this.phaseStep == 2 && context.canClose()) {
				// damageMode is 1, a knockback, only for rolls above 70.
				int damageMode = MM.randomRange(0,100) > 70 ? 1 : 0;
				if (this.unitKind == 6) {
				    this.notifyListener(1, this.hp[Creature.HP_ATTACK] , true);
				} else if (this.unitKind == 3) {
				    this.notifyListener(2, this.hp[Creature.HP_ATTACK], true);
				} else if (this.unitKind == 10) {
                    this.notifyListener(3, this.hp[Creature.HP_ATTACK] , true);

				} else {
                    this.context.tryHitHero(this, damageMode, 9, this.hp[Creature.HP_ATTACK]);
				}

			}
			this.phaseStep++;
			// Ends after 4 ticks, the length of animFrames[2], and returns to idle.
			if (this.phaseStep == 4) {

				this.phase = 0;
				this.phaseStep = 0;
				this.actor.setFrameAndMode(animFrames[phase][phaseStep],
						facing);
			}
		} catch (Exception ex) {
			System.out.println("attk Proc..excep");
		}

	}


}
